/*
 * Gives typed access to a LinearLayout root and its bar chart child. inflate builds the bar_chart
 * layout and hands its root to bind, which looks up the chart and fails at once if it is missing.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBindings;

import com.github.mikephil.charting.charts.BarChart;

import com.landeren.www.R;

public final class BarChartBinding {
    public final BarChart chart;
    private final LinearLayout rootView;
    
    private BarChartBinding(LinearLayout rootView, BarChart chart) {
        this.rootView = rootView;
        this.chart = chart;
    }
    
    public static BarChartBinding bind(View view) {
        int id = R.id.barChartView;
        BarChart chart = ViewBindings.findChildViewById(view, id);
        if (chart == null) {
            String missingId = view.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        // The cast assumes the bound view is the LinearLayout root; any other root type throws
        // ClassCastException.
        return new BarChartBinding((LinearLayout) view, chart);
    }
    
    public static BarChartBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing the parent with attach false lets the inflater apply the parent's layout
        // parameters but leaves attaching to the optional addView below.
        View root = inflater.inflate(R.layout.bar_chart, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
    
    public LinearLayout getRoot() {
        return this.rootView;
    }
}
