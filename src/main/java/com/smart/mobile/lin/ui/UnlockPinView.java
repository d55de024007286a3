/*
 * A PIN keypad lock screen that reads preferences at inflation, fills one indicator dot per key
 * press, and compares the typed digits with the stored PIN once every dot is filled. All setup in
 * onFinishInflate runs only when the password type is 1; otherwise no listeners are attached and
 * pinIndicators stays empty. A wrong entry plays a shake animation, and its end (onAnimationEnd)
 * clears the entry. A match posts resetRunnable after 200 ms, which asks the RootView given to
 * setRootView to unlock or exit according to clearPending and exitPending, then clears the entry.
 */
package com.smart.mobile.lin.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.smart.mobile.lin.core.LockController;
import com.smart.mobile.lin.service.KeyguardManagerService;
import com.smart.mobile.lin.util.AppUtils;
import com.smart.mobile.lin.util.DisplayUtils;
import com.smart.mobile.lin.star.keypad.locker.R;

import java.util.ArrayList;

public class UnlockPinView extends LinearLayout implements View.OnClickListener, Animation.AnimationListener {

    /**
     * Dots in input order: index n shows the (n+1)th digit, and the list size is the number of
     * digits needed before a comparison.
     */
    private ArrayList<ImageView> pinIndicators = new ArrayList<>();
    private StringBuffer enteredPin = new StringBuffer();
    private Animation shakeAnimation;
    private TextView cancelButton;
    /**
     * Kept equal to enteredPin's length and to the number of filled dots.
     */
    private int enteredCount;
    private String savedPin;
    private boolean clearPending;
    private boolean exitPending;

    private boolean animationsEnabled;
    /**
     * Set by setRootView and nulled by resetRunnable after one use, so each match needs a fresh
     * call.
     */
    RootView rootView;

    public final void setClearPending(boolean clearPending) {
        this.clearPending = clearPending;
    }

    public final void setExitPending(boolean exitPending) {
        this.exitPending = exitPending;
    }

    /**
     * Posted 200 ms after a matching entry; if rootView is null at that point it does nothing, and
     * the entry is not cleared.
     */
    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            if (rootView != null) {
                // Clearing takes precedence over exiting. In every branch the entry is then cleared
                // and rootView nulled, so the runnable acts at most once per setRootView.
                if (clearPending) {
                    rootView.setPendingValue(null);
                    rootView.unlock();
                } else if (exitPending) {
                    rootView.exit();
                } else {
                    rootView.unlock();
                }
                onAnimationEnd(null);
                rootView = null;
            }
        }
    };
    private Context context;

    public UnlockPinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

    }

    /**
     * When true, the key labels are shuffled and randomDigits[i] is the digit both shown on and
     * entered by button buttonIds[i].
     */
    private boolean randomPin;
    private Integer[] randomDigits;
    /**
     * Starts true, so the title, cancel and emergency controls are styled only when the preference
     * is read as false.
     */
    private boolean quickPassword = true;



    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        animationsEnabled = DisplayUtils.isAnimationEnabled(context);
        // Every step of inflation setup below depends on this check, including the listeners and
        // the dots.
        if (DisplayUtils.getPasswordType(context) == 1) {
            randomPin = AppUtils.getPreferenceBoolean(context, "key_ramdom_psw", false);
            if (randomPin) {
                // Indexed by button position 0 to 9, the same positions used in onClick.
                randomDigits = DisplayUtils.getRandomDigits(10);
            }
            quickPassword = AppUtils.getPreferenceBoolean(context, "key_quick_password", false);
            if (!quickPassword) {
                Typeface typeface = DisplayUtils.getTypeface(context);
                ((TextView) findViewById(R.id.pin_title)).setTypeface(typeface);
                cancelButton = (TextView) findViewById(R.id.cancel);
                cancelButton.setTypeface(typeface);
                cancelButton.setOnClickListener(this);
                int color = DisplayUtils.getTextColor(context);
                ((TextView) findViewById(R.id.pin_title)).setTextColor(color);
                cancelButton.setTextColor(color);
                // The emergency link appears only when the "key_etf" preference is set and
                // animations are enabled.
                if (AppUtils.getPreferenceBoolean(context, "key_etf", false) && DisplayUtils.isAnimationEnabled(context)) {
                    TextView fac = (TextView) findViewById(R.id.fac);
                    fac.setVisibility(VISIBLE);
                    fac.setTypeface(typeface);
                    fac.setText("Emergency");
                    fac.setTextColor(DisplayUtils.getTextColor(context));
                    fac.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialer's package is allowed, so the lock steps aside while it
                            // is in front and comes back after.
                            Intent intent = new Intent("com.android.phone.EmergencyDialer.DIAL").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // resolveActivity returns null when no activity handles the action,
                            // and then the click does nothing.
                            ComponentName dialer = intent.resolveActivity(context.getPackageManager());
                            if (dialer != null) {
                                KeyguardManagerService.getInstance().addAllowedApp(dialer.getPackageName());
                                context.sendBroadcast(new Intent(LockController.ACTION_ALLOWED_APP));
                                context.startActivity(intent);
                            }
                        }
                    });
                }
            }

            // The shake animation runs on this whole row of dots.
            indicatorLayout = (LinearLayout) findViewById(R.id.pin_indicate);
            for (int i = 0; i < indicatorIds.length; i++) {
                ImageView imageView = (ImageView) findViewById(indicatorIds[i]);
                imageView.setImageResource(R.drawable.pin_normal);
                pinIndicators.add(imageView);
            }

            boolean isEnablePhoto = DisplayUtils.isPhotoEnabled(context);
            boolean isPinHighlight = DisplayUtils.isPinHighlight(context);

            for (int i = 0; i < buttonIds.length; i++) {
                ShapeView keypadView = (ShapeView) findViewById(buttonIds[i]);
                if (isEnablePhoto) {
                    keypadView.enablePhoto(true);
                    // Highlighting is forced on whenever the digits are shuffled.
                    keypadView.setPinHighlight(isPinHighlight || randomPin);
                }
                if (randomPin) {
                    // Labelling button i with randomDigits[i] keeps what the user sees equal to
                    // what onClick appends.
                    keypadView.setKeypadNumber(randomDigits[i]);
                }
                keypadView.setOnClickListener(this);
            }

            savedPin = AppUtils.getPreferenceString(context, "key_pin", "");
            // A six-character stored PIN adds two dots, giving six; any other length keeps the
            // four from the layout. Example: stored "123456" is compared after the sixth press,
            // while stored "1234" is compared after the fourth.
            if (savedPin.length() == 6) {
                LinearLayout pinIndicatorGroup = (LinearLayout) findViewById(R.id.pin_indicate);
                ImageView imageView1 = new ImageView(context);
                ImageView imageView2 = new ImageView(context);
                imageView1.setImageResource(R.drawable.pin_normal);
                imageView2.setImageResource(R.drawable.pin_normal);
                int size = getResources().getDimensionPixelSize(R.dimen.pin_indicate_size);
                LayoutParams layoutParams1 = new LayoutParams(size, size);
                layoutParams1.gravity = Gravity.CENTER_VERTICAL;

                LayoutParams layoutParams2 = new LayoutParams(size, size);
                // The side margins on the second dot only space it from both neighbours.
                layoutParams2.leftMargin = size;
                layoutParams2.rightMargin = size;
                layoutParams2.gravity = Gravity.CENTER_VERTICAL;

                pinIndicatorGroup.addView(imageView1, layoutParams1);
                pinIndicatorGroup.addView(imageView2, layoutParams2);
                pinIndicators.add(imageView1);
                pinIndicators.add(imageView2);
            }

        }
    }

    private LinearLayout indicatorLayout;
    /**
     * Order matters: position i is both the index into randomDigits and the value entered when
     * digits are not shuffled.
     */
    private final int[] buttonIds = new int[]{
            R.id.pin_btn0,
            R.id.pin_btn1,
            R.id.pin_btn2,
            R.id.pin_btn3,
            R.id.pin_btn4,
            R.id.pin_btn5,
            R.id.pin_btn6,
            R.id.pin_btn7,
            R.id.pin_btn8,
            R.id.pin_btn9
    };
    private final int[] indicatorIds = new int[]{
            R.id.pin_1,
            R.id.pin_2,
            R.id.pin_3,
            R.id.pin_4
    };

    /**
     * Only keypad buttons and cancel use this listener. Example: unshuffled, pin_btn7 gives "7";
     * with randomDigits {3, 8, ...}, pin_btn1 gives "8".
     */
    @Override
    public void onClick(View v) {

        String number = "0";
        switch (v.getId()) {
            case R.id.pin_btn0:
                number = randomPin ? ("" + randomDigits[0]) : "0";
                break;
            case R.id.pin_btn1:
                number = randomPin ? ("" + randomDigits[1]) : "1";
                break;
            case R.id.pin_btn2:
                number = randomPin ? ("" + randomDigits[2]) : "2";
                break;
            case R.id.pin_btn3:
                number = randomPin ? ("" + randomDigits[3]) : "3";
                break;
            case R.id.pin_btn4:
                number = randomPin ? ("" + randomDigits[4]) : "4";
                break;
            case R.id.pin_btn5:
                number = randomPin ? ("" + randomDigits[5]) : "5";
                break;
            case R.id.pin_btn6:
                number = randomPin ? ("" + randomDigits[6]) : "6";
                break;
            case R.id.pin_btn7:
                number = randomPin ? ("" + randomDigits[7]) : "7";
                break;
            case R.id.pin_btn8:
                number = randomPin ? ("" + randomDigits[8]) : "8";
                break;
            case R.id.pin_btn9:
                number = randomPin ? ("" + randomDigits[9]) : "9";
                break;
            // With nothing entered, cancel switches a ViewPager parent to page 1; otherwise it
            // removes the last digit and empties its dot.
            case R.id.cancel: {
                if (enteredCount == 0) {
                    ViewParent parent = getParent();
                    if (parent instanceof ViewPager) {
                        ((ViewPager) parent).setCurrentItem(1);
                    }
                } else {
                    enteredPin.deleteCharAt(enteredPin.length() - 1);
                    ImageView imageView = pinIndicators.get(enteredCount - 1);
                    imageView.setImageResource(R.drawable.pin_normal);
                    enteredCount--;

                    if (enteredCount == 0 && cancelButton != null) {
                        cancelButton.setText(R.string.cancel);
                    }
                }
                return;
            }
        }

        // Appending stops at the dot count, so presses made during a shake add nothing but still
        // reach the comparison below.
        if (enteredCount < pinIndicators.size()) {
            enteredPin.append(number);
            enteredCount++;
        }

        if (enteredCount >= pinIndicators.size()) {
            if (!enteredPin.toString().equals(savedPin)) {
                // The shake is loaded once and reused, and it is restarted only after the previous
                // run has ended, so repeated presses do not restart it.
                if (shakeAnimation == null) {
                    shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.shake);
                    shakeAnimation.setAnimationListener(this);
                    indicatorLayout.startAnimation(shakeAnimation);
                } else {
                    if (shakeAnimation.hasEnded()) {
                        indicatorLayout.startAnimation(shakeAnimation);
                    }
                }
            } else {
                // Removing first leaves at most one reset pending, even after repeated matching
                // presses.
                removeCallbacks(resetRunnable);
                postDelayed(resetRunnable, 200L);
            }
        }

        // On a full wrong entry this fills the last dot again, and onAnimationEnd empties it when
        // the shake ends.
        if (enteredCount > 0) {
            ImageView imageView = pinIndicators.get(enteredCount - 1);
            imageView.setImageResource(R.drawable.pin_press);

            // Each newly filled dot shrinks and then grows back, but only when animations were
            // enabled at inflation.
            if (animationsEnabled) {
                final View indicator = pinIndicators.get(enteredCount - 1);
                try {
                    Animation cycleOut = AnimationUtils.loadAnimation(context, R.anim.cycle_out);
                    final Animation cycleIn = AnimationUtils.loadAnimation(context, R.anim.cycle_in);
                    // The dot shrinks, then grows back once the first animation ends.
                    cycleOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            indicator.startAnimation(cycleIn);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    indicator.startAnimation(cycleOut);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (cancelButton != null) {
                // The label reads "Delete" while any digit is entered and returns to
                // R.string.cancel when the count drops back to 0.
                cancelButton.setText("Delete");
            }
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Runs after the shake ends, and after a match is acted on, and resets the entry, the dots
        // and the cancel label.
        enteredCount = 0;
        enteredPin.delete(0, enteredPin.length());
        for (ImageView imageView : pinIndicators) {
            imageView.setImageResource(R.drawable.pin_normal);
        }

        if (cancelButton != null) {
            cancelButton.setText(R.string.cancel);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * This must be called before a matching entry's 200 ms delay runs out, or resetRunnable does
     * nothing.
     */
    public final void setRootView(RootView rootView) {
        this.rootView = rootView;
    }
}
