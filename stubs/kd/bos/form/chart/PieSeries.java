// Stand-in for the host platform: the series of a pie chart; keeps its slices.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

public class PieSeries {
    private final String name;
    private final List<ItemValue> data = new ArrayList<>();
    private String innerRadius;
    private String outerRadius;
    private Label label;

    public PieSeries(String name) {
        this.name = name;
    }

    public void setRadius(String innerRadius, String outerRadius) {
        this.innerRadius = innerRadius;
        this.outerRadius = outerRadius;
    }

    public void setLabel(Label label) {
        this.label = label;
    }

    public Label getLabel() {
        return label;
    }

    public void addData(ItemValue value) {
        data.add(value);
    }

    public List<ItemValue> getData() {
        return data;
    }
}
