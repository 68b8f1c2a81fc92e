/*
 * Builds one shared Retrofit ApiService on first request and returns that instance afterwards, so
 * every server call in the app goes through it with Gson conversion and callbacks posted to the
 * main looper.
 */
package help.miaomiao.car;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 全局唯一的 Retrofit ApiService（OkHttp + Gson）。服务器默认 http://203.0.113.10/，
 * 系统属性 "miaomiao.server" 可指定其他地址。回调在主线程执行，与设备上的 Retrofit 一致。
 */
public class ApiClient {

    private static final String DEFAULT_BASE_URL = "http://203.0.113.10/";
    private static ApiService service;

    /**
     * synchronized makes the null check and the build atomic, so concurrent first callers get one
     * instance; the miaomiao.server property is read only at that first build, so changing it
     * later has no effect.
     */
    public static synchronized ApiService getService() {
        if (service == null) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            service = new Retrofit.Builder()
                    .baseUrl(System.getProperty("miaomiao.server", DEFAULT_BASE_URL))
                    .callbackExecutor(mainHandler::post)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ApiService.class);
        }
        return service;
    }
}
