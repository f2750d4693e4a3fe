package cn.seldenor.ezcx.client.apublic.common.transformer;

import android.content.Context;
import android.os.Handler;

import h.c_2;
import h.d_2;

/**
 * 请求在后台线程执行，结果回到主线程
 */
public class RequestProgressHandler implements d_2.a_2 {
    private final Handler handler;

    public RequestProgressHandler(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    @Override
    public <T> d_2<T> a(final d_2<T> source) {
        return new d_2<>(subscriber -> new Thread(() -> source.a(new c_2<T>() {
            @Override
            public void a(Throwable e) {
                handler.post(() -> subscriber.a(e));
            }

            @Override
            public void a(T t) {
                handler.post(() -> subscriber.a(t));
            }

            @Override
            public void a() {
                handler.post(subscriber::a);
            }
        })).start());
    }
}
