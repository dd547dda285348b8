// Stands in for RxHttp's rxhttp.RxHttpPlugins (RxHttp is not served): holds the OkHttpClient and the
// base address that rxhttp.wrapper.param.RxHttp requests use; util.RxHttpManager.init sets both.
package rxhttp;

import okhttp3.OkHttpClient;

public class RxHttpPlugins {
    private static OkHttpClient okClient;
    private static String baseUrl;

    public static void init(OkHttpClient client) {
        okClient = client;
    }

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static OkHttpClient getOkHttpClient() {
        return okClient;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }
}
