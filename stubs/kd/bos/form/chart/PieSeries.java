// Stand-in for the host platform: the series of a pie chart; keeps its slices.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

public class PieSeries {
    private final List<ItemValue> data = new ArrayList<>();

    public PieSeries(String name) {
    }

    public void setRadius(String innerRadius, String outerRadius) {
    }

    public void setLabel(Label label) {
    }

    public void addData(ItemValue value) {
        data.add(value);
    }

    public List<ItemValue> getData() {
        return data;
    }
}
