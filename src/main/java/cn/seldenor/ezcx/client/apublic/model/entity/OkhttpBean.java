/*
 * Holds one received text line or frame; both socket clients post it on EventBus.
 */
package cn.seldenor.ezcx.client.apublic.model.entity;

public class OkhttpBean {
    private String text;

    public OkhttpBean(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
