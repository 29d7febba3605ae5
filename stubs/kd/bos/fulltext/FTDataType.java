// Stand-in for the host platform: the type of a full-text value.
package kd.bos.fulltext;

public enum FTDataType {
    LONG
}
