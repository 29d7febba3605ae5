// Stand-in for the host platform: the bars of a bar chart; keeps its values and stack.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

public class BarSeries {
    private final String name;
    private final List<Number> data = new ArrayList<>();
    private String color;
    private Label label;
    private String stack;
    private String barWidth;

    public BarSeries(String name) {
        this.name = name;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setLabel(Label label) {
        this.label = label;
    }

    public void setStack(String stack) {
        this.stack = stack;
    }

    public String getStack() {
        return stack;
    }

    public void setBarWidth(String barWidth) {
        this.barWidth = barWidth;
    }

    public void addData(Number value) {
        data.add(value);
    }

    public List<Number> getData() {
        return data;
    }
}
