// Stand-in for MPAndroidChart's LineChart: keeps its line data and settings and draws a line through each set's
// entries in its color, with circles where the set draws them.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import java.util.List;

public class LineChart extends BarLineChartBase<LineData> {
    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    void drawData(Canvas canvas) {
        for (ILineDataSet s : getData().getDataSets()) {
            LineDataSet set = (LineDataSet) s;
            List<Entry> entries = set.getValues();
            Path path = new Path();
            for (int i = 0; i < entries.size(); i++) {
                if (i == 0) {
                    path.moveTo(px(entries.get(i).getX()), py(entries.get(i).getY()));
                } else {
                    path.lineTo(px(entries.get(i).getX()), py(entries.get(i).getY()));
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(set.getLineWidth()));
            paint.setColor(set.getColor());
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            // Each circle is drawn as a solid dot. MPAndroidChart by default also draws a white
            // hole in every circle, and this stub never does.
            for (int i = 0; set.isDrawCirclesEnabled() && i < entries.size(); i++) {
                paint.setColor(set.getCircleColor(i));
                canvas.drawCircle(px(entries.get(i).getX()), py(entries.get(i).getY()), dp(set.getCircleRadius()), paint);
            }
        }
    }
}
