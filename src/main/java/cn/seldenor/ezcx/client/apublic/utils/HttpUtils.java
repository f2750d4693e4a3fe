/*
 * Blocking GET helper on one shared OkHttpClient that turns every failure into null.
 */
package cn.seldenor.ezcx.client.apublic.utils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpUtils {
    private static final String HOST = "https://api.ridehail.example";
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * 同步GET，失败返回null；系统属性api.host替换服务器地址
     */
    public static String get(String url, String params) {
        try {
            String host = System.getProperty("api.host");
            if (host != null && url.startsWith(HOST)) {
                url = host + url.substring(HOST.length());
            }
            // Params go in raw after "?", so callers pass them already encoded; the response is
            // closed, and a non-2xx status also gives null.
            try (Response response = client.newCall(new Request.Builder().url(url + "?" + params).build()).execute()) {
                return response.isSuccessful() ? response.body().string() : null;
            }
        } catch (Exception e) {
            LogUtils.log("http get failed: " + e);
            return null;
        }
    }
}
