/*
 * Singleton TCP client that carries newline-delimited UTF-8 text. connect opens a fresh socket on
 * its own thread, reports state 1 once connected and 0 when reading ends, and posts each received
 * line as an OkhttpBean on EventBus. send writes lines in call order through one single-thread
 * executor. The volatile socket field always names the latest connection, and setState drops
 * reports from sockets that have since been replaced, so a new connect silences the old one.
 */
package cn.seldenor.ezcx.client.apublic.utils;

import cn.seldenor.ezcx.client.apublic.model.entity.OkhttpBean;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

public class SocketClient {
    private static final SocketClient instance = new SocketClient();
    /**
     * A single thread keeps writes in call order, so concurrent sends never interleave their
     * bytes.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private SocketStateListener stateListener;
    private volatile Socket socket;

    public static SocketClient getInstance() {
        return instance;
    }

    public void setStateListener(SocketStateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void connect(final String host, final int port) {
        final Socket s = new Socket();
        // Published before the thread starts, so send and close act on this socket at once, even
        // while it is still connecting.
        socket = s;
        new Thread(() -> {
            // try-with-resources closes the socket however the loop ends, so the state 0 report
            // always follows the close.
            try (s) {
                s.connect(new InetSocketAddress(host, port));
                setState(s, 1);
                BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                // readLine blocks until a full line arrives; null means the peer closed the
                // stream, which ends the loop.
                for (String line; (line = reader.readLine()) != null; ) {
                    EventBus.getDefault().post(new OkhttpBean(line));
                }
            } catch (IOException e) {
                LogUtils.log("socket: " + e);
            }
            // Reached after a normal end or any IOException, including a failed connect that never
            // reported 1, so each socket reports 0 once unless a newer connect has replaced it.
            setState(s, 0);
        }).start();
    }

    public void send(final String text) {
        sender.execute(() -> {
            try {
                // The field is read when the task runs, so a queued send goes to whatever socket
                // is current at that moment; errors are only logged.
                socket.getOutputStream().write((text + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                LogUtils.log("socket send failed: " + e);
            }
        });
    }

    public void close() {
        try {
            if (socket != null) {
                // Closing makes the reader thread's readLine throw, which leads to that socket's
                // state 0 report.
                socket.close();
            }
        } catch (IOException e) {
            LogUtils.log("socket close: " + e);
        }
    }

    /**
     * synchronized serialises listener calls coming from different reader threads; the identity
     * check ignores sockets that are no longer current.
     */
    private synchronized void setState(Socket s, int state) {
        if (socket == s && stateListener != null) {
            stateListener.onStateChanged(state);
        }
    }

    public interface SocketStateListener {
        void onStateChanged(int state);
    }
}
