// Stand-in for the host platform: an axis of a chart; keeps its range and categories.
package kd.bos.form.chart;

public class Axis {
    private final String name;
    private final AxisType type;
    private int min;
    private int max;
    private int interval;
    private String[] categorys;

    public Axis(String name, AxisType type) {
        this.name = name;
        this.type = type;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public int getMin() {
        return min;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getMax() {
        return max;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getInterval() {
        return interval;
    }

    public void setCategorys(String[] categorys) {
        this.categorys = categorys;
    }

    public String[] getCategorys() {
        return categorys;
    }
}
