// Stand-in for MPAndroidChart's BarData: keeps the bar data sets and bar width and places grouped bars side by side.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import java.util.List;

public class BarData extends ChartData<IBarDataSet> {
    private float barWidth = 0.85f;

    public BarData(List<IBarDataSet> dataSets) {
        super(dataSets);
    }

    public float getBarWidth() {
        return barWidth;
    }

    public void setBarWidth(float width) {
        barWidth = width;
    }

    /**
     * With one set or none this stub still places the bars, whereas MPAndroidChart throws a
     * RuntimeException.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        List<IBarDataSet> dataSets = getDataSets();
        float step = barWidth + barSpace;
        float group = dataSets.size() * step + groupSpace;
        for (int k = 0; k < dataSets.size(); k++) {
            List<BarEntry> entries = ((BarDataSet) dataSets.get(k)).entries;
            for (int i = 0; i < entries.size(); i++) {
                entries.get(i).x = fromX + i * group + groupSpace / 2 + k * step + step / 2;
            }
        }
    }
}
