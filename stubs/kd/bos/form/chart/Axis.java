// Stand-in for the host platform: an axis of a chart; keeps its max and categories.
package kd.bos.form.chart;

public class Axis {
    private int max;
    private String[] categorys;

    public Axis(String name, AxisType type) {
    }

    public void setMin(int min) {
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getMax() {
        return max;
    }

    public void setInterval(int interval) {
    }

    public void setCategorys(String[] categorys) {
        this.categorys = categorys;
    }

    public String[] getCategorys() {
        return categorys;
    }
}
