/*
 * Stand-in for the RangeSeekBar library's slider (the library is not served by a registry): a
 * horizontal single-thumb slider. Its range comes from the layout's android:min and android:max,
 * it draws its track, progress and thumb, follows touches and reports every change to its
 * OnRangeChangedListener, with isFromUser true only for touches.
 */
package com.jaygoo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeSeekBar extends View {

    private static final int[] RANGE_ATTRS = {android.R.attr.max, android.R.attr.min};

    private final SeekBarState mState = new SeekBarState();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mMin;
    private float mMax;
    private int mProgressColor = Color.LTGRAY;
    private OnRangeChangedListener mListener;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The range is read from the platform's android:max and android:min attributes, with 100
        // and 0 as defaults, unlike the library, which takes its range from its own rsb_max and
        // rsb_min attributes.
        TypedArray a = context.obtainStyledAttributes(attrs, RANGE_ATTRS);
        mMax = a.getInt(0, 100);
        mMin = a.getInt(1, 0);
        a.recycle();
        mState.value = mMin;
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        mListener = listener;
    }

    public void setProgressColor(int color) {
        mProgressColor = color;
        invalidate();
    }

    public void setProgress(float value) {
        setValue(value, false);
    }

    public SeekBarState[] getRangeSeekBarState() {
        return new SeekBarState[]{mState};
    }

    private void setValue(float value, boolean fromUser) {
        mState.value = Math.max(mMin, Math.min(mMax, value));
        invalidate();
        if (mListener != null) {
            mListener.onRangeChanged(this, mState.value, mState.value, fromUser);
        }
    }

    private float thumbX() {
        float radius = getHeight() / 2f;
        return radius + (getWidth() - 2 * radius) * (mState.value - mMin) / (mMax - mMin);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        float radius = y;
        mPaint.setStrokeWidth(getHeight() / 6f);
        mPaint.setColor(Color.DKGRAY);
        canvas.drawLine(radius, y, getWidth() - radius, y, mPaint);
        mPaint.setColor(mProgressColor);
        canvas.drawLine(radius, y, thumbX(), y, mPaint);
        canvas.drawCircle(thumbX(), y, radius * 0.8f, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float radius = getHeight() / 2f;
        float fraction = (event.getX() - radius) / Math.max(1f, getWidth() - 2 * radius);
        float value = mMin + Math.max(0f, Math.min(1f, fraction)) * (mMax - mMin);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this, true);
                }
                setValue(value, true);
                return true;
            case MotionEvent.ACTION_MOVE:
                setValue(value, true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setValue(value, true);
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this, true);
                }
                return true;
            default:
                return false;
        }
    }
}
