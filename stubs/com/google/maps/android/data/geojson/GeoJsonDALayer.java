// Stand-in for the project's fork of android-maps-utils (com.google.maps.android.data.geojson.GeoJsonDALayer):
// a GeoJSON file (org.json) read into maps-utils GeoJSON features and drawn by its GeoJsonRenderer.
package com.google.maps.android.data.geojson;

import android.os.Handler;

import com.elvotia.core.data.model.MapLayerItemSettings;
import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.data.DALayer;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.Executor;

public class GeoJsonDALayer extends DALayer<GeoJsonRenderer> {

    public GeoJsonDALayer(GoogleMap map, MapLayerItemSettings settings, String path, Executor executor, Handler handler) {
        super(map, settings, path, executor, handler);
    }

    @Override
    protected GeoJsonRenderer parse(InputStream input) throws Exception {
        GeoJsonParser parser = new GeoJsonParser(new JSONObject(IOUtils.toString(input, StandardCharsets.UTF_8)));
        HashMap<GeoJsonFeature, Object> features = new HashMap<>();
        for (GeoJsonFeature feature : parser.getFeatures()) {
            features.put(feature, null);
        }
        return new GeoJsonRenderer(map, features);
    }

    @Override
    protected void render(GeoJsonRenderer renderer) {
        renderer.addLayerToMap();
    }
}
