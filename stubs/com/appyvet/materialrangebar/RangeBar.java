// Stand-in for MaterialRangeBar's RangeBar (com.appyvet.materialrangebar): ticks from tickStart to
// tickEnd every tickInterval, labels above them, and two thumbs the user drags from tick to tick,
// each showing its value (through the formatter) below it.
package com.appyvet.materialrangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeBar extends View {
    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue);

        void onTouchStarted(RangeBar rangeBar);

        void onTouchEnded(RangeBar rangeBar);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp;
    private float tickStart = 0, tickEnd = 5, tickInterval = 1;
    private CharSequence[] tickTopLabels;
    private IRangeBarFormatter formatter;
    private OnRangeBarChangeListener listener;
    private int leftIndex, rightIndex = 5;
    private boolean movingLeft;

    /**
     * No XML attributes are read in this stub, so the bar starts with ticks 0 to 5 every 1
     * whatever the layout sets, unlike MaterialRangeBar, which takes its tick and pin settings
     * from the attributes.
     */
    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = getResources().getDisplayMetrics().density;
        paint.setTextSize(12 * dp);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStrokeWidth(2 * dp);
    }

    public void setTickStart(float tickStart) {
        this.tickStart = tickStart;
        resetPins();
    }

    public void setTickEnd(float tickEnd) {
        this.tickEnd = tickEnd;
        resetPins();
    }

    public void setTickInterval(float tickInterval) {
        this.tickInterval = tickInterval;
        resetPins();
    }

    public void setTickTopLabels(CharSequence[] tickTopLabels) {
        this.tickTopLabels = tickTopLabels;
        invalidate();
    }

    public void setFormatter(IRangeBarFormatter formatter) {
        this.formatter = formatter;
        invalidate();
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    /** Puts the thumbs on the ticks nearest to these values. */
    public void setRangePinsByValue(float leftPinValue, float rightPinValue) {
        // A value beyond either end lands on the first or last tick in this stub, whereas
        // MaterialRangeBar throws IllegalArgumentException when a pin value is out of bounds.
        leftIndex = indexOf(leftPinValue);
        rightIndex = indexOf(rightPinValue);
        invalidate();
    }

    private void resetPins() {
        leftIndex = 0;
        rightIndex = tickCount() - 1;
        invalidate();
    }

    private int tickCount() {
        return Math.max(1, (int) ((tickEnd - tickStart) / tickInterval + 0.001f) + 1);
    }

    private int indexOf(float value) {
        return Math.max(0, Math.min(tickCount() - 1, Math.round((value - tickStart) / tickInterval)));
    }

    // A whole value shows without decimals: "5", not "5.0".
    private String valueAt(int index) {
        float value = tickStart + index * tickInterval;
        return value == (int) value ? String.valueOf((int) value) : String.valueOf(value);
    }

    private float xAt(int index) {
        float left = getPaddingLeft() + 10 * dp, right = getWidth() - getPaddingRight() - 10 * dp;
        return left + (right - left) * index / Math.max(1, tickCount() - 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (64 * dp) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getPaddingTop() + 32 * dp;
        int count = tickCount();
        paint.setColor(Color.GRAY);
        canvas.drawLine(xAt(0), y, xAt(count - 1), y, paint);
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(xAt(i), y, 2 * dp, paint);
            if (tickTopLabels != null && i < tickTopLabels.length && tickTopLabels[i] != null) {
                canvas.drawText(tickTopLabels[i].toString(), xAt(i), y - 14 * dp, paint);
            }
        }
        paint.setColor(0xFF3F51B5);
        canvas.drawLine(xAt(leftIndex), y, xAt(rightIndex), y, paint);
        for (int i : new int[]{leftIndex, rightIndex}) {
            canvas.drawCircle(xAt(i), y, 8 * dp, paint);
            canvas.drawText(formatter == null ? valueAt(i) : formatter.format(valueAt(i)), xAt(i), y + 28 * dp, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        int count = tickCount();
        int index = Math.max(0, Math.min(count - 1, Math.round((event.getX() - xAt(0)) / (xAt(1) - xAt(0) + 1e-6f))));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                int toLeft = Math.abs(index - leftIndex), toRight = Math.abs(index - rightIndex);
                movingLeft = toLeft < toRight || (toLeft == toRight && index < rightIndex);
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.onTouchStarted(this);
                // the thumb also moves to the touched tick
            case MotionEvent.ACTION_MOVE:
                if (index != (movingLeft ? leftIndex : rightIndex)) {
                    if (movingLeft) leftIndex = index; else rightIndex = index;
                    invalidate();
                    if (listener != null) listener.onRangeChangeListener(this, leftIndex, rightIndex, valueAt(leftIndex), valueAt(rightIndex));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onTouchEnded(this);
        }
        return true;
    }
}
