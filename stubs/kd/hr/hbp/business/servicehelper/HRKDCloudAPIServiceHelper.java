// Stand-in for the host platform: posts to the cloud API service at a base URL read from a setting.
package kd.hr.hbp.business.servicehelper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDException;

public class HRKDCloudAPIServiceHelper {
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /** Posts the parameters as JSON to the base URL (system property kd.cloudapi.url) plus the path. */
    public static Map<String, Object> doPost(String path, Map<String, String> params) {
        String base = System.getProperty("kd.cloudapi.url", "http://localhost:8089");
        URI uri = URI.create(base.replaceAll("/+$", "") + (path.startsWith("/") ? path : "/" + path));
        HttpRequest request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/json; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(JSON.toJSONString(params), StandardCharsets.UTF_8)).build();
        try {
            HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() / 100 != 2) {
                throw new KDException("POST " + uri + " answered " + response.statusCode() + ": " + response.body());
            }
            return JSON.parseObject(response.body());
        } catch (IOException e) {
            throw new KDException("POST " + uri + " failed", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new KDException("POST " + uri + " interrupted", e);
        }
    }
}
