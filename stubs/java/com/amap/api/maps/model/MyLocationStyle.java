/*
 * Stand-in for the AMap map SDK (a renderer and map server that cannot be had here): only the
 * members the app calls; see MapView for what it draws.
 */
package com.amap.api.maps.model;

/** The stand-in map draws the location dot the same way whatever the style. */
public final class MyLocationStyle {
    public MyLocationStyle myLocationType(int type) { return this; }
    public MyLocationStyle interval(long interval) { return this; }
}
