/*
 * Rx transformer that subscribes to the upstream on the IO scheduler and delivers every emission
 * through a scheduler that posts onto the context's main looper.
 */
package cn.seldenor.ezcx.client.apublic.common.transformer;

import android.content.Context;
import android.os.Handler;

import rx.Observable;
import rx.Scheduler;
import rx.schedulers.Schedulers;

/**
 * 请求在后台线程执行，结果回到主线程
 */
public class RequestProgressHandler<T> implements Observable.Transformer<T, T> {
    private final Scheduler mainThread;

    public RequestProgressHandler(Context context) {
        // Handler::post serves as an Executor, so each notification becomes one message on the
        // main thread.
        mainThread = Schedulers.from(new Handler(context.getMainLooper())::post);
    }

    @Override
    public Observable<T> call(Observable<T> source) {
        return source.subscribeOn(Schedulers.io()).observeOn(mainThread);
    }
}
