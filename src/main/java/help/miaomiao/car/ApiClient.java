package help.miaomiao.car;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The one Retrofit ApiService of the app, on OkHttp with the Gson converter. The server is
 * http://203.0.113.10/ unless the system property "miaomiao.server" names another base URL.
 * Callbacks run on the main thread, as Retrofit does on a device.
 */
public class ApiClient {

    private static final String DEFAULT_BASE_URL = "http://203.0.113.10/";
    private static ApiService service;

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
