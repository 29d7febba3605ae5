// Stand-in for the host platform: the full address of a stored image.
package kd.hr.hbp.common.util;

import kd.bos.url.UrlService;

public class HRImageUrlUtil {
    /** An absolute URL stays as it is; a path is put after the installation address (see UrlService). */
    public static String getImageFullUrl(String path) {
        if (path == null || path.isEmpty() || path.matches("(?i)^https?://.*")) {
            return path;
        }
        return UrlService.getDomainContextUrl() + (path.startsWith("/") ? path : "/" + path);
    }
}
