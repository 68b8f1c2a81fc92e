/*
 * Stand-in for the AMap map SDK (a renderer and map server that cannot be had here): only the
 * members the app calls; see MapView for what it draws.
 */
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

/** Draws a plain background, the circles and markers around the camera target, and the target. */
public class MapView extends View {
    private final AMap map = new AMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AMap getMap() {
        return map;
    }

    /**
     * These lifecycle calls do nothing in this stub, whereas the AMap MapView needs them to
     * create, resume, pause, save and free its map.
     */
    public void onCreate(Bundle savedInstanceState) {}

    public void onResume() {}

    public void onPause() {}

    public void onSaveInstanceState(Bundle outState) {}

    public void onDestroy() {}

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xE8, 0xEC, 0xE0));
        for (Circle c : map.circles) {
            PointF p = toScreen(c.center);
            float r = (float) (c.radius / metersPerPixel());
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(c.fillColor);
            canvas.drawCircle(p.x, p.y, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(c.strokeWidth);
            paint.setColor(c.strokeColor);
            canvas.drawCircle(p.x, p.y, r, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker m : map.markers) {
            PointF p = toScreen(m.getPosition());
            paint.setColor(Color.HSVToColor(new float[]{m.hue, 1f, 1f}));
            canvas.drawCircle(p.x, p.y, 12, paint);
        }
        paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, 8, paint);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(20);
        LatLng t = map.target;
        canvas.drawText(String.format("地图 %.5f, %.5f  z%.0f", t.latitude, t.longitude, map.zoom), 8, 24, paint);
    }

    /** Web Mercator around the camera target, 256 px tiles. */
    private PointF toScreen(LatLng p) {
        double scale = 256 * Math.pow(2, map.zoom);
        double dx = (p.longitude - map.target.longitude) / 360 * scale;
        double dy = (mercatorY(map.target.latitude) - mercatorY(p.latitude)) * scale;
        return new PointF((float) (getWidth() / 2f + dx), (float) (getHeight() / 2f + dy));
    }

    private static double mercatorY(double lat) {
        double s = Math.sin(Math.toRadians(lat));
        return Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    private double metersPerPixel() {
        return 156543.03 * Math.cos(Math.toRadians(map.target.latitude)) / Math.pow(2, map.zoom);
    }
}
