// Stand-in for the host platform: the label shown on a chart series.
package kd.bos.form.chart;

public class Label {
    public void setPosition(Position position) {
    }

    public void setFormatter(String formatter) {
    }

    public void setShow(boolean show) {
    }
}
