// Stand-in for Google Maps (com.google.android.gms.maps.MapView): a plain view holding a GoogleMap stand-in. It draws
// the map's shapes and markers over a flat background (no map tiles) and hands taps, long presses, drags and
// double taps to the map.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

public class MapView extends FrameLayout {
    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;

    public MapView(Context context) {
        this(context, (AttributeSet) null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        map = new GoogleMap(this);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) { return true; }

            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                map.onTap((int) e.getX(), (int) e.getY());
                return true;
            }

            @Override public void onLongPress(MotionEvent e) {
                map.onLongPress((int) e.getX(), (int) e.getY());
            }

            // Double-tap zoom ignores UiSettings here, where Play services honors the
            // zoom-gestures setting. No pinch zoom is handled.
            @Override public boolean onDoubleTap(MotionEvent e) {
                map.onZoomBy(1);
                return true;
            }

            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Only the all-gestures flag is checked, not the separate scroll-gestures setting
                // that Play services uses.
                if (map.getUiSettings().isAllGesturesEnabled()) {
                    map.onScroll(dx, dy);
                }
                return true;
            }
        });
    }

    /** The callback runs on the main thread once the current message is done, attached or not. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            CameraPosition camera = savedInstanceState.getParcelable("MapView.camera");
            if (camera != null) {
                map.setCamera(camera, GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
            }
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("MapView.camera", map.getCameraPosition());
    }

    /**
     * These lifecycle methods are empty here, where Play services requires the host to forward
     * each of them to the view.
     */
    public void onStart() { }
    public void onResume() { }
    public void onPause() { }
    public void onStop() { }
    public void onDestroy() { }
    public void onLowMemory() { }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // MAP_TYPE_NONE still gets the light background here, where Play services shows no tiles
        // at all.
        canvas.drawColor(map.getMapType() == GoogleMap.MAP_TYPE_HYBRID || map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE
                ? Color.rgb(0x5b, 0x6b, 0x4f) : Color.rgb(0xe8, 0xe6, 0xdf));
        Projection projection = map.getProjection();
        float density = getResources().getDisplayMetrics().density;
        for (Object object : map.getObjects()) {
            if (object instanceof GroundOverlay) {
                GroundOverlay overlay = (GroundOverlay) object;
                if (overlay.isVisible() && overlay.getImage() != null && overlay.getImage().getBitmap() != null && overlay.getBounds() != null) {
                    Point sw = projection.toScreenLocation(overlay.getBounds().southwest);
                    Point ne = projection.toScreenLocation(overlay.getBounds().northeast);
                    canvas.drawBitmap(overlay.getImage().getBitmap(), null, new Rect(sw.x, ne.y, ne.x, sw.y), null);
                }
            } else if (object instanceof Polygon) {
                Polygon polygon = (Polygon) object;
                if (polygon.isVisible()) {
                    Path path = path(projection, polygon.getPoints(), true);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(polygon.getFillColor());
                    canvas.drawPath(path, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(polygon.getStrokeWidth());
                    paint.setColor(polygon.getStrokeColor());
                    canvas.drawPath(path, paint);
                }
            } else if (object instanceof Polyline) {
                Polyline polyline = (Polyline) object;
                if (polyline.isVisible()) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(polyline.getWidth());
                    paint.setColor(polyline.getColor());
                    canvas.drawPath(path(projection, polyline.getPoints(), false), paint);
                }
            }
        }
        for (Object object : map.getObjects()) {
            if (object instanceof Marker && ((Marker) object).isVisible() && ((Marker) object).getPosition() != null) {
                Marker marker = (Marker) object;
                Point p = projection.toScreenLocation(marker.getPosition());
                BitmapDescriptor icon = marker.getIcon();
                if (icon != null && icon.getBitmap() != null) {
                    canvas.drawBitmap(icon.getBitmap(), p.x - icon.getBitmap().getWidth() / 2f, p.y - icon.getBitmap().getHeight(), null);
                } else {
                    float hue = icon == null ? 0 : icon.getHue();
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.HSVToColor(new float[]{hue, 0.85f, 0.9f}));
                    canvas.drawCircle(p.x, p.y - 20 * density, 10 * density, paint);
                    paint.setStrokeWidth(3 * density);
                    canvas.drawLine(p.x, p.y - 12 * density, p.x, p.y, paint);
                }
                // The info window is only the title text here; Play services draws a bubble with
                // title and snippet, or the adapter's view.
                if (marker.isInfoWindowShown() && marker.getTitle() != null) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.BLACK);
                    paint.setTextSize(14 * density);
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(marker.getTitle(), p.x, p.y - 36 * density, paint);
                }
            }
        }
    }

    private static Path path(Projection projection, List<LatLng> points, boolean close) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            Point p = projection.toScreenLocation(points.get(i));
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        if (close) {
            path.close();
        }
        return path;
    }
}
