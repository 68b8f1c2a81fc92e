/*
 * Stand-in for the AMap map SDK (a renderer and map server that cannot be had here): only the
 * members the app calls; see MapView for what it draws.
 */
package com.amap.api.maps.model;

public final class Marker {
    private final MarkerOptions options;
    public final float hue;

    public Marker(MarkerOptions options) {
        this.options = options;
        this.hue = options.icon.hue;
    }

    public LatLng getPosition() { return options.position; }
    public String getSnippet() { return options.snippet; }
}
