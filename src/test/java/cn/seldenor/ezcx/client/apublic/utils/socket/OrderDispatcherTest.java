/*
 * Robolectric tests for OrderDispatcher, which is driven entirely by broadcasts whose action and
 * extra names start with P. Each test gets a MockWebServer for HTTP and WebSocket traffic, with
 * api.host pointing HttpUtils at it, stored uid 7 and token "tk", and a loopback ServerSocket
 * whose accepted peer acts as the order socket for SocketClient. Tests push lines through peer,
 * enqueue HTTP replies and send broadcasts, then wait with until, which idles the main looper so
 * receivers and posted results run. The client singletons outlive each test, so tearDown releases
 * everything.
 */
package cn.seldenor.ezcx.client.apublic.utils.socket;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.seldenor.ezcx.client.apublic.model.entity.GetPriceBean;
import cn.seldenor.ezcx.client.apublic.model.entity.OkhttpBean;
import cn.seldenor.ezcx.client.apublic.utils.SocketClient;
import cn.seldenor.ezcx.client.apublic.utils.SpUtils;
import cn.seldenor.ezcx.client.apublic.utils.WebSocketClient;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrderDispatcherTest {
    /**
     * Prefix of every action and extra name; OrderDispatcherExample imports it too.
     */
    static final String P = "cn.seldenor.sanqindriver";
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer api = new MockWebServer();
    /**
     * Copy-on-write because EventBus delivers on the posting thread, often a socket or OkHttp
     * thread, while the test thread reads.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private final List<String> webSocketFrames = new CopyOnWriteArrayList<>();
    /**
     * Written by the server-side WebSocket listener on OkHttp threads and polled by the test,
     * hence volatile.
     */
    private volatile boolean webSocketOpen;
    private ServerSocket backend;
    private Socket peer;
    private BufferedReader fromApp;
    private OrderDispatcher dispatcher;
    /**
     * A field because the until lambda assigns it, which a local variable would not allow.
     */
    private Intent started;

    @Before
    public void setUp() throws Exception {
        api.start(InetAddress.getLoopbackAddress(), 0);
        System.setProperty("api.host", "http://127.0.0.1:" + api.getPort());
        // commit writes synchronously, so the dispatcher's requests already carry uid=7 and
        // token=tk.
        app.getSharedPreferences(SpUtils.FILE_NAME, 0).edit().putInt("uid", 7).putString("token", "tk").commit();
        backend = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Created before connecting so that it sees the first state change; setup then waits for
        // the single socket_state_change broadcast, which proves the connection is up.
        dispatcher = new OrderDispatcher(app);
        connectSocket();
        until(() -> broadcasts("socket_state_change").size() == 1);
    }

    @After
    public void tearDown() throws Exception {
        // Some tests have already called destroy, so it must tolerate a second call; the
        // broadcaster and EventBus registrations survive between tests and are undone here.
        dispatcher.destroy();
        SocketStateBroadcaster.getInstance().unregister(app);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        backend.close();
        api.shutdown();
    }

    /**
     * Integer events are state values and OkhttpBean events are message texts; both go into one
     * list so the total can be counted.
     */
    @Subscribe
    public void onState(Integer state) {
        events.add(state);
    }

    @Subscribe
    public void onMessage(OkhttpBean bean) {
        events.add(bean.getText());
    }

    @Test
    public void stateChangesReachTheBroadcasterUntilUnregistered() throws Exception {
        // Broadcaster and EventBus are registered here, so state broadcasts from the dispatcher
        // are turned back into EventBus Integer events.
        SocketStateBroadcaster.getInstance().register(app);
        EventBus.getDefault().register(this);
        // Closing the peer ends SocketClient's read loop, which reports state 0 and flows through
        // dispatcher broadcast, broadcaster and EventBus.
        peer.close();
        until(() -> events.contains(0));
        assertEquals(0, SocketStateBroadcaster.getInstance().getState());
        connectWebSocket();
        until(() -> events.contains(1));
        assertEquals(1, SocketStateBroadcaster.getInstance().getStateTwo());

        // After unregistering, closing the WebSocket still produces the second
        // socket_state_change_two broadcast (1, then 0), but no third event arrives, so events
        // stays [0, 1].
        SocketStateBroadcaster.getInstance().unregister(app);
        WebSocketClient.getInstance().close();
        until(() -> broadcasts("socket_state_change_two").size() == 2);
        assertEquals(2, events.size());
    }

    @Test
    public void socketMessageIsRelayedToTheScreens() throws Exception {
        String text = order(0, 0, 0);
        // Each socket line is expected to be rebroadcast as socket_notify with the raw text in the
        // OkhttpBeanText extra.
        until(() -> broadcasts("socket_notify").size() == 1);
        Intent notify = broadcasts("socket_notify").get(0);
        assertEquals(text, notify.getStringExtra(P + "OkhttpBeanText"));

        // With the dispatcher gone, only the broadcaster is listening, which shows that it alone
        // turns socket_notify into an EventBus message with the same text.
        dispatcher.destroy();
        SocketStateBroadcaster.getInstance().register(app);
        EventBus.getDefault().register(this);
        app.sendBroadcast(notify);
        until(() -> events.contains(text));
    }

    @Test
    public void dispatchedOrderOpensPopOrder() throws Exception {
        reply("{\"status\":200,\"data\":{\"orders\":[{\"order_id\":5,\"stroke_status\":10}]}}");
        // A status 200 push for stroke 9 triggers the passenger-list fetch; order 5 is listed with
        // stroke_status 10, so PopOrderActivity opens with stroke 9, order 5, friendshake 1 and
        // serviceType 0.
        order(9, 5, 1);
        Intent intent = startedActivity();
        assertEquals("activity://app.PopOrderActivity", intent.getDataString());
        assertEquals(9, intent.getIntExtra("strokeId", 0));
        assertEquals(5, intent.getIntExtra("orderId", 0));
        assertEquals(0, intent.getIntExtra("serviceType", -1));
        assertEquals(1, intent.getIntExtra("is_friendshake", 0));
        // The path shows that uid and token come from the preferences stored in setUp.
        assertEquals("/api/stroke/passengerList?uid=7&token=tk&stroke_id=9", api.takeRequest().getPath());
    }

    @Test
    public void refusedFinishedOrOtherOrdersOpenNothing() throws Exception {
        // The three replies are used in order: the 401 becomes a toast, the second list has order
        // 5 at stroke_status 100 so nothing opens, and the third finds order 6 with stroke_status
        // absent (0), which opens.
        String orders = "{\"status\":200,\"data\":{\"orders\":[{\"order_id\":5,\"stroke_status\":100},{\"order_id\":6}]}}";
        reply("{\"status\":401,\"error_desc\":\"token expired\"}");
        reply(orders);
        reply(orders);
        order(9, 5, 0);
        until(() -> "token expired".equals(ShadowToast.getTextOfLatestToast()));
        order(9, 5, 0);
        // Waits until the second request has arrived before pushing order 6.
        until(() -> api.getRequestCount() == 2);
        order(9, 6, 0);
        assertEquals(6, startedActivity().getIntExtra("orderId", 0));
        // Started intents come back in order, so an earlier start for order 5 would have failed
        // the orderId 6 check; none may follow it either.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void forceOfflineIsSentToTheApp() throws Exception {
        // A push with status 16 should send an explicit FORCE_OFFLINE broadcast addressed to the
        // app's ForceOfflineReceiver class.
        push("{\"status\":16}");
        until(() -> broadcasts(".FORCE_OFFLINE").size() == 1);
        assertEquals(P + ".receiver.ForceOfflineReceiver", broadcasts(".FORCE_OFFLINE").get(0).getComponent().getClassName());
    }

    @Test
    public void priceReportCarriesTheLocationAndRepeats() throws Exception {
        dispatcher.setLocation(34.25, 108.95);
        // A 100 ms period means the report must arrive at least twice on the plain socket, each
        // time with content taken from setLocation.
        updatePrice("DriverLocation", 100);
        // Gson writes fields in declaration order, method before content, and prints the doubles
        // as 34.25 and 108.95.
        String expected = "{\"method\":\"DriverLocation\",\"content\":{\"lat\":34.25,\"lon\":108.95}}";
        assertEquals(expected, fromApp.readLine());
        assertEquals(expected, fromApp.readLine());
    }

    @Test
    public void driverSocketReportGoesOnTheWebSocketOnce() throws Exception {
        connectWebSocket();
        until(() -> webSocketOpen);
        dispatcher.setLocation(1.5, 2.5);
        // DriverSocket reports go over the WebSocket; period 0 means one frame only, and nothing
        // may appear on the plain socket within 3.5 s.
        updatePrice("DriverSocket", 0);
        until(() -> webSocketFrames.size() == 1);
        assertEquals("{\"method\":\"DriverSocket\",\"content\":{\"lat\":1.5,\"lon\":2.5}}", webSocketFrames.get(0));
        assertNoLineWithin(3500);
        assertEquals(1, webSocketFrames.size());
    }

    @Test
    public void stopEndsThePriceReports() throws Exception {
        updatePrice("DriverLocation", 100);
        fromApp.readLine();
        // After the first report, stop must cancel the timer, so no further line arrives in 3.5 s
        // despite the 100 ms period.
        send(new Intent(P + "stop"));
        assertNoLineWithin(3500);
    }

    @Test
    public void backgroundPollOpensGrabOrderForTheFirstOrder() throws Exception {
        reply("{\"data\":{\"orders\":[{\"order_id\":11,\"offer_price\":\"20\"},{\"order_id\":12}]}}");
        // Background mode with serviceType 2 polls the express endpoint and opens
        // PopGrabOrderActivity with only the first entry as dataBean.
        poll(2, false, 60000);
        Intent intent = startedActivity();
        assertEquals("activity://app.PopGrabOrderActivity", intent.getDataString());
        assertEquals(2, intent.getIntExtra("serviceType", 0));
        // is_appointment appears as 0 because ints always serialise, and order 12 is ignored.
        assertEquals("{\"order_id\":11,\"is_appointment\":0,\"offer_price\":\"20\"}", new Gson().toJson(intent.getSerializableExtra("dataBean")));
        // lat and lon are 0.0 because this test never calls setLocation.
        assertEquals("/api/express/nearbyorder?uid=7&token=tk&lat=0.0&lon=0.0&by_no=1&count=1", api.takeRequest().getPath());
    }

    @Test
    public void taxiPollMapsTheOrderIntoTheDataBean() throws Exception {
        reply("{\"data\":{\"orders\":[{\"order_id\":1}]}}");
        reply("{\"data\":{\"orders\":[{\"order_id\":3,\"is_appointment\":1,\"transaction_price\":\"18.5\","
                + "\"offer_distance\":\"2.1\",\"distance\":\"9\",\"thank_fee\":\"5\",\"appointment_time\":\"10:00\","
                + "\"origin\":{\"address\":\"A\"},\"destination\":{\"address\":\"B\"}}]}}");
        // serviceType 12 selects the taxi endpoint; two replies are queued and the started screen
        // is expected to carry order 3.
        poll(12, false, 100);
        // transaction_price is copied into offer_price, and the nested origin and destination
        // addresses become plain strings.
        assertEquals("{\"order_id\":3,\"is_appointment\":1,\"offer_price\":\"18.5\",\"offer_distance\":\"2.1\",\"distance\":\"9\","
                        + "\"thank_fee\":\"5\",\"appointment_time\":\"10:00\",\"origin\":\"A\",\"destination\":\"B\"}",
                new Gson().toJson(startedActivity().getSerializableExtra("dataBean")));
        // Only the first request's path is checked.
        assertTrue(api.takeRequest().getPath().startsWith("/api/taxi/nearbyOrder?"));
    }

    @Test
    public void foregroundEmptyOrErrorPollOpensNothing() throws Exception {
        reply("{\"status\":500}");
        api.enqueue(new MockResponse());
        api.enqueue(new MockResponse());
        // Foreground mode with serviceType 4 must not poll at all, so there are no requests within
        // 5.5 s.
        poll(4, true, 100);
        Thread.sleep(5500);
        assertEquals(0, api.getRequestCount());
        // A foreground_state broadcast without is_foreground is expected to leave foreground mode;
        // three polls then use up the 500 reply and the two empty bodies, and none of them opens a
        // screen.
        send(new Intent(P + "foreground_state"));
        until(() -> api.getRequestCount() == 3);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void destroyStopsTimerReceiverAndSockets() throws Exception {
        connectWebSocket();
        until(() -> webSocketOpen);
        updatePrice("DriverLocation", 100);
        fromApp.readLine();
        // destroy must close the plain socket, so readLine returns null; close the WebSocket; and
        // release EventBus and all receivers.
        dispatcher.destroy();
        assertNull(fromApp.readLine());
        until(() -> !webSocketOpen);
        assertFalse(EventBus.getDefault().isRegistered(dispatcher));
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        // Reconnecting gives SocketClient a new socket that a still-running timer would write to,
        // so silence for 3.5 s proves the timer stopped.
        connectSocket();
        assertNoLineWithin(3500);
    }

    private void connectSocket() throws Exception {
        SocketClient.getInstance().connect("127.0.0.1", backend.getLocalPort());
        // accept waits for SocketClient's connect thread; the 10 s read timeout makes a missing
        // line fail the test instead of hanging it.
        peer = backend.accept();
        peer.setSoTimeout(10000);
        fromApp = new BufferedReader(new InputStreamReader(peer.getInputStream(), UTF_8));
    }

    private void connectWebSocket() {
        // MockWebServer serves queued responses in order, so this upgrade goes to the next
        // request; HTTP replies enqueued later come after it.
        api.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                webSocketOpen = true;
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                webSocketFrames.add(text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Replies to the client's close so the handshake completes; the destroy test waits
                // for this flag to drop.
                webSocketOpen = false;
                webSocket.close(1000, null);
            }
        }));
        WebSocketClient.getInstance().connect(api.url("/ws").toString());
    }

    private String push(String line) throws Exception {
        // Lines end with "\n" because SocketClient reads them with readLine.
        peer.getOutputStream().write((line + "\n").getBytes(UTF_8));
        return line;
    }

    private void reply(String body) {
        api.enqueue(new MockResponse().setBody(body));
    }

    private String order(int strokeId, int orderId, int isFriendshake) throws Exception {
        // Builds a SendOrderBean-shaped push and returns the line so tests can compare the relayed
        // text.
        return push("{\"status\":200,\"data\":{\"stroke_id\":" + strokeId + ",\"order_id\":" + orderId + ",\"is_friendshake\":" + isFriendshake + "}}");
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Idling right after sending delivers the broadcast to registered receivers before the
        // helper returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void updatePrice(String method, long period) {
        // Content is empty so the dispatcher has to fill lat and lon; serviceType is fixed at 2.
        GetPriceBean bean = new Gson().fromJson("{\"method\":\"" + method + "\",\"content\":{}}", GetPriceBean.class);
        send(new Intent(P + "socket_update").putExtra(P + "serviceType", 2).putExtra(P + "timer_period", period)
                .putExtra(P + "GetPriceBean", bean));
    }

    private void poll(int serviceType, boolean foreground, long period) {
        // The foreground flag is set before the poll starts, so the first tick already sees the
        // mode.
        send(new Intent(P + "foreground_state").putExtra(P + "is_foreground", foreground));
        send(new Intent(P + "auto_refresh_list").putExtra(P + "serviceType", serviceType).putExtra(P + "timer_period", period));
    }

    private List<Intent> broadcasts(String action) {
        // Snapshots the recorded broadcasts before filtering, since background threads may still
        // be sending.
        return List.copyOf(shadowOf(app).getBroadcastIntents()).stream().filter(i -> (P + action).equals(i.getAction())).toList();
    }

    private Intent startedActivity() throws InterruptedException {
        // getNextStartedActivity consumes each intent, so successive calls return successive
        // starts.
        until(() -> (started = shadowOf(app).getNextStartedActivity()) != null);
        return started;
    }

    /**
     * Passes only if readLine times out; any line, or null from a closed socket, fails the test,
     * and the shorter timeout stays on the socket.
     */
    private void assertNoLineWithin(int millis) throws Exception {
        peer.setSoTimeout(millis);
        try {
            fail("unexpected frame " + fromApp.readLine());
        } catch (SocketTimeoutException expected) {
        }
    }

    /**
     * Polls up to 300 times at 50 ms, about 15 s, and idles the main looper each round so pending
     * broadcasts and callbacks run; the assertion fails the test on timeout.
     */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue(i < 300);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
