// Stand-in for the project's fork of android-maps-utils (com.google.maps.android.data.kml.KmlDALayer):
// a KML file read by maps-utils' KmlParser and drawn by its KmlRenderer.
package com.google.maps.android.data.kml;

import android.content.Context;
import android.os.Handler;

import com.elvotia.core.data.model.MapLayerItemSettings;
import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.data.DALayer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.InputStream;
import java.util.concurrent.Executor;

public class KmlDALayer extends DALayer<KmlRenderer> {
    private final Context context;

    public KmlDALayer(Context context, GoogleMap map, MapLayerItemSettings settings, String path, Executor executor, Handler handler) {
        super(map, settings, path, executor, handler);
        this.context = context;
    }

    @Override
    protected KmlRenderer parse(InputStream input) throws Exception {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xmlParser = factory.newPullParser();
        xmlParser.setInput(input, null);
        KmlParser parser = new KmlParser(xmlParser);
        parser.parseKml();
        KmlRenderer renderer = new KmlRenderer(map, context);
        renderer.storeKmlData(parser.getStyles(), parser.getStyleMaps(), parser.getPlacemarks(),
                parser.getContainers(), parser.getGroundOverlays());
        return renderer;
    }

    @Override
    protected void render(KmlRenderer renderer) {
        renderer.addLayerToMap();
    }
}
