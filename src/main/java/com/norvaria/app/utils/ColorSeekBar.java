/*
 * Draws a horizontal colour bar with a circular thumb and maps touches to a position from 0 to
 * MAX_POSITION. colorAt turns a position into a colour. onSizeChanged builds all 321 colours into
 * a gradient shader, and onDraw paints the bar and the thumb. onTouchEvent sets the position,
 * which redraws the view and notifies the listener.
 */
package com.norvaria.app.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour bar. Positions 0 to 255 are hues at full saturation; positions 256 to MAX_POSITION keep
 * hue 255 and lose 4 saturation steps each, ending in white. It has no alpha bar.
 */
public class ColorSeekBar extends View {

    public static final int MAX_POSITION = 320;

    public interface OnColorChangeListener {
        void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color);
    }

    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mPosition;
    private OnColorChangeListener mListener;

    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mThumbPaint.setStyle(Paint.Style.STROKE);
        mThumbPaint.setColor(Color.WHITE);
    }

    /**
     * @return the colour shown at a bar position.
     */
    public static int colorAt(int position) {
        if (position < 256) {
            // Position 128 gives hue 128 * 360 / 256 = 180 degrees.
            return Color.HSVToColor(new float[]{position * 360f / 256, 1f, 1f});
        }
        // Position 300 gives 255 - 44 * 4 = 79. Position 320 gives 255 - 256 = -1, which is
        // clamped to 0, so the colour is white.
        int saturation = Math.max(0, 255 - (position - 256) * 4);
        return Color.HSVToColor(new float[]{255 * 360f / 256, saturation / 255f, 1f});
    }

    public int getColorBarPosition() {
        return mPosition;
    }

    public void setColorBarPosition(int position) {
        // Out-of-range input stops at the ends. The listener runs on every call, even when the
        // position is unchanged, and always receives 0 as alpha.
        mPosition = Math.max(0, Math.min(MAX_POSITION, position));
        invalidate();
        if (mListener != null) {
            mListener.onColorChangeListener(mPosition, 0, colorAt(mPosition));
        }
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        mListener = listener;
    }

    private float positionToX(int position) {
        float radius = getHeight() / 2f;
        // The bar is inset by half the height at each end, so the thumb circle stays inside the
        // view. With width 400 and height 40, position 160 maps to 20 + 360 * 160 / 320 = 200.
        return radius + (getWidth() - 2 * radius) * position / MAX_POSITION;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int[] colors = new int[MAX_POSITION + 1];
        for (int i = 0; i <= MAX_POSITION; i++) {
            colors[i] = colorAt(i);
        }
        // A null positions array spreads the 321 colours evenly, which matches the linear mapping
        // of positionToX.
        mBarPaint.setShader(new LinearGradient(positionToX(0), 0, positionToX(MAX_POSITION), 0,
                colors, null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        canvas.drawRect(positionToX(0), radius / 2, positionToX(MAX_POSITION), radius * 1.5f, mBarPaint);
        mThumbPaint.setStrokeWidth(radius / 4);
        canvas.drawCircle(positionToX(mPosition), radius, radius * 0.75f, mThumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar returns false, so the touch passes on.
        if (!isEnabled()) {
            return false;
        }
        float radius = getHeight() / 2f;
        // This inverts positionToX. Math.max avoids a division by zero when the view is no wider
        // than it is tall.
        float fraction = (event.getX() - radius) / Math.max(1f, getWidth() - 2 * radius);
        setColorBarPosition(Math.round(fraction * MAX_POSITION));
        return true;
    }
}
