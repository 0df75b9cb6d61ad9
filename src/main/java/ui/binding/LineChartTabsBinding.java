/*
 * Binds the line_chart_tabs layout: a LinearLayout root with a line chart and a TabLayout. inflate
 * creates the tree, optionally adds it to the parent and then calls bind, which resolves the chart
 * before the tabs and throws on the first one it cannot find.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBindings;

import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.tabs.TabLayout;

import com.landeren.www.R;

public final class LineChartTabsBinding {
    public final LineChart chart;
    public final TabLayout tabLayout;
    private final LinearLayout rootView;
    
    private LineChartTabsBinding(LinearLayout rootView, LineChart chart, TabLayout tabLayout) {
        this.rootView = rootView;
        this.chart = chart;
        this.tabLayout = tabLayout;
    }
    
    public static LineChartTabsBinding bind(View view) {
        // Because id is reassigned before each search, a layout missing the chart reports
        // lineChartView even if the tabs are also absent, while one missing only the tabs reports
        // lineChartTabs.
        int id;
        id = R.id.lineChartView;
        LineChart chart = ViewBindings.findChildViewById(view, id);
        if (chart != null) {
            id = R.id.lineChartTabs;
            TabLayout tabLayout = ViewBindings.findChildViewById(view, id);
            if (tabLayout != null) {
                return new LineChartTabsBinding((LinearLayout) view, chart, tabLayout);
            }
        }
        String missingId;
        missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    
    public static LineChartTabsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.line_chart_tabs, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
    
    public LinearLayout getRoot() {
        return this.rootView;
    }
}
