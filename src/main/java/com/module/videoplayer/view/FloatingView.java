/*
 * Builds a window from a layout and shows it as an overlay, with its WindowManager.LayoutParams as
 * the one record of its size and position. The drag listener and setWidth change those params, and
 * refresh pushes them to the WindowManager and passes them to the LayoutListener. attach has to
 * come first, since refresh and dismiss do nothing until it has run. setRatio has to come before
 * setWidth for the height to use the new ratio, and after setWidth the caller must call refresh.
 */
package com.module.videoplayer.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import app.callback.LayoutListener;

import kr.co.erin.videoplayer.R;

/**
 * The floating player's window: its own layout, added to the WindowManager as an overlay above
 * other apps. A drag moves it, and every change of its layout is reported to the LayoutListener.
 */
public class FloatingView {
    private final WindowManager windowManager;
    private final LayoutListener listener;
    private final View rootView;
    private final WindowManager.LayoutParams layoutParams;
    /**
     * Height over width, so a width of 320 gives a height of 180 until setRatio changes it.
     */
    private float ratio = 9f / 16f;
    /**
     * Guards addView and removeView, so a second attach or dismiss in a row does nothing.
     */
    private boolean attached = false;

    @SuppressLint("ClickableViewAccessibility")
    public FloatingView(Context context, LayoutListener listener) {
        this.listener = listener;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // With no parent, the window's layout params alone decide the view's size.
        rootView = LayoutInflater.from(context).inflate(R.layout.view_floating, null);

        // From Android O, apps must use TYPE_APPLICATION_OVERLAY for windows above other apps;
        // older versions take TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // WRAP_CONTENT holds until setWidth sets a size; FLAG_NOT_FOCUSABLE leaves key input to
        // the window underneath.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Top-start gravity makes x and y offsets from the screen's top-left corner, which the
        // drag arithmetic assumes.
        layoutParams.gravity = Gravity.TOP | Gravity.START;

        rootView.setOnTouchListener(new View.OnTouchListener() {
            private float touchX;
            private float touchY;
            private int startX;
            private int startY;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw screen coordinates are used because the window moves under the
                        // finger, so coordinates relative to the view would shift with every move.
                        touchX = event.getRawX();
                        touchY = event.getRawY();
                        startX = layoutParams.x;
                        startY = layoutParams.y;
                        // Not consumed, so the down event still goes on to the view's own
                        // handling.
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        // The offset is taken from the first touch, not the last move, so rounding
                        // doesn't build up: a window at x 100, dragged from raw x 500 to 560,
                        // lands at 160.
                        layoutParams.x = startX + (int) (event.getRawX() - touchX);
                        layoutParams.y = startY + (int) (event.getRawY() - touchY);
                        refresh();
                        return true;
                    default:
                        // Up, cancel and other actions pass on unconsumed.
                        return false;
                }
            }
        });
    }

    /** Adds the window to the screen; it stays until dismiss. */
    public void attach() {
        if (!attached) {
            windowManager.addView(rootView, layoutParams);
            attached = true;
            // Reports the first layout at once, so the listener knows the size and position before
            // any drag.
            listener.onLayoutChanged(layoutParams);
        }
    }

    public void show() {
        // Changes only visibility; the view must already be attached to appear.
        rootView.setVisibility(View.VISIBLE);
    }

    public void dismiss() {
        if (attached) {
            windowManager.removeView(rootView);
            attached = false;
        }
    }

    /** Applies the current size and position to the window and reports them. */
    public void refresh() {
        if (attached) {
            windowManager.updateViewLayout(rootView, layoutParams);
            listener.onLayoutChanged(layoutParams);
        }
    }

    /** The height over the width, kept by setWidth. */
    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public void setWidth(int width) {
        layoutParams.width = width;
        // The cast truncates: a width of 500 at 9/16 gives 281.25, so the height is 281. No
        // refresh is made here.
        layoutParams.height = (int) (width * ratio);
    }

    public int getWidth() {
        // Reads WRAP_CONTENT, which is -2, until setWidth has been called.
        return layoutParams.width;
    }

    public View findViewById(int id) {
        return rootView.findViewById(id);
    }
}
