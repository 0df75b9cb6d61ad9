/*
 * Binds the bar_chart_card layout: a LinearLayout root with one bar chart under the id
 * cardBarChartView. inflate creates the view tree detached, attaches it on request, then always
 * passes the root to bind, so both entry points share the same missing-view check.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBindings;

import com.github.mikephil.charting.charts.BarChart;

import com.landeren.www.R;

public final class BarChartCardBinding {
    public final BarChart chart;
    private final LinearLayout rootView;
    
    private BarChartCardBinding(LinearLayout rootView, BarChart chart) {
        this.rootView = rootView;
        this.chart = chart;
    }
    
    public static BarChartCardBinding bind(View view) {
        int id = R.id.cardBarChartView;
        BarChart chart = ViewBindings.findChildViewById(view, id);
        // A missing chart is reported by its resource name through a NullPointerException rather
        // than left null for callers.
        if (chart == null) {
            String missingId = view.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        return new BarChartCardBinding((LinearLayout) view, chart);
    }
    
    public static BarChartCardBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.bar_chart_card, parent, false);
        // parent must be non-null when attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
    
    public LinearLayout getRoot() {
        return this.rootView;
    }
}
