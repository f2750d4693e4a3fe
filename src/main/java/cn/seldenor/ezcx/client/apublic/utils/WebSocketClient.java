/*
 * Singleton OkHttp WebSocket client built like SocketClient. Text frames are posted as OkhttpBean
 * on EventBus, and the listener hears 1 on open and 0 on closing, failure or close. The volatile
 * field holds the current socket, and setState compares against it so callbacks from a replaced or
 * closed socket stay silent.
 */
package cn.seldenor.ezcx.client.apublic.utils;

import cn.seldenor.ezcx.client.apublic.model.entity.OkhttpBean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.greenrobot.eventbus.EventBus;

public class WebSocketClient {
    private static final WebSocketClient instance = new WebSocketClient();
    private final OkHttpClient client = new OkHttpClient();
    private WebSocketStateListener stateListener;
    private volatile WebSocket webSocket;

    public static WebSocketClient getInstance() {
        return instance;
    }

    public void setStateListener(WebSocketStateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void connect(String url) {
        // OkHttp connects asynchronously and calls these callbacks on its own threads; the field
        // is assigned at once, before onOpen fires.
        webSocket = client.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                setState(webSocket, 1);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                EventBus.getDefault().post(new OkhttpBean(text));
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answers the peer's close with the same code to finish the close handshake.
                webSocket.close(code, null);
                setState(webSocket, 0);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                LogUtils.log("websocket: " + t);
                setState(webSocket, 0);
            }
        });
    }

    public void send(String text) {
        if (webSocket != null) {
            webSocket.send(text);
        }
    }

    public void close() {
        if (webSocket != null) {
            webSocket.close(1000, null);
            // State 0 is reported before the field is cleared, because setState only reports for
            // the current socket; once the field is null, this socket's later onClosing or
            // onFailure is ignored, so listeners hear 0 only once.
            setState(webSocket, 0);
            webSocket = null;
        }
    }

    private synchronized void setState(WebSocket webSocket, int state) {
        // For example, after connect is called twice, callbacks from the first socket no longer
        // match the field and are dropped.
        if (this.webSocket == webSocket && stateListener != null) {
            stateListener.onStateChanged(state);
        }
    }

    public interface WebSocketStateListener {
        void onStateChanged(int state);
    }
}
