/*
 * Robolectric walkthrough that runs OrderDispatcher end to end against a MockWebServer for HTTP
 * and a loopback ServerSocket for the order socket. It prints what each server receives and the
 * screen the dispatcher starts, and asserts nothing. The order matters: redirect HttpUtils,
 * connect the socket, create the dispatcher, send the three broadcasts, then idle the main looper
 * so the receivers run.
 */
package cn.seldenor.ezcx.client.apublic.utils.socket;

import static cn.seldenor.ezcx.client.apublic.utils.socket.OrderDispatcherTest.P;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.seldenor.ezcx.client.apublic.model.entity.GetPriceBean;
import cn.seldenor.ezcx.client.apublic.utils.SocketClient;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OrderDispatcherExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MockWebServer api = new MockWebServer();
        api.enqueue(new MockResponse().setBody("{\"data\":{\"orders\":[{\"order_id\":8,\"offer_price\":\"25\"}]}}"));
        api.start(InetAddress.getLoopbackAddress(), 0);
        // Redirects HttpUtils calls from HOST to the mock server; system properties are JVM-wide,
        // so this stays in force afterwards.
        System.setProperty("api.host", "http://127.0.0.1:" + api.getPort());
        // Port 0 picks a free port; a backlog of 1 suffices for the one client connection.
        ServerSocket backend = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());

        SocketClient.getInstance().connect("127.0.0.1", backend.getLocalPort());
        // accept blocks until SocketClient's background thread connects, so the dispatcher is
        // created with the connection already up.
        BufferedReader fromApp = new BufferedReader(new InputStreamReader(backend.accept().getInputStream()));
        OrderDispatcher dispatcher = new OrderDispatcher(app);
        dispatcher.setLocation(34.25, 108.95);
        // Content is empty; the dispatcher is expected to fill lat and lon from setLocation before
        // sending, as OrderDispatcherTest checks.
        GetPriceBean bean = new Gson().fromJson("{\"method\":\"DriverLocation\",\"content\":{}}", GetPriceBean.class);
        app.sendBroadcast(new Intent(P + "socket_update").putExtra(P + "GetPriceBean", bean));
        app.sendBroadcast(new Intent(P + "foreground_state"));
        // serviceType 2 with a 60000 ms period; in OrderDispatcherTest this poll hits the express
        // nearby-order endpoint and opens the grab-order screen.
        app.sendBroadcast(new Intent(P + "auto_refresh_list").putExtra(P + "serviceType", 2).putExtra(P + "timer_period", 60000L));
        // Robolectric delivers broadcasts on the main looper only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("socket backend received: " + fromApp.readLine());
        System.out.println("api backend received: " + api.takeRequest().getPath());
        Intent screen;
        // The activity starts only after the asynchronous HTTP reply, so this loop waits with no
        // time limit.
        while ((screen = shadowOf(app).getNextStartedActivity()) == null) {
            Thread.sleep(50);
        }
        System.out.println("screen started: " + screen.toUri(0));
        dispatcher.destroy();
        backend.close();
        api.shutdown();
    }
}
