/*
 * Draws one keypad key, either the digit's standard image or a photo chosen for that digit, cut to
 * the key's shape with an optional digit overlay and border. loadImages, run from onSizeChanged
 * and reloadImage, decodes and scales the photo into the shared BitmapCache and sets ready; onDraw
 * then masks the cached photo with the press bitmap and adds the centre of the digit image and the
 * border. Colour filters, the border bitmap and its flag are static and shared by all keys. The
 * keypad number must be 0 to 9 before images load, since it indexes both the key table and the
 * digit drawables.
 */
package com.smart.mobile.lin.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.nineoldandroids.view.ViewHelper;
import com.smart.mobile.lin.core.BitmapCache;
import com.smart.mobile.lin.util.AppUtils;
import com.smart.mobile.lin.util.DisplayUtils;
import com.smart.mobile.lin.util.ImageKeys;
import com.smart.mobile.lin.star.keypad.locker.R;

import java.io.FileInputStream;

public class ShapeView extends ImageView {

    private boolean hasPhoto;
    /**
     * DST_IN keeps already drawn pixels only where the source is opaque; onDraw uses it to cut the
     * photo to the press bitmap's shape.
     */
    private static PorterDuffXfermode porterDuffXfermode;
    private static PorterDuffColorFilter digitFilter;
    private static PorterDuffColorFilter borderFilter;
    /**
     * Decoded and scaled once, at the size of the first key that draws it, then reused by every
     * key.
     */
    private static Bitmap borderBitmap;

    private Paint paint;
    /**
     * Indexes ImageKeys.KEYS and pinDrawables; the attribute default of -1 must be replaced
     * through setKeypadNumber before images load.
     */
    private int keypadNumber;
    private boolean pinHighlight;
    private Bitmap pinBitmap;
    private Rect insetRect;
    private Rect destRect;

    private boolean ready;
    private static int[] pinDrawables;
    /**
     * Alpha a key returns to after a touch: 0.98 below SDK 11, otherwise 1.
     */
    private float restAlpha;
    private static boolean borderEnabled;
    private int realWidth;
    private int realHeight;

    static {
        porterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        pinDrawables = new int[]{R.drawable.pin0_normal, R.drawable.pin1_normal, R.drawable.pin2_normal
                , R.drawable.pin3_normal, R.drawable.pin4_normal, R.drawable.pin5_normal
                , R.drawable.pin6_normal, R.drawable.pin7_normal, R.drawable.pin8_normal
                , R.drawable.pin9_normal};


    }

    public ShapeView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.paint = new Paint();
        this.pinBitmap = null;
        this.restAlpha = 1.0f;
        // Read with a null namespace, so the layout attribute must be written without a namespace
        // prefix.
        this.keypadNumber = attributeSet.getAttributeIntValue(null, "keypad_number", -1);
        // Colours are read once for all keys. onDetachedFromWindow nulls digitFilter, so the
        // next key created reads them again.
        if (digitFilter == null) {
            digitFilter = new PorterDuffColorFilter(AppUtils.getPreferenceInt(this.getContext(), "key_password_color", Color.CYAN), PorterDuff.Mode.SRC_ATOP);
            borderFilter = new PorterDuffColorFilter(AppUtils.getPreferenceInt(this.getContext(), "key_photo_border_color", Color.WHITE), PorterDuff.Mode.SRC_ATOP);
            borderEnabled = AppUtils.getPreferenceBoolean(this.getContext(), "show_photo_border", true);
        }
    }

    public final void enablePhoto(boolean enabled) {
        this.hasPhoto = enabled;
    }

    public final void setPinHighlight(boolean pinHighlight) {
        this.pinHighlight = pinHighlight;
    }

    public final void setKeypadNumber(int keypadNumber) {
        this.keypadNumber = keypadNumber;
    }

    protected void onSizeChanged(int realWidth, int realHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(realWidth, realHeight, oldWidth, oldHeight);
        this.realWidth = realWidth;
        this.realHeight = realHeight;
        // The photo and digit image are scaled to the new size; the stored size later scales the
        // press and border bitmaps.
        this.loadImages(realWidth, realHeight, false);

    }

    public final void reloadImage() {
        // Forces a fresh decode even when a cached bitmap exists, then asks for a redraw.
        this.loadImages(this.getWidth(), this.getHeight(), true);
    }

    @TargetApi(11)
    private void loadImages(int viewWidth, int viewHeight, boolean forceReload) {
        if (this.hasPhoto) {
            try {
                Context context = this.getContext();
                String photoPath = AppUtils.getPreferenceString(context, ImageKeys.KEYS[this.keypadNumber], "");
                // No saved photo for this digit: the standard digit image becomes the background
                // and no photo is drawn while ready is false.
                if ("".equals(photoPath)) {
                    this.setBackgroundResource(pinDrawables[this.keypadNumber]);
                    return;
                }

                String imgKey = ImageKeys.KEYS[this.keypadNumber];
                Bitmap bitmapInstance = BitmapCache.getInstance().get(imgKey);
                // The cache holds one photo per digit; a missing or recycled entry is decoded
                // again rather than drawn.
                if (forceReload || bitmapInstance == null || bitmapInstance.isRecycled()) {
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    FileInputStream fileInputStream = new FileInputStream(photoPath);
                    Bitmap photoBitmap = BitmapFactory.decodeStream(fileInputStream, null, bitmapOptions);
                    fileInputStream.close();
                    photoBitmap = DisplayUtils.scaleBitmap(photoBitmap, viewWidth, viewHeight);
                    BitmapCache.getInstance().put(imgKey, photoBitmap);
                }

                // Only the first load decodes the digit image; onDetachedFromWindow recycles and
                // nulls it, so a later load decodes it again.
                if (this.pinHighlight && this.pinBitmap == null) {
                    this.pinBitmap = BitmapFactory.decodeResource(this.getResources(), pinDrawables[this.keypadNumber]);
                    this.pinBitmap = DisplayUtils.scaleBitmap(this.pinBitmap, viewWidth, viewHeight);
                    // Trims 34.4% from each side: for a 200 by 200 image the inset is 68 and the
                    // rect runs from 68 to 132, so the middle 64 pixels are drawn at the same
                    // place.
                    int inset = (int) (this.pinBitmap.getWidth() * 0.344D);
                    int insetY = (int) (this.pinBitmap.getHeight() * 0.344D);
                    this.insetRect = new Rect(inset, insetY, this.pinBitmap.getWidth() - inset, this.pinBitmap.getHeight() - insetY);
                    this.destRect = new Rect(this.insetRect);
                }

                // From SDK 11 the key draws into a software layer; older releases get a slightly
                // lowered alpha and a transparent background instead.
                if (Build.VERSION.SDK_INT >= 11) {
                    this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                } else {
                    this.restAlpha = 0.98F;
                    ViewHelper.setAlpha(this, this.restAlpha);
                    this.setBackgroundColor(Color.TRANSPARENT);
                }

                // Set only after the photo is in the cache, because onDraw takes it from there.
                this.ready = true;
                if (forceReload) {
                    this.postInvalidate();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while reading or decoding falls back to the plain key image.
                this.setBackgroundResource(R.drawable.normal);
            }
        } else {
            // Without a photo the view is a plain background image, and onDraw adds nothing while
            // ready stays false.
            this.hasPhoto = false;
            this.setBackgroundResource(pinDrawables[this.keypadNumber]);
        }
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.ready) {
            canvas.save();
            this.paint.setXfermode(porterDuffXfermode);
            Bitmap photoBitmap = BitmapCache.getInstance().get(ImageKeys.KEYS[this.keypadNumber]);
            // The photo is drawn first, as the destination for the mask that follows.
            canvas.drawBitmap(photoBitmap, 0.0F, 0.0F, null);
            Bitmap pressBitmap = BitmapCache.getInstance().getOrLoad("key_press", this.getContext(), this.realWidth, this.realHeight, R.drawable.press);
            // Under DST_IN only photo pixels beneath opaque parts of the press bitmap remain.
            canvas.drawBitmap(pressBitmap, 0.0F, 0.0F, this.paint);
            this.paint.setXfermode(null);
            // SRC_ATOP paints the filter colour over the digit image's opaque pixels, so the digit
            // shows in the chosen password colour.
            this.paint.setColorFilter(digitFilter);
            if (this.pinHighlight && this.pinBitmap != null && !this.pinBitmap.isRecycled() && this.insetRect != null && this.destRect != null) {
                canvas.drawBitmap(this.pinBitmap, this.insetRect, this.destRect, this.paint);
            }

            this.paint.setColorFilter(null);
            if (borderEnabled) {
                this.paint.setColorFilter(borderFilter);
                // Loaded lazily by whichever key draws a border first.
                if (borderBitmap == null) {
                    borderBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.normal);
                    borderBitmap = DisplayUtils.scaleBitmap(borderBitmap, this.realWidth, this.realHeight);
                }

                canvas.drawBitmap(borderBitmap, 0.0F, 0.0F, this.paint);
                this.paint.setColorFilter(null);
            }

            canvas.restore();
        }
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            digitFilter = null;
            if (this.pinBitmap != null && !this.pinBitmap.isRecycled()) {
                // Frees the digit image; nulling it lets the next load decode it again.
                this.pinBitmap.recycle();
                this.pinBitmap = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            // The key dims while pressed and returns to its rest alpha.
            case MotionEvent.ACTION_DOWN:
                ViewHelper.setAlpha(this, 0.3F);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                ViewHelper.setAlpha(this, this.restAlpha);
        }

        // Returning the superclass result keeps normal click handling.
        return super.onTouchEvent(event);
    }
}
