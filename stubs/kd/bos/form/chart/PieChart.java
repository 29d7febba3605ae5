// Stand-in for the host platform: a pie chart control; keeps its series.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class PieChart extends Control {
    private final List<PieSeries> series = new ArrayList<>();

    public PieChart(String key) {
        super(key);
    }

    /**
     * Legend and tooltip settings are dropped here; the platform's chart applies them.
     */
    public void setLegendAlign(XAlign xAlign, YAlign yAlign) {
    }

    public void setShowLegend(boolean showLegend) {
    }

    public void setShowTooltip(boolean showTooltip) {
    }

    public PieSeries createPieSeries(String name) {
        PieSeries pie = new PieSeries(name);
        series.add(pie);
        return pie;
    }

    public List<PieSeries> getSeries() {
        return series;
    }
}
