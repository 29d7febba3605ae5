/*
 * Points the face-detection and ID-card helpers at a local HTTP server by swapping the
 * kd.cloudapi.url system property for each test and restoring it afterwards. The server echoes the
 * path and JSON body of each request. From the helper's returned map, a test can then read which
 * endpoint was hit and which fields were sent.
 */
package kd.hr.hers.business.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class CloudRecognitionServiceHelpersTest {
    private HttpServer server;
    private String previousUrl;

    /** A cloud API on a free loopback port that answers with the path and the JSON it was sent. */
    @BeforeEach
    void startCloudApi() throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The body is inserted raw, so the reply parses only if the helper sent JSON; that
            // body then appears as the nested request map.
            byte[] reply = ("{\"path\":\"" + exchange.getRequestURI().getPath() + "\",\"request\":" + body + "}")
                    .getBytes(StandardCharsets.UTF_8);
            // The exact length is sent because the whole reply is already in memory.
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        previousUrl = System.getProperty("kd.cloudapi.url");
        System.setProperty("kd.cloudapi.url", "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort());
    }

    @AfterEach
    void stopCloudApi() {
        server.stop(0);
        if (previousUrl == null) {
            // System.setProperty throws NullPointerException for a null value, so an absent
            // property is cleared instead.
            System.clearProperty("kd.cloudapi.url");
        } else {
            System.setProperty("kd.cloudapi.url", previousUrl);
        }
    }

    @Test
    void faceAndIdCardRequestsReachTheirEndpoints() {
        Map<String, Object> face = FaceDetectServiceHelper.getFaceDetectByUrl("http://img/face.png");
        assertEquals("/face/detect", face.get("path"));
        assertEquals("http://img/face.png", ((Map<?, ?>) face.get("request")).get("image_url"));

        Map<String, Object> card = IDCardRecognizeServiceHelper.getIDCardRecognizeByUrl("http://img/card.png", "back");
        assertEquals("/idcard/recognize/url", card.get("path"));
        assertEquals("back", ((Map<?, ?>) card.get("request")).get("cardSide"));
        assertEquals("http://img/card.png", ((Map<?, ?>) card.get("request")).get("imageUrl"));
    }
}
