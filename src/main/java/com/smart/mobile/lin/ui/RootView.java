/*
 * Lock window content. After inflation it wires a ViewPager to its own layout children and listens
 * for page changes. show resets it to the clock page and hands itself to the UnlockPinView. unlock
 * and exit remove the window through the running service's CallMonitor. The pending package set by
 * callers is launched only by unlock.
 */
package com.smart.mobile.lin.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.smart.mobile.lin.activity.MainActivity;
import com.smart.mobile.lin.service.KeyguardManagerService;
import com.smart.mobile.lin.star.keypad.locker.R;
import com.smart.mobile.lin.util.DisplayUtils;

/**
 * Root of the lock layout: a pager whose page 0 is the PIN keypad and page 1 the clock. Unlocking
 * takes the lock window away and opens the pending package, if any.
 */
public class RootView extends FrameLayout {
    private ViewPager pager;
    private UnlockPinView pinView;
    private String pendingValue;

    public RootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        pager = (ViewPager) findViewById(R.id.pager);
        // The keypad must be the pager's first child, or this cast throws.
        pinView = (UnlockPinView) pager.getChildAt(0);
        // The pages are the pager's own children from the layout, kept for its whole life.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pager.getChildCount();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                return container.getChildAt(position);
            }

            // Nothing is removed, so a page keeps its views and state while swiped away and back.
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // With no password, reaching the keypad page unlocks.
                if (position == 0 && DisplayUtils.getPasswordType(getContext()) == 0)
                    unlock();
            }
        });
    }

    /**
     * Opens on the clock page and hands this view to the PIN view; a preview's right PIN exits.
     */
    public final void show(boolean preview) {
        // false skips the scroll animation, so the clock page shows from the first frame.
        pager.setCurrentItem(1, false);
        pinView.setRootView(this);
        pinView.setExitPending(preview);
    }

    /**
     * A package to open right after unlock; null for none.
     */
    public final void setPendingValue(String pendingValue) {
        this.pendingValue = pendingValue;
    }

    public final void unlock() {
        // getInstance must return the running service. The window is gone before the pending app
        // starts.
        KeyguardManagerService.getInstance().getCallMonitor().dismiss();
        if (pendingValue != null) {
            Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(pendingValue);
            // The lock window belongs to no activity, so the launch needs FLAG_ACTIVITY_NEW_TASK.
            // A package with no launch intent is skipped quietly.
            if (intent != null)
                getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Back from a preview: dismisses the lock and opens MainActivity.
     */
    public final void exit() {
        KeyguardManagerService.getInstance().getCallMonitor().dismiss();
        // Same new-task rule as unlock; no pending package is opened on this path.
        getContext().startActivity(new Intent(getContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
