/*
 * Process-wide singleton that listens for the broadcasts OrderDispatcher sends and turns them back
 * into EventBus events, remembering the last state of each socket channel. Notify broadcasts
 * become OkhttpBean events that carry the raw message text. State changes are stored and then
 * posted as integers.
 */
package cn.seldenor.ezcx.client.apublic.utils.socket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import cn.seldenor.ezcx.client.apublic.model.entity.OkhttpBean;

import org.greenrobot.eventbus.EventBus;

public class SocketStateBroadcaster {

    private static SocketStateBroadcaster instance;
    private SocketStateReceiver receiver;
    /**
     * Last reported states of the WebSocket channel (stateTwo) and the socket channel (state),
     * both 0 until a broadcast arrives.
     */
    private int stateTwo;
    private int state;

    private SocketStateBroadcaster() {
    }

    public static SocketStateBroadcaster getInstance() {
        if (instance == null) {
            synchronized (SocketStateBroadcaster.class) {
                if (instance == null) {
                    instance = new SocketStateBroadcaster();
                }
            }
        }
        return instance;
    }

    /**
     * Only the first call registers; later calls do nothing, even with another context, so
     * unregister needs the context used here.
     */
    public void register(Context context) {
        if (receiver == null) {
            receiver = new SocketStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.seldenor.sanqindriversocket_notify");
            filter.addAction("cn.seldenor.sanqindriversocket_state_change");
            filter.addAction("cn.seldenor.sanqindriversocket_state_change_two");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
        }
    }

    public void unregister(Context context) {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public int getStateTwo() {
        return stateTwo;
    }

    public int getState() {
        return state;
    }

    public class SocketStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cn.seldenor.sanqindriversocket_notify".equals(action)) {
                String text = intent.getStringExtra("cn.seldenor.sanqindriverOkhttpBeanText");
                OkhttpBean okhttpBean = new OkhttpBean(text);
                EventBus.getDefault().post(okhttpBean);
            } else if ("cn.seldenor.sanqindriversocket_state_change".equals(action)) {
                state = intent.getIntExtra("cn.seldenor.sanqindriversocket_change", 0);
                // Posted as a boxed Integer, the same event type used for stateTwo, so an Integer
                // subscriber receives both kinds.
                EventBus.getDefault().post(state);
            } else if ("cn.seldenor.sanqindriversocket_state_change_two".equals(action)) {
                stateTwo = intent.getIntExtra("cn.seldenor.sanqindriversocket_change", 0);
                EventBus.getDefault().post(stateTwo);
            }
        }
    }
}
