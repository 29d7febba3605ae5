// Stand-in for the host platform: the address of this installation, from a setting.
package kd.bos.url;

public class UrlService {
    /** System property kd.domain.url, by default http://localhost:8080/ierp (no trailing "/"). */
    public static String getDomainContextUrl() {
        return System.getProperty("kd.domain.url", "http://localhost:8080/ierp").replaceAll("/+$", "");
    }
}
