/*
 * Stand-in for the AMap map SDK (a renderer and map server that cannot be had here): only the
 * members the app calls; see MapView for what it draws.
 */
package com.amap.api.maps;

import android.content.Context;

/** The privacy calls the SDK demands before use; the stand-in has nothing to keep private. */
public final class MapsInitializer {
    private MapsInitializer() {}

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {}

    public static void updatePrivacyAgree(Context context, boolean isAgree) {}
}
