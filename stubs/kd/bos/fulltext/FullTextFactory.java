// Stand-in for the host platform: gives the full-text search of a region.
package kd.bos.fulltext;

public class FullTextFactory {
    public static FullTextQuery getFullTextQuery(String region) {
        return new FullTextQuery();
    }
}
