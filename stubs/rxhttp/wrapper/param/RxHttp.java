// Stands in for RxHttp's rxhttp.wrapper.param.RxHttp (RxHttp is not served): a form POST through
// OkHttp to RxHttpPlugins' base address + path, the JSON reply read by Gson into the asked class,
// run on the io scheduler. A non-2xx reply or a failed call ends in onError.
package rxhttp.wrapper.param;

import com.google.gson.Gson;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import rxhttp.RxHttpPlugins;

import java.io.IOException;

public class RxHttp {
    private final String url;
    private final FormBody.Builder form = new FormBody.Builder();

    private RxHttp(String url) {
        this.url = url;
    }

    public static RxHttp postForm(String path) {
        return new RxHttp(RxHttpPlugins.getBaseUrl() + path);
    }

    public RxHttp add(String key, Object value) {
        form.add(key, value == null ? "" : value.toString());
        return this;
    }

    public <T> Observable<T> asClass(Class<T> type) {
        Request request = new Request.Builder().url(url).post(form.build()).build();
        return Observable.fromCallable(() -> {
            try (Response response = RxHttpPlugins.getOkHttpClient().newCall(request).execute()) {
                if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " from " + url);
                return new Gson().fromJson(response.body().string(), type);
            }
        }).subscribeOn(Schedulers.io());
    }
}
