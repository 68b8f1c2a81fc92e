/*
 * Gson model of the car config reply: an integer status, a message, and a data object carrying the
 * log_enabled flag.
 */
package help.miaomiao.car;

import com.google.gson.annotations.SerializedName;

/**
 * 车机配置响应（/api/car/config 返回格式）
 */
public class CarConfigResponse {

    public static class ConfigData {
        @SerializedName("log_enabled")
        private boolean logEnabled;

        public boolean isLogEnabled() {
            return logEnabled;
        }
    }

    private int code;
    private String msg;
    private ConfigData data;

    /**
     * A reply without a code field leaves the int at 0, so it also counts as success.
     */
    public boolean isSuccess() {
        return code == 0;
    }

    public ConfigData getData() {
        return data;
    }
}
