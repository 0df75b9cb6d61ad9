// Stand-in for MPAndroidChart's BarChart: keeps its bar data and settings, groups bars by moving their x values, and
// draws a bar per entry, a stacked entry's values one above the other (negative ones below zero) in the set's colors.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import java.util.List;

public class BarChart extends BarLineChartBase<BarData> {
    private boolean highlightFullBarEnabled;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The flag is stored but never read, so highlighting here is the same either way, unlike
     * MPAndroidChart, where it makes a tap highlight a stacked bar as a whole.
     */
    public void setHighlightFullBarEnabled(boolean enabled) {
        highlightFullBarEnabled = enabled;
    }

    public void groupBars(float fromX, float groupSpace, float barSpace) {
        getData().groupBars(fromX, groupSpace, barSpace);
        invalidate();
    }

    @Override
    float xPadding() {
        return getData().getBarWidth() / 2;
    }

    @Override
    float topOf(Entry e) {
        return ((BarEntry) e).getPositiveSum();
    }

    @Override
    float bottomOf(Entry e) {
        return ((BarEntry) e).getNegativeSum();
    }

    @Override
    void drawData(Canvas canvas) {
        float half = xPadding();
        for (IBarDataSet s : getData().getDataSets()) {
            BarDataSet set = (BarDataSet) s;
            List<Integer> colors = set.getColors();
            List<BarEntry> entries = set.getValues();
            for (int i = 0; i < entries.size(); i++) {
                BarEntry e = entries.get(i);
                float[] parts = e.getYVals() == null ? new float[] {e.getY()} : e.getYVals();
                float positive = 0f;
                float negative = 0f;
                for (int k = 0; k < parts.length; k++) {
                    float from = parts[k] < 0 ? negative : positive;
                    float to = from + parts[k];
                    if (parts[k] < 0) {
                        negative = to;
                    } else {
                        positive = to;
                    }
                    paint.setColor(colors.get((e.getYVals() == null ? i : k) % colors.size()));
                    canvas.drawRect(px(e.getX() - half), py(Math.max(from, to)), px(e.getX() + half), py(Math.min(from, to)), paint);
                }
            }
        }
    }
}
