/*
 * Serializable message of a method name plus lat/lon content; the tests build one with empty
 * content, send it as an intent extra, and expect it back as JSON with coordinates filled in.
 */
package cn.seldenor.ezcx.client.apublic.model.entity;

import java.io.Serializable;

public class GetPriceBean implements Serializable {
    private String method;
    private ContentBean content;

    public String getMethod() {
        return method;
    }

    public ContentBean getContent() {
        return content;
    }

    public void setContent(ContentBean content) {
        this.content = content;
    }

    public static class ContentBean implements Serializable {
        private double lat;
        private double lon;

        public void setLat(double lat) {
            this.lat = lat;
        }

        public void setLon(double lon) {
            this.lon = lon;
        }
    }
}
