// Stand-in for the host platform: the label shown on a chart series.
package kd.bos.form.chart;

public class Label {
    private Position position;
    private String formatter;
    private boolean show;

    public void setPosition(Position position) {
        this.position = position;
    }

    public Position getPosition() {
        return position;
    }

    public void setFormatter(String formatter) {
        this.formatter = formatter;
    }

    public String getFormatter() {
        return formatter;
    }

    public void setShow(boolean show) {
        this.show = show;
    }
}
