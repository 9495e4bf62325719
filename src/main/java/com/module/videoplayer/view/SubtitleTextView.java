package com.module.videoplayer.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A subtitle line: its text is drawn with an outline of the border colour and width under the
 * text itself, and mirrored left to right in mirror mode.
 */
public class SubtitleTextView extends AppCompatTextView {
    private int borderColor = Color.BLACK;
    private float borderWidth = 0f;
    private boolean mirror = false;
    private boolean drawingOutline = false;

    public SubtitleTextView(Context context) {
        super(context);
    }

    public SubtitleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        invalidate();
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
        invalidate();
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
        invalidate();
    }

    @Override
    public void invalidate() {
        // Swapping the colours while the outline is drawn must not ask for another draw.
        if (!drawingOutline) {
            super.invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mirror) {
            canvas.save();
            canvas.scale(-1f, 1f, getWidth() / 2f, getHeight() / 2f);
        }
        if (borderWidth > 0) {
            ColorStateList textColors = getTextColors();
            Paint paint = getPaint();
            drawingOutline = true;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(borderWidth * 2);
            setTextColor(borderColor);
            super.onDraw(canvas);
            paint.setStyle(Paint.Style.FILL);
            setTextColor(textColors);
            drawingOutline = false;
        }
        super.onDraw(canvas);
        if (mirror) {
            canvas.restore();
        }
    }
}
