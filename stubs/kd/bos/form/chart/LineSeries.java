// Stand-in for the host platform: a line of a point-line chart; keeps its points.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

public class LineSeries {
    private final List<ItemValue> data = new ArrayList<>();

    public LineSeries(String name) {
    }

    public void setColor(String color) {
    }

    public void setLineColor(String lineColor) {
    }

    public void addData(String name, Number value, String color) {
        data.add(new ItemValue(name, value, color));
    }

    public List<ItemValue> getData() {
        return data;
    }
}
