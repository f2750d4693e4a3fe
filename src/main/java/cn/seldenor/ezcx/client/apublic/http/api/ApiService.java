/*
 * Singleton that fetches a stroke's passenger list. The blocking GET and the Gson parse run inside
 * fromCallable, so nothing touches the network until subscription, and the work runs on whatever
 * scheduler subscribes.
 */
package cn.seldenor.ezcx.client.apublic.http.api;

import cn.seldenor.ezcx.client.apublic.model.entity.PassengerListBean;
import cn.seldenor.ezcx.client.apublic.utils.HttpUtils;

import com.google.gson.Gson;

import java.util.Objects;

import rx.Observable;

public class ApiService {
    private static final String PASSENGER_LIST = "https://api.ridehail.example/api/stroke/passengerList";
    private static final ApiService service = new ApiService();
    private final Gson gson = new Gson();

    public static ApiService getService() {
        return service;
    }

    public Observable<PassengerListBean> getPassengerList(final int uid, final String token, final int strokeId) {
        // HttpUtils.get returns null on failure, and Gson maps null input to null, so
        // requireNonNull turns any failure into onError with the message "no passenger list".
        return Observable.fromCallable(() -> Objects.requireNonNull(gson.fromJson(
                HttpUtils.get(PASSENGER_LIST, "uid=" + uid + "&token=" + token + "&stroke_id=" + strokeId),
                PassengerListBean.class), "no passenger list"));
    }
}
