// Stand-in for the host platform: a point-line chart control; keeps its axes and lines.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class PointLineChart extends Control {
    private final List<LineSeries> series = new ArrayList<>();
    private Axis xAxis;
    private Axis yAxis;

    public PointLineChart(String key) {
        super(key);
    }

    public Axis createXAxis(String name, AxisType type) {
        xAxis = new Axis(name, type);
        return xAxis;
    }

    public Axis getXAxis() {
        return xAxis;
    }

    public Axis createYAxis(String name, AxisType type) {
        yAxis = new Axis(name, type);
        return yAxis;
    }

    public Axis getYAxis() {
        return yAxis;
    }

    /**
     * The tooltip setting is dropped in this stub; the platform's chart shows or hides tooltips by
     * it.
     */
    public void setShowTooltip(boolean showTooltip) {
    }

    public LineSeries createLineSeries(String name) {
        LineSeries line = new LineSeries(name);
        series.add(line);
        return line;
    }

    public List<LineSeries> getSeries() {
        return series;
    }
}
