// Stand-in for the host platform: a QR code control; keeps the text it encodes.
package kd.bos.form.control;

public class QRCode extends Control {
    private String url;

    public QRCode(String key) {
        super(key);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
