// Stand-in for the host platform: horizontal alignment of a chart legend.
package kd.bos.form.chart;

public enum XAlign {
    center
}
