// Stand-in for the host platform: vertical alignment of a chart legend.
package kd.bos.form.chart;

public enum YAlign {
    bottom
}
