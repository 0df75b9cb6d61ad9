// Stand-in for MPAndroidChart's BarLineChartBase: keeps its two Y axes and the border styling it is given, scales the
// data to the view, draws it with the x-axis labels under it and the marker at the highlighted entry, and highlights
// the entry nearest a tap.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public abstract class BarLineChartBase<T extends ChartData<?>> extends Chart<T> {
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    /**
     * These flags are only kept, and this stub never zooms, unlike MPAndroidChart, which pinch-
     * and drag-zooms along each enabled axis.
     */
    private boolean scaleXEnabled = true;
    private boolean scaleYEnabled = true;
    private boolean drawBorders;
    private int borderColor;
    private int gridBackgroundColor;
    private boolean keepPositionOnRotation;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // The plot area and the value ranges it shows, worked out again before each draw and tap.
    private final RectF plot = new RectF();
    private float xMin, xMax, yMin, yMax;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setScaleXEnabled(boolean enabled) {
        scaleXEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        scaleYEnabled = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
    }

    public void setBorderColor(int color) {
        borderColor = color;
    }

    public void setGridBackgroundColor(int color) {
        gridBackgroundColor = color;
    }

    public void setKeepPositionOnRotation(boolean keep) {
        keepPositionOnRotation = keep;
    }

    abstract void drawData(Canvas canvas);

    /** The room that an entry needs on the x axis on each side of its x. */
    float xPadding() {
        return 0f;
    }

    float topOf(Entry e) {
        return e.getY();
    }

    float bottomOf(Entry e) {
        return e.getY();
    }

    float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    float px(float x) {
        return plot.left + (x - xMin) / (xMax - xMin) * plot.width();
    }

    float py(float y) {
        return plot.bottom - (y - yMin) / (yMax - yMin) * plot.height();
    }

    /** Works out the plot area and the ranges: the x axis' limits where set, else the entries'; y from the entries. */
    private boolean prepare() {
        if (getData() == null) {
            return false;
        }
        xMin = yMin = Float.MAX_VALUE;
        xMax = yMax = -Float.MAX_VALUE;
        for (Object set : getData().getDataSets()) {
            for (Entry e : ((DataSet<?>) set).getValues()) {
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, bottomOf(e));
                yMax = Math.max(yMax, topOf(e));
            }
        }
        if (xMin > xMax) {
            return false;
        }
        XAxis xAxis = getXAxis();
        xMin = xAxis.isAxisMinCustom() ? xAxis.getAxisMinimum() : xMin - xPadding();
        xMax = xAxis.isAxisMaxCustom() ? xAxis.getAxisMaximum() : xMax + xPadding();
        if (xMax <= xMin) {
            xMax = xMin + 1f;
        }
        if (axisLeft.isAxisMinCustom()) {
            yMin = axisLeft.getAxisMinimum();
        }
        float room = Math.max(yMax - yMin, 1f) / 10f;
        yMax += room;
        if (yMin != 0f && !axisLeft.isAxisMinCustom()) {
            yMin -= room;
        }
        paint.setTextSize(dp(xAxis.getTextSize()));
        plot.set(0f, dp(4f), getWidth(), getHeight() - paint.getFontSpacing() - dp(4f));
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!prepare()) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        drawData(canvas);
        if (drawBorders) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1f));
            paint.setColor(borderColor);
            canvas.drawRect(plot, paint);
        }
        drawXLabels(canvas);
        if (highlighted != null && getMarker() != null) {
            getMarker().draw(canvas, px(highlighted.getX()), py(highlighted.getY()));
        }
    }

    private void drawXLabels(Canvas canvas) {
        XAxis axis = getXAxis();
        int count = axis.getLabelCount();
        if (!axis.isDrawLabelsEnabled() || count < 2) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(axis.getTextColor());
        paint.setTextAlign(Paint.Align.CENTER);
        float step = (xMax - xMin) / (count - 1);
        for (int i = 0; i < count; i++) {
            float value = xMin + i * step;
            float at = axis.isCenterAxisLabelsEnabled() ? value + step / 2 : value;
            String label = axis.getValueFormatter() == null ? String.valueOf(value) : axis.getValueFormatter().getFormattedValue(value);
            if (at <= xMax && !label.isEmpty()) {
                // Kept whole inside the view at its edges.
                float half = paint.measureText(label) / 2;
                float x = Math.max(half, Math.min(px(at), getWidth() - half));
                canvas.drawText(label, x, getHeight() - paint.descent() - dp(2f), paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getData() == null) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP && prepare()) {
            highlightValue(highlightAt(xMin + (event.getX() - plot.left) / plot.width() * (xMax - xMin)));
        }
        return true;
    }

    /** The entry nearest the x value, over every set (so among grouped bars, that of the set under the finger). */
    private Highlight highlightAt(float x) {
        Entry nearest = null;
        for (Object set : getData().getDataSets()) {
            for (Entry e : ((DataSet<?>) set).getValues()) {
                if (nearest == null || Math.abs(e.getX() - x) < Math.abs(nearest.getX() - x)) {
                    nearest = e;
                }
            }
        }
        Highlight high = new Highlight(nearest.getX(), topOf(nearest));
        if (getMarker() != null) {
            getMarker().refreshContent(nearest, high);
        }
        return high;
    }
}
