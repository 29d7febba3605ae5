// Stand-in for the host platform: a pie chart control; keeps its series and legend.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class PieChart extends Control {
    private final List<PieSeries> series = new ArrayList<>();
    private XAlign legendXAlign;
    private YAlign legendYAlign;
    private boolean showLegend;
    private boolean showTooltip;

    public PieChart(String key) {
        super(key);
    }

    public void setLegendAlign(XAlign xAlign, YAlign yAlign) {
        this.legendXAlign = xAlign;
        this.legendYAlign = yAlign;
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
    }

    public void setShowTooltip(boolean showTooltip) {
        this.showTooltip = showTooltip;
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
