/*
 * Declares the Retrofit endpoints the car client calls: a multipart upload of one detection record
 * with its image, a nearby-records query, a JSON heartbeat, a multipart log upload, and GETs for
 * remote config and version. Each method returns an unexecuted Call, so the caller picks execute()
 * or enqueue(). Paths resolve against the base URL of the Retrofit instance that creates this
 * interface.
 */
package help.miaomiao.car;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface ApiService {

    /**
     * Each text field travels as its own named RequestBody part. The image part carries its own
     * name and filename inside MultipartBody.Part, so it has no name here.
     */
    @Multipart
    @POST("api/records")
    Call<UploadResponse> uploadRecord(
            @Part("latitude") RequestBody latitude,
            @Part("longitude") RequestBody longitude,
            @Part("description") RequestBody description,
            @Part("address") RequestBody address,
            @Part("timestamp") RequestBody timestamp,
            @Part("source") RequestBody source,
            @Part("detection_confidence") RequestBody confidence,
            @Part("health_level") RequestBody healthLevel,
            @Part("device_id") RequestBody deviceId,
            @Part MultipartBody.Part image
    );

    @GET("api/records/nearby")
    Call<RecordsResponse> getNearbyRecords(
            @Query("lat") double lat,
            @Query("lng") double lng,
            @Query("radius") int radius
    );

    /**
     * The map is serialized by Retrofit's configured converter, and its keys become the body's
     * field names.
     */
    @POST("api/heartbeat")
    Call<UploadResponse> sendHeartbeat(@Body Map<String, String> body);

    @POST("api/car/upload-log")
    @Multipart
    Call<UploadResponse> uploadLog(
            @Part("device_id") RequestBody deviceId,
            @Part MultipartBody.Part logFile
    );

    @GET("api/car/config")
    Call<CarConfigResponse> getCarConfig();

    @GET("api/car/version")
    Call<VersionResponse> checkCarVersion();
}
