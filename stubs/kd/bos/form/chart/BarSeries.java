// Stand-in for the host platform: the bars of a bar chart; keeps its values and stack.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

public class BarSeries {
    private final List<Number> data = new ArrayList<>();
    private String stack;

    public BarSeries(String name) {
    }

    public void setColor(String color) {
    }

    public void setLabel(Label label) {
    }

    public void setStack(String stack) {
        this.stack = stack;
    }

    public String getStack() {
        return stack;
    }

    public void setBarWidth(String barWidth) {
    }

    public void addData(Number value) {
        data.add(value);
    }

    public List<Number> getData() {
        return data;
    }
}
