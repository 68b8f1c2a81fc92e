/*
 * Stand-in for the AMap map SDK (a renderer and map server that cannot be had here): only the
 * members the app calls; see MapView for what it draws.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
