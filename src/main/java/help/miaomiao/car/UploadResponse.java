/*
 * Gson model of an upload reply in which only code 0 counts as success.
 */
package help.miaomiao.car;

import com.google.gson.annotations.SerializedName;

/**
 * 上传/心跳响应（code 0 表示成功）
 */
public class UploadResponse {

    @SerializedName("code")
    int code;

    public boolean isSuccess() {
        return code == 0;
    }
}
