// Stand-in for the host platform: one data point of a chart series.
package kd.bos.form.chart;

public class ItemValue {
    private final Number value;

    public ItemValue(String name, Number value, String color) {
        this.value = value;
    }

    public Number getValue() {
        return value;
    }
}
