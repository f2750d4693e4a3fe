/*
 * Connects the driver's socket messages, in-app broadcasts and one repeating timer to decide when
 * to open an order screen. Socket messages arrive as OkhttpBean events. A status-200 dispatch is
 * rebroadcast and then checked through checkOrder before PopOrderActivity opens, and status 16
 * sends a forced-offline broadcast. Broadcasts handled by SocketReceiver set serviceType and
 * period, and then start either repeated price messages over one of the two socket clients or
 * background polling of the nearby-order endpoint. Only one repeating task exists at a time, held
 * in pollTask on a lazily created Timer, so starting price sending cancels order polling and the
 * reverse; destroy releases the receiver, the EventBus registration, the timer and both sockets.
 */
package cn.seldenor.ezcx.client.apublic.utils.socket;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;

import cn.seldenor.ezcx.client.apublic.common.transformer.RequestProgressHandler;
import cn.seldenor.ezcx.client.apublic.http.api.ApiService;
import cn.seldenor.ezcx.client.apublic.model.entity.GetPriceBean;
import cn.seldenor.ezcx.client.apublic.model.entity.OkhttpBean;
import cn.seldenor.ezcx.client.apublic.model.entity.OrderListBean;
import cn.seldenor.ezcx.client.apublic.model.entity.OrderListTwoBean;
import cn.seldenor.ezcx.client.apublic.model.entity.OrdersBean;
import cn.seldenor.ezcx.client.apublic.model.entity.PassengerListBean;
import cn.seldenor.ezcx.client.apublic.model.entity.SendOrderBean;
import cn.seldenor.ezcx.client.apublic.utils.HttpUtils;
import cn.seldenor.ezcx.client.apublic.utils.LogUtils;
import cn.seldenor.ezcx.client.apublic.utils.SocketClient;
import cn.seldenor.ezcx.client.apublic.utils.SpUtils;
import cn.seldenor.ezcx.client.apublic.utils.ToastUtils;
import cn.seldenor.ezcx.client.apublic.utils.WebSocketClient;
import cn.seldenor.ezcx.thirdlibrary.router.Router;

import com.google.gson.Gson;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Subscriber;
import rx.subscriptions.CompositeSubscription;

/**
 * 订单派遣器
 */
public class OrderDispatcher {
    /**
     * Login credentials for the poll query, loaded from SpUtils on first use and reloaded only
     * while uid is 0 or the token is empty.
     */
    private String token;
    private int uid;

    /**
     * Reused across poll runs and cleared before each query is built.
     */
    private StringBuilder queryBuilder;

    /**
     * Repeat interval in milliseconds from the last update or refresh broadcast; 0 means stop the
     * timer instead of scheduling anything.
     */
    private long period;
    /**
     * The single task currently scheduled, either a PriceSendTask or an OrderPollTask; scheduling
     * a new one cancels this one first.
     */
    private TimerTask pollTask;
    private Timer timer;

    /**
     * Last location from setLocation, copied into price messages and poll queries.
     */
    private double lat;
    private double lon;
    /**
     * Selects the URL in urls and how poll responses are parsed; set by the last update or refresh
     * broadcast and 0 until then.
     */
    private int serviceType;

    /**
     * Written by the receiver on the main thread and read on the Timer thread, hence volatile;
     * while true, OrderPollTask returns without polling.
     */
    private volatile boolean foreground = true;

    private Context context;
    /**
     * Maps serviceType to its nearby-order endpoint; a type not listed yields a null URL.
     */
    private SparseArray<String> urls;
    private SocketReceiver socketReceiver;
    private Gson gson = new Gson();
    /**
     * Last bean given to sendPrice; PriceSendTask resends it unchanged on every tick.
     */
    private GetPriceBean priceBean = new GetPriceBean();

    /**
     * Registers for broadcasts and EventBus immediately, so every instance needs a matching
     * destroy call. The state listeners turn each socket's state changes into broadcasts limited
     * to this package, and SocketStateBroadcaster listens for those actions.
     */
    public OrderDispatcher(Context context) {
        this.context = context;
        registerSocketReceiver();
        EventBus.getDefault().register(this);
        SocketClient.getInstance().setStateListener(new SocketClient.SocketStateListener() {
            @Override
            public void onStateChanged(int state) {
                Intent intent = new Intent("cn.seldenor.sanqindriversocket_state_change");
                intent.putExtra("cn.seldenor.sanqindriversocket_change", state);
                intent.setPackage(OrderDispatcher.this.context.getPackageName());
                OrderDispatcher.this.context.sendBroadcast(intent);
            }
        });
        WebSocketClient.getInstance().setStateListener(new WebSocketClient.WebSocketStateListener() {
            @Override
            public void onStateChanged(int state) {
                Intent intent = new Intent("cn.seldenor.sanqindriversocket_state_change_two");
                intent.putExtra("cn.seldenor.sanqindriversocket_change", state);
                intent.setPackage(OrderDispatcher.this.context.getPackageName());
                OrderDispatcher.this.context.sendBroadcast(intent);
            }
        });

        if (urls == null) {
            urls = new SparseArray<>();
        }
        // Keys are the service type codes carried in the update and refresh broadcasts.
        urls.put(2, "https://api.ridehail.example/api/express/nearbyorder");
        urls.put(3, "https://api.ridehail.example/api/tailoredTaxi/nearbyOrder");
        urls.put(4, "https://api.ridehail.example/api/designatedDriver/nearbyOrder");
        urls.put(12, "https://api.ridehail.example/api/taxi/nearbyOrder");
    }

    /**
     * Runs on the main thread for every OkhttpBean posted on EventBus; the text is parsed as
     * SendOrderBean JSON, a null bean is ignored, and a Gson parse exception is not caught here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(OkhttpBean okhttpBean) {
        String text = okhttpBean.getText();
        SendOrderBean sendOrderBean = getGson().fromJson(text, SendOrderBean.class);
        if (sendOrderBean != null) {
            int status = sendOrderBean.getStatus();
            switch (status) {
                case 200://正常
                    // The raw text is rebroadcast within this package, and only a non-zero
                    // stroke_id counts as a dispatch that must be verified before anything is
                    // shown.
                    if (sendOrderBean.getData() != null) {
                        Intent intent = new Intent("cn.seldenor.sanqindriversocket_notify");
                        intent.putExtra("cn.seldenor.sanqindriverOkhttpBeanText", okhttpBean.getText());
                        intent.setPackage(context.getPackageName());
                        context.sendBroadcast(intent);

                        int stroke_id = sendOrderBean.getData().getStroke_id();
                        int order_id = sendOrderBean.getData().getOrder_id();
                        int is_friendshake = sendOrderBean.getData().getIs_friendshake();
                        if (stroke_id != 0) {
                            LogUtils.log("系统派单啦");
                            LogUtils.log("APP后台运行");
                            checkOrder(stroke_id, order_id, is_friendshake);//验证当前派单的合法性
                        }
                    }
                    break;
                case 16://强制离线
                    // Addressed by explicit component, so only that receiver gets it.
                    Intent intent = new Intent("cn.seldenor.sanqindriver.FORCE_OFFLINE");//发送强制离线广播
                    intent.setComponent(new ComponentName("cn.seldenor.sanqindriver", "cn.seldenor.sanqindriver.receiver.ForceOfflineReceiver"));
                    context.sendBroadcast(intent);
                    break;
                default:
                    break;
            }
        }
    }

    private Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }

    /**
     * Registered once per instance; on Android 13 and later it is marked not exported, so
     * broadcasts from other apps are not delivered to it.
     */
    private void registerSocketReceiver() {
        if (socketReceiver == null) {
            socketReceiver = new SocketReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.seldenor.sanqindriversocket_update");
            filter.addAction("cn.seldenor.sanqindriverauto_refresh_list");
            filter.addAction("cn.seldenor.sanqindriverstop");
            filter.addAction("cn.seldenor.sanqindriverforeground_state");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(socketReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(socketReceiver, filter);
            }
        }
    }

    /**
     * The Timer is set to null after cancel because a cancelled Timer rejects new schedules, and
     * scheduleTimer then creates a fresh one.
     */
    private void stopTimer() {
        cancelPollTask();
        if (timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }
    }

    /**
     * A TimerTask can be scheduled only once, so callers always pass a new instance. With delay
     * 5000 and period 5000, the first run comes 5 s after the call and then every 5 s; with period
     * 0 everything stops.
     */
    private void schedulePoll(TimerTask task, long delay) {
        if (period != 0) {
            cancelPollTask();
            pollTask = task;
            scheduleTimer(delay, period);
        } else {
            stopTimer();
        }
    }

    /**
     * Writes the current lat/lon into the content, sends the bean once, then repeats it through
     * PriceSendTask starting 3 s later at period intervals. A method of "DriverSocket" selects
     * WebSocketClient and any other value selects SocketClient. A null bean changes nothing, and
     * any task already scheduled keeps running.
     */
    private void sendPrice(GetPriceBean bean) {
        if (bean != null) {
            priceBean = bean;
            if (priceBean.getContent() != null) {
                GetPriceBean.ContentBean content = priceBean.getContent();
                content.setLat(lat);
                content.setLon(lon);
                priceBean.setContent(content);
            }
            if ("DriverSocket".equals(priceBean.getMethod())) {
                WebSocketClient.getInstance().send(getGson().toJson(priceBean));
            } else {
                SocketClient.getInstance().send(getGson().toJson(priceBean));
            }
            schedulePoll(new PriceSendTask(), 3000);

        }
    }

    private void cancelPollTask() {
        if (pollTask != null) {
            pollTask.cancel();
            pollTask = null;
        }
    }

    /**
     * Timer runs its tasks one after another on its own background thread, not on the main thread.
     */
    private void scheduleTimer(long delay, long period) {
        if (timer == null) {
            timer = new Timer();
        }
        timer.schedule(pollTask, delay, period);
    }

    /**
     * Read by the next sendPrice or poll run; price messages already scheduled keep the
     * coordinates written at sendPrice time.
     */
    public void setLocation(double latitude, double longitude) {
        lat = latitude;
        lon = longitude;
    }

    /**
     * Undoes everything the constructor set up and closes both shared socket clients. The instance
     * cannot be restarted afterwards, because the receiver is registered only in the constructor.
     */
    public void destroy() {
        LogUtils.log("destroy");
        stopTimer();
        EventBus.getDefault().unregister(this);
        if (socketReceiver != null) {
            context.unregisterReceiver(socketReceiver);
            socketReceiver = null;
        }
        SocketClient.getInstance().close();
        WebSocketClient.getInstance().close();
    }

    /**
     * 验证派单的合法性
     *
     * @param strokeId       行程id
     * @param orderId        订单id
     * @param is_friendshake 摇一摇标记
     */
    public void checkOrder(final int strokeId, final int orderId, final int is_friendshake) {
        // Requests the stroke's passenger list with uid and token from SpUtils; the popup opens
        // only if the dispatched order is in that list with stroke_status below 100. For example,
        // orderId 88 listed with status 20 opens it, while status 100 or an absent order shows
        // nothing.
        new CompositeSubscription().add(ApiService.getService()
                .getPassengerList(
                        (int) SpUtils.get(context, "uid", 0)
                        , (String) SpUtils.get(context, "token", "")
                        , strokeId)
                .compose(new RequestProgressHandler(context))
                .subscribe(new Subscriber<PassengerListBean>() {
                    @Override
                    public void onError(Throwable e) {
                        // Failures are only printed; no popup and no toast.
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(PassengerListBean passengerListBean) {
                        if (passengerListBean.getStatus() == 200) {
                            List<OrdersBean> orders = passengerListBean.getData().getOrders();
                            if (orders != null) {
                                for (OrdersBean ordersBean : orders) {
                                    int order_id = ordersBean.getOrder_id();
                                    int stroke_status = ordersBean.getStroke_status();
                                    if (order_id == orderId && stroke_status < 100) {
                                        // NEW_TASK lets the start work when the context is not an
                                        // Activity. Each matching entry starts its own activity.
                                        Intent intent = (Intent) Router.open(context, "activity://app.PopOrderActivity");
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.putExtra("strokeId", strokeId);
                                        intent.putExtra("orderId", orderId);
                                        intent.putExtra("serviceType", serviceType);
                                        intent.putExtra("is_friendshake", is_friendshake);
                                        context.startActivity(intent);
                                    }
                                }
                            }
                        } else {
                            // A non-200 reply shows the server's error text instead.
                            ToastUtils.show(context, passengerListBean.getError_desc());
                        }
                    }

                    @Override
                    public void onCompleted() {
                    }
                }));
    }

    /**
     * Runs on the Timer thread every period ms while order polling is active. It asks for at most
     * one nearby order and opens the grab screen only while the app is in the background.
     */
    private class OrderPollTask extends TimerTask {
        @Override
        public void run() {
            if (foreground) {
                return;
            }
            if (queryBuilder == null) {
                queryBuilder = new StringBuilder();
            }
            if (uid == 0) {
                uid = (int) SpUtils.get(context.getApplicationContext(), "uid", 0);
            }
            if (TextUtils.isEmpty(token)) {
                token = (String) SpUtils.get(context.getApplicationContext(), "token", "");
            }
            // Example query: uid=7&token=t&lat=34.2&lon=108.9&by_no=1&count=1.
            queryBuilder.delete(0, queryBuilder.length());
            queryBuilder.append("uid=")
                    .append(uid)
                    .append("&token=")
                    .append(token)
                    .append("&lat=")
                    .append(lat)
                    .append("&lon=")
                    .append(lon)
                    .append("&by_no=").append(1)
                    .append("&count=").append(1);//订单数量
            // A serviceType with no entry in urls passes a null URL here.
            String response = HttpUtils.get(urls.get(serviceType), queryBuilder.toString());
            if (TextUtils.isEmpty(response)) {
                return;
            }
            // Checked again because the app may have come to the foreground while the request was
            // running.
            if (foreground) {
                return;
            }
            try {
                // Types 2 and 4 pass the first order as it is. Types 3 and 12 use a different
                // response shape and are copied into the same OrdersBean type, so
                // PopGrabOrderActivity always gets one kind of extra: transaction_price becomes
                // offer_price, and origin and destination are reduced to their addresses.
                if (serviceType == 2 || serviceType == 4) {
                    OrderListBean orderListBean = getGson().fromJson(response, OrderListBean.class);
                    List<OrderListBean.DataBean.OrdersBean> orders = orderListBean.getData().getOrders();
                    if (orders.size() > 0) {
                        LogUtils.log("抢单：APP后台运行");
                        Intent intent = (Intent) Router.open(context, "activity://app.PopGrabOrderActivity");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("serviceType", serviceType);
                        intent.putExtra("dataBean", orders.get(0));
                        context.startActivity(intent);
                    }
                } else if (serviceType == 3 || serviceType == 12) {
                    OrderListTwoBean orderListTwoBean = getGson().fromJson(response, OrderListTwoBean.class);
                    List<OrderListTwoBean.DataBean.OrdersBean> orders = orderListTwoBean.getData().getOrders();
                    if (orders.size() > 0) {
                        LogUtils.log("抢单：APP后台运行");
                        OrderListBean.DataBean.OrdersBean dataBean = new OrderListBean.DataBean.OrdersBean();
                        dataBean.setOrder_id(orders.get(0).getOrder_id());
                        dataBean.setIs_appointment(orders.get(0).getIs_appointment());
                        dataBean.setOffer_price(orders.get(0).getTransaction_price());
                        dataBean.setOffer_distance(orders.get(0).getOffer_distance());
                        dataBean.setDistance(orders.get(0).getDistance());
                        dataBean.setThank_fee(orders.get(0).getThank_fee());
                        dataBean.setAppointment_time(orders.get(0).getAppointment_time());
                        dataBean.setOrigin(orders.get(0).getOrigin().getAddress());
                        dataBean.setDestination(orders.get(0).getDestination().getAddress());
                        Intent intent = (Intent) Router.open(context, "activity://app.PopGrabOrderActivity");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("serviceType", serviceType);
                        intent.putExtra("dataBean", dataBean);
                        context.startActivity(intent);
                    }
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resends the stored priceBean on each tick over the channel its method selects.
     */
    private class PriceSendTask extends TimerTask {
        @Override
        public void run() {
            if ("DriverSocket".equals(priceBean.getMethod())) {
                WebSocketClient.getInstance().send(getGson().toJson(priceBean));
            } else {
                SocketClient.getInstance().send(getGson().toJson(priceBean));
            }
        }
    }

    /**
     * Runs on the main thread and is the only place that changes serviceType and period, so each
     * update or refresh broadcast replaces whichever repeating task was running.
     */
    private class SocketReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cn.seldenor.sanqindriversocket_update".equals(action)) {
                serviceType = intent.getIntExtra("cn.seldenor.sanqindriverserviceType", 0);
                // A missing period extra reads as 0, which makes sendPrice stop the timer after
                // its single send.
                period = intent.getLongExtra("cn.seldenor.sanqindrivertimer_period", 0);
                GetPriceBean priceBean = (GetPriceBean) intent.getSerializableExtra("cn.seldenor.sanqindriverGetPriceBean");
                sendPrice(priceBean);
            } else if ("cn.seldenor.sanqindriverauto_refresh_list".equals(action)) {
                serviceType = intent.getIntExtra("cn.seldenor.sanqindriverserviceType", 0);
                period = intent.getLongExtra("cn.seldenor.sanqindrivertimer_period", 0);
                // Order polling starts 5 s after the broadcast.
                schedulePoll(new OrderPollTask(), 5000);
            } else if ("cn.seldenor.sanqindriverstop".equals(action)) {
                stopTimer();
            } else if ("cn.seldenor.sanqindriverforeground_state".equals(action)) {
                // A missing extra counts as background, which lets polling run.
                foreground = intent.getBooleanExtra("cn.seldenor.sanqindriveris_foreground", false);
            }
        }
    }

}
