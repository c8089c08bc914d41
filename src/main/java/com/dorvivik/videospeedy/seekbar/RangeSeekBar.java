/*
 * Keeps the range as doubles between min and max, maps them to pixels with toX and back with
 * valueAt, and insets both by thumbRadius so whole thumbs fit in the view. A touch down picks a
 * thumb, each move sets that end through the clamping setters and then calls the listener, and any
 * other action ends the drag. toValue turns the stored doubles back into T, rounding when the bar
 * was built with Integers.
 */
package com.dorvivik.videospeedy.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar over absoluteMin..absoluteMax with two thumbs that select a range. Dragging a thumb moves
 * that end and reports both values; the setters move the thumbs without reporting.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue, boolean fromDrawingRect);
    }

    /**
     * Kept only for its type, which toValue checks.
     */
    private final T absoluteMin;
    private final double min, max;
    private double selectedMin, selectedMax;
    private OnRangeSeekBarChangeListener<T> listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float thumbRadius;
    protected int lineColor = Color.LTGRAY, selectedColor = Color.rgb(33, 150, 243), thumbColor = Color.DKGRAY;
    /**
     * The thumb being dragged: 0 none, 1 min, 2 max.
     */
    private int pressedThumb;

    public RangeSeekBar(T absoluteMin, T absoluteMax, Context context) {
        super(context);
        this.absoluteMin = absoluteMin;
        min = selectedMin = absoluteMin.doubleValue();
        max = selectedMax = absoluteMax.doubleValue();
        thumbRadius = 12 * context.getResources().getDisplayMetrics().density;
    }

    public T getSelectedMinValue() {
        return toValue(selectedMin);
    }

    public T getSelectedMaxValue() {
        return toValue(selectedMax);
    }

    public void setSelectedMinValue(T value) {
        // Clamped to min..selectedMax, so the min thumb never passes the max thumb: with
        // selectedMax 3000, a value of 5000 gives 3000.
        selectedMin = Math.max(min, Math.min(value.doubleValue(), selectedMax));
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        selectedMax = Math.min(max, Math.max(value.doubleValue(), selectedMin));
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    @SuppressWarnings("unchecked")
    private T toValue(double value) {
        return (T) (absoluteMin instanceof Integer ? (Number) (int) Math.round(value) : (Number) value);
    }

    private float toX(double value) {
        // Example with thumbRadius 12, width 224, min 0 and max 4000: value 2000 gives 12 + 0.5 ·
        // 200 = 112. When max equals min, every value sits at the left end.
        return (float) (thumbRadius + (max > min ? (value - min) / (max - min) : 0) * (getWidth() - 2 * thumbRadius));
    }

    private double valueAt(float x) {
        double share = (x - thumbRadius) / (getWidth() - 2 * thumbRadius);
        // The share is clamped to 0..1, so touches past either end give min or max.
        return min + Math.max(0, Math.min(1, share)) * (max - min);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setStrokeWidth(thumbRadius / 2);
        paint.setColor(lineColor);
        // Drawn in this order so that the selected part covers the full line and the thumbs cover
        // both.
        canvas.drawLine(toX(min), y, toX(max), y, paint);
        paint.setColor(selectedColor);
        canvas.drawLine(toX(selectedMin), y, toX(selectedMax), y, paint);
        paint.setColor(thumbColor);
        canvas.drawCircle(toX(selectedMin), y, thumbRadius, paint);
        canvas.drawCircle(toX(selectedMax), y, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is taken; where both stand on one spot, the side of the touch decides.
                float toMin = Math.abs(x - toX(selectedMin)), toMax = Math.abs(x - toX(selectedMax));
                // A touch more than two radii from both thumbs takes neither, and returning false
                // then leaves the rest of that gesture to other views. On a tie, only a touch left
                // of the min thumb takes it; the max thumb wins otherwise, including a touch
                // exactly between two separate thumbs.
                pressedThumb = Math.min(toMin, toMax) > 2 * thumbRadius ? 0
                        : toMin < toMax || (toMin == toMax && x < toX(selectedMin)) ? 1 : 2;
                return pressedThumb != 0;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb == 1) {
                    // toValue rounds before setting, so an Integer bar stores whole values; this
                    // class passes true as fromDrawingRect.
                    setSelectedMinValue(toValue(valueAt(x)));
                } else if (pressedThumb == 2) {
                    setSelectedMaxValue(toValue(valueAt(x)));
                } else {
                    return false;
                }
                if (listener != null) {
                    listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue(), true);
                }
                return true;
            default:
                // Up, cancel and other actions end the drag.
                pressedThumb = 0;
                return true;
        }
    }
}
