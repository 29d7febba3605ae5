// Stand-in for the host platform: the side a floating form opens on.
package kd.bos.form;

public enum FloatingDirection {
    BottomLeft
}
