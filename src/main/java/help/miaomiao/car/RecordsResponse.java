package help.miaomiao.car;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 检测记录列表
 */
public class RecordsResponse {

    @SerializedName("code")
    public int code;

    @SerializedName("data")
    public List<CatRecord> data;

    public boolean isSuccess() {
        return code == 0;
    }
}
