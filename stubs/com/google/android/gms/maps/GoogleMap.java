// Stand-in for Google Maps (com.google.android.gms.maps.GoogleMap): a map kept in memory (camera, markers, shapes,
// listeners). Its MapView draws the shapes on a plain background and turns taps into the listeners' calls.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnMapLongClickListener { void onMapLongClick(LatLng point); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }
    public interface OnPolygonClickListener { void onPolygonClick(Polygon polygon); }
    public interface OnPolylineClickListener { void onPolylineClick(Polyline polyline); }
    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnCameraMoveListener { void onCameraMove(); }
    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;
        void onCameraMoveStarted(int reason);
    }
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }
    public interface CancelableCallback {
        void onFinish();
        void onCancel();
    }

    /** Everything drawn on the map, in the order it was added. */
    final List<Object> objects = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final View view;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;

    private OnMapClickListener onMapClickListener;
    private OnMapLongClickListener onMapLongClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMarkerDragListener onMarkerDragListener;
    private OnPolygonClickListener onPolygonClickListener;
    private OnPolylineClickListener onPolylineClickListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnCameraMoveListener onCameraMoveListener;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    private InfoWindowAdapter infoWindowAdapter;

    private final Runnable invalidate = new Runnable() {
        @Override public void run() {
            if (view != null) {
                view.postInvalidate();
            }
        }
    };

    GoogleMap(View view) {
        this.view = view;
    }

    // --- shapes

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, objects, invalidate);
        invalidate.run();
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, objects, invalidate);
        invalidate.run();
        return polygon;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, objects, invalidate);
        invalidate.run();
        return polyline;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(options, objects, invalidate);
        invalidate.run();
        return overlay;
    }

    public void clear() {
        objects.clear();
        invalidate.run();
    }

    List<Object> getObjects() {
        return new ArrayList<>(objects);
    }

    // --- camera

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.move.apply(this, camera), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * Play services animates the camera over time and may call onCancel if another move interrupts
     * it; here the camera jumps at once, onFinish is posted afterwards, and this stub never calls
     * onCancel.
     */
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            handler.post(callback::onFinish);
        }
    }

    /**
     * The duration is ignored, where Play services animates over the given time.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        animateCamera(update, callback);
    }

    void setCamera(CameraPosition position, int reason) {
        float zoom = Math.max(getMinZoomLevel(), Math.min(getMaxZoomLevel(), position.zoom));
        camera = new CameraPosition(position.target, zoom, position.tilt, position.bearing);
        if (onCameraMoveStartedListener != null) {
            onCameraMoveStartedListener.onCameraMoveStarted(reason);
        }
        if (onCameraMoveListener != null) {
            onCameraMoveListener.onCameraMove();
        }
        invalidate.run();
        handler.post(() -> {
            if (onCameraIdleListener != null) {
                onCameraIdleListener.onCameraIdle();
            }
        });
    }

    /**
     * Fixed here, where Play services reports a maximum that depends on the map type and the
     * camera's location.
     */
    public float getMaxZoomLevel() {
        return 21f;
    }

    public float getMinZoomLevel() {
        return 2f;
    }

    /**
     * Before layout this stub assumes a 1080 by 1920 view. Play services instead throws
     * IllegalStateException for a bounds update made before the map has a size.
     */
    int getWidth() {
        return view == null || view.getWidth() == 0 ? 1080 : view.getWidth();
    }

    int getHeight() {
        return view == null || view.getHeight() == 0 ? 1920 : view.getHeight();
    }

    /** The largest zoom at which the bounds fit the view less the padding. */
    float zoomToFit(LatLngBounds bounds, int padding) {
        double w = Math.max(1, getWidth() - 2 * padding - paddingLeft - paddingRight);
        double h = Math.max(1, getHeight() - 2 * padding - paddingTop - paddingBottom);
        double dx = Math.abs(Projection.worldX(bounds.northeast.longitude) - Projection.worldX(bounds.southwest.longitude));
        double dy = Math.abs(Projection.worldY(bounds.northeast.latitude) - Projection.worldY(bounds.southwest.latitude));
        double zx = dx == 0 ? getMaxZoomLevel() : Math.log(w / Projection.TILE_SIZE / dx) / Math.log(2);
        double zy = dy == 0 ? getMaxZoomLevel() : Math.log(h / Projection.TILE_SIZE / dy) / Math.log(2);
        return (float) Math.min(zx, zy);
    }

    public Projection getProjection() {
        return new Projection(camera, getWidth(), getHeight());
    }

    // --- settings

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
        invalidate.run();
    }

    public int getMapType() {
        return mapType;
    }

    /**
     * Only stored: Play services also draws the location dot and needs a location permission, but
     * this stub draws nothing and checks none.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * Only zoomToFit reads these. Play services also shifts the camera's center and the controls
     * into the unpadded area, but this stub's projection ignores padding.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    // --- listeners

    public void setOnMapClickListener(OnMapClickListener listener) { onMapClickListener = listener; }
    public void setOnMapLongClickListener(OnMapLongClickListener listener) { onMapLongClickListener = listener; }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { onMarkerClickListener = listener; }
    /**
     * No code here calls the info-window-click, marker-drag or info-window-adapter listeners,
     * which Play services calls on taps, drags and shown windows.
     */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { onInfoWindowClickListener = listener; }
    public void setOnMarkerDragListener(OnMarkerDragListener listener) { onMarkerDragListener = listener; }
    public void setOnPolygonClickListener(OnPolygonClickListener listener) { onPolygonClickListener = listener; }
    public void setOnPolylineClickListener(OnPolylineClickListener listener) { onPolylineClickListener = listener; }
    public void setOnCameraIdleListener(OnCameraIdleListener listener) { onCameraIdleListener = listener; }
    public void setOnCameraMoveListener(OnCameraMoveListener listener) { onCameraMoveListener = listener; }
    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) { onCameraMoveStartedListener = listener; }
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }

    // --- touch, called by MapView

    void onTap(int x, int y) {
        Projection projection = getProjection();
        float touchSlop = 24 * (view == null ? 1 : view.getResources().getDisplayMetrics().density);
        List<Object> drawn = getObjects();
        for (int i = drawn.size() - 1; i >= 0; i--) {
            Object object = drawn.get(i);
            if (object instanceof Marker && ((Marker) object).isVisible()) {
                Marker marker = (Marker) object;
                Point p = projection.toScreenLocation(marker.getPosition());
                if (Math.hypot(p.x - x, p.y - touchSlop - y) <= touchSlop * 1.5) {
                    if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
                        marker.showInfoWindow();
                        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                    }
                    return;
                }
            }
        }
        LatLng point = projection.fromScreenLocation(new Point(x, y));
        for (int i = drawn.size() - 1; i >= 0; i--) {
            Object object = drawn.get(i);
            if (object instanceof Polygon) {
                Polygon polygon = (Polygon) object;
                if (polygon.isVisible() && polygon.isClickable() && contains(polygon.getPoints(), point)) {
                    if (onPolygonClickListener != null) {
                        onPolygonClickListener.onPolygonClick(polygon);
                    }
                    return;
                }
            } else if (object instanceof Polyline) {
                Polyline polyline = (Polyline) object;
                if (polyline.isVisible() && polyline.isClickable() && near(projection, polyline.getPoints(), x, y, touchSlop)) {
                    if (onPolylineClickListener != null) {
                        onPolylineClickListener.onPolylineClick(polyline);
                    }
                    return;
                }
            }
        }
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(point);
        }
    }

    void onLongPress(int x, int y) {
        if (onMapLongClickListener != null) {
            onMapLongClickListener.onMapLongClick(getProjection().fromScreenLocation(new Point(x, y)));
        }
    }

    void onScroll(float dx, float dy) {
        Projection projection = getProjection();
        LatLng target = projection.fromScreenLocation(new Point((int) (getWidth() / 2f + dx), (int) (getHeight() / 2f + dy)));
        setCamera(new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing), OnCameraMoveStartedListener.REASON_GESTURE);
    }

    void onZoomBy(float delta) {
        setCamera(new CameraPosition(camera.target, camera.zoom + delta, camera.tilt, camera.bearing), OnCameraMoveStartedListener.REASON_GESTURE);
    }

    private static boolean contains(List<LatLng> ring, LatLng point) {
        boolean inside = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            LatLng a = ring.get(i);
            LatLng b = ring.get(j);
            if ((a.latitude > point.latitude) != (b.latitude > point.latitude)
                    && point.longitude < (b.longitude - a.longitude) * (point.latitude - a.latitude) / (b.latitude - a.latitude) + a.longitude) {
                inside = !inside;
            }
        }
        return inside;
    }

    private static boolean near(Projection projection, List<LatLng> line, int x, int y, float distance) {
        for (int i = 1; i < line.size(); i++) {
            Point a = projection.toScreenLocation(line.get(i - 1));
            Point b = projection.toScreenLocation(line.get(i));
            double dx = b.x - a.x;
            double dy = b.y - a.y;
            double length = dx * dx + dy * dy;
            double t = length == 0 ? 0 : Math.max(0, Math.min(1, ((x - a.x) * dx + (y - a.y) * dy) / length));
            if (Math.hypot(a.x + t * dx - x, a.y + t * dy - y) <= distance) {
                return true;
            }
        }
        return false;
    }
}
