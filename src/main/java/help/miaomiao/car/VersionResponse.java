/*
 * Gson-mapped body of the version check: data carries the versionCode compared in checkUpdate,
 * plus the name, URL, size and notes that UpdateManager shows, downloads and validates.
 */
package help.miaomiao.car;

import com.google.gson.annotations.SerializedName;

public class VersionResponse {
    @SerializedName("code")
    int code;
    @SerializedName("data")
    VersionData data;

    static class VersionData {
        @SerializedName("versionCode")
        int versionCode;
        @SerializedName("versionName")
        String versionName;
        @SerializedName("downloadUrl")
        String downloadUrl;
        @SerializedName("fileSize")
        long fileSize;
        @SerializedName("description")
        String description;
    }
}
