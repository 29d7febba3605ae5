// Stand-in for the host platform: a line of a point-line chart; keeps its points.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

public class LineSeries {
    private final String name;
    private final List<ItemValue> data = new ArrayList<>();
    private String color;
    private String lineColor;

    public LineSeries(String name) {
        this.name = name;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setLineColor(String lineColor) {
        this.lineColor = lineColor;
    }

    public void addData(String name, Number value, String color) {
        data.add(new ItemValue(name, value, color));
    }

    public List<ItemValue> getData() {
        return data;
    }
}
