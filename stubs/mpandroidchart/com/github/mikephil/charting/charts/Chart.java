// Stand-in for MPAndroidChart's Chart: keeps the data, axes, legend, description and marker it is given and the
// highlighted value; BarLineChartBase draws it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.highlight.Highlight;

public abstract class Chart<T extends ChartData<?>> extends ViewGroup {
    private final XAxis xAxis = new XAxis();
    /**
     * The legend and description are kept but never drawn in this stub, unlike MPAndroidChart,
     * which draws both by default.
     */
    private final Legend legend = new Legend();
    private Description description = new Description();
    private IMarker marker;
    private T data;
    Highlight highlighted;

    public Chart(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public Legend getLegend() {
        return legend;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
        highlighted = null;
        invalidate();
    }

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public IMarker getMarker() {
        return marker;
    }

    public void setMarker(IMarker marker) {
        this.marker = marker;
    }

    public void highlightValue(Highlight high) {
        highlighted = high;
        invalidate();
    }

    public void clear() {
        data = null;
        highlighted = null;
        invalidate();
    }
}
