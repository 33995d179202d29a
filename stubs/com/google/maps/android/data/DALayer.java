// Stand-in for the project's fork of android-maps-utils (com.google.maps.android.data.DALayer), written from its callers:
// a map layer read from a cached file on a background executor, put on the map on the handler's thread, coloured by
// the layer's settings; the callback hears whether it worked. Clicked map objects are looked up as features, and a
// selected feature is drawn with a wider outline.
package com.google.maps.android.data;

import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;

import com.elvotia.core.data.model.MapLayerItemSettings;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public abstract class DALayer<R extends Renderer> extends Layer {

    /** Told on the handler's thread whether the layer is on the map. */
    public interface OnLayerAddedCallback {
        void onLayerAdded(boolean success);
    }

    private static final float SELECTED_WIDTH_FACTOR = 2f;

    protected final GoogleMap map;
    protected final MapLayerItemSettings settings;
    protected final String path;
    private final Executor executor;
    private final Handler handler;
    private R renderer;
    /** The map objects last clicked for each feature, so a feature found by its object can be highlighted. */
    private final Map<Feature, Object> clickedObjects = new HashMap<>();
    private final List<Object> highlighted = new ArrayList<>();

    protected DALayer(GoogleMap map, MapLayerItemSettings settings, String path, Executor executor, Handler handler) {
        this.map = map;
        this.settings = settings;
        this.path = path;
        this.executor = executor;
        this.handler = handler;
    }

    /** Reads the layer file into a renderer; runs on the executor. */
    protected abstract R parse(InputStream input) throws Exception;

    /** Draws the renderer's features on the map; runs on the handler's thread. */
    protected abstract void render(R renderer) throws Exception;

    public R getRenderer() {
        return renderer;
    }

    public void addLayerToMap(final OnLayerAddedCallback callback) {
        executor.execute(() -> {
            R parsed;
            try (InputStream input = new FileInputStream(path)) {
                parsed = parse(input);
            } catch (Exception e) {
                handler.post(() -> callback.onLayerAdded(false));
                return;
            }
            handler.post(() -> {
                boolean success;
                try {
                    renderer = parsed;
                    storeRenderer(parsed);
                    render(parsed);
                    applySettings();
                    success = true;
                } catch (Exception e) {
                    success = false;
                }
                callback.onLayerAdded(success);
            });
        });
    }

    /** Colours the drawn shapes with the layer's colours and makes them clickable only if features show on click. */
    private void applySettings() {
        Integer stroke = parseColor(settings.getOpaqueColor());
        Integer fill = parseColor(settings.getTransparentColor());
        for (Object object : mapObjects(renderer.getAllFeatures().values())) {
            if (object instanceof Polygon) {
                Polygon polygon = (Polygon) object;
                if (stroke != null) polygon.setStrokeColor(stroke);
                if (fill != null) polygon.setFillColor(fill);
                polygon.setClickable(settings.getShowFeatureOnClick());
            } else if (object instanceof Polyline) {
                Polyline polyline = (Polyline) object;
                if (stroke != null) polyline.setColor(stroke);
                polyline.setClickable(settings.getShowFeatureOnClick());
            }
        }
    }

    private static Integer parseColor(String color) {
        if (TextUtils.isEmpty(color)) {
            return null;
        }
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The feature drawn as the given map object (polygon, polyline or marker), or null if it is not in this layer. */
    public Feature searchFeature(Object mapObject) {
        if (renderer == null) {
            return null;
        }
        Feature feature = getFeature(mapObject);
        if (feature == null) {
            feature = getContainerFeature(mapObject);
        }
        if (feature != null) {
            clickedObjects.put(feature, mapObject);
        }
        return feature;
    }

    public void selectFeature(Feature feature) {
        deselectHighlighted();
        List<Object> objects = new ArrayList<>();
        Object drawn = renderer == null ? null : renderer.getAllFeatures().get(feature);
        if (drawn != null) {
            objects.add(drawn);
        } else if (clickedObjects.containsKey(feature)) {
            objects.add(clickedObjects.get(feature));
        }
        for (Object object : mapObjects(objects)) {
            if (object instanceof Polygon) {
                ((Polygon) object).setStrokeWidth(((Polygon) object).getStrokeWidth() * SELECTED_WIDTH_FACTOR);
            } else if (object instanceof Polyline) {
                ((Polyline) object).setWidth(((Polyline) object).getWidth() * SELECTED_WIDTH_FACTOR);
            } else if (object instanceof Marker) {
                ((Marker) object).showInfoWindow();
            }
            highlighted.add(object);
        }
    }

    public void deselectFeature(Feature feature) {
        deselectHighlighted();
    }

    private void deselectHighlighted() {
        for (Object object : highlighted) {
            if (object instanceof Polygon) {
                ((Polygon) object).setStrokeWidth(((Polygon) object).getStrokeWidth() / SELECTED_WIDTH_FACTOR);
            } else if (object instanceof Polyline) {
                ((Polyline) object).setWidth(((Polyline) object).getWidth() / SELECTED_WIDTH_FACTOR);
            } else if (object instanceof Marker) {
                ((Marker) object).hideInfoWindow();
            }
        }
        highlighted.clear();
    }

    /** Flattens the renderer's values (a map object, or a list of them for multi-geometries). */
    private static List<Object> mapObjects(Collection<?> values) {
        List<Object> objects = new ArrayList<>();
        for (Object value : values) {
            if (value instanceof Collection) {
                objects.addAll(mapObjects((Collection<?>) value));
            } else if (value != null) {
                objects.add(value);
            }
        }
        return objects;
    }
}
