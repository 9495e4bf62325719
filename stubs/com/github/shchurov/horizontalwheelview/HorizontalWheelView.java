/*
 * Stand-in for the horizontal wheel widget library, which can't be had here: a wheel seen edge-on
 * that a horizontal drag turns. Its angle, in radians, moves in steps of STEP and wraps past a
 * full turn keeping its sign; each step is reported to the listener.
 */
package com.github.shchurov.horizontalwheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class HorizontalWheelView extends View {
    /** One mark of the wheel. */
    public static final double STEP = Math.PI / 32;
    private static final double FULL_TURN = 2 * Math.PI;

    public interface Listener {
        void onRotationChanged(double radians);
    }

    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Listener listener;
    private double angle;
    private double dragAngle;
    private float lastX;

    public HorizontalWheelView(Context context) {
        this(context, null);
    }

    public HorizontalWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markPaint.setColor(Color.WHITE);
        markPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                dragAngle = 0;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger by the wheel's radius turns it by one radian.
                dragAngle += (event.getX() - lastX) / Math.max(1f, getWidth() / 2f);
                lastX = event.getX();
                while (Math.abs(dragAngle) >= STEP) {
                    double step = Math.copySign(STEP, dragAngle);
                    dragAngle -= step;
                    angle = (angle + step) % FULL_TURN;
                    invalidate();
                    if (listener != null) {
                        listener.onRotationChanged(angle);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The visible half of the wheel: marks at each step, closer together towards the edges.
        float radius = getWidth() / 2f;
        float top = getHeight() * 0.2f;
        float bottom = getHeight() * 0.8f;
        double offset = angle % STEP;
        for (double a = -Math.PI / 2 - offset; a <= Math.PI / 2; a += STEP) {
            float x = (float) (radius + radius * Math.sin(a));
            canvas.drawLine(x, top, x, bottom, markPaint);
        }
    }
}
