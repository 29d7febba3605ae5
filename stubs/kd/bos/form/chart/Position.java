// Stand-in for the host platform: where a chart label sits.
package kd.bos.form.chart;

public enum Position {
    inside, insideRight
}
