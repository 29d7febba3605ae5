// Stand-in for the host platform: how a full-text filter compares.
package kd.bos.fulltext;

public enum FTCompare {
    MATCH
}
