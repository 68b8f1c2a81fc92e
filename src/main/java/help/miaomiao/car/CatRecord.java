/*
 * Gson model of one cat record from the server, holding an id, a coordinate and an address; fields
 * absent from the JSON keep Java defaults, 0 for numbers and null for the address.
 */
package help.miaomiao.car;

import com.google.gson.annotations.SerializedName;

/**
 * 服务器上的一条猫咪记录
 */
public class CatRecord {

    @SerializedName("id")
    private int id;

    @SerializedName("latitude")
    private double latitude;

    @SerializedName("longitude")
    private double longitude;

    @SerializedName("address")
    private String address;

    public int getId() { return id; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public String getAddress() { return address; }
}
