// Stand-in for TileView (com.qozix.tileview.graphics.BitmapProvider): turns a tile into its image.
package com.qozix.tileview.graphics;

import android.content.Context;
import android.graphics.Bitmap;

import com.qozix.tileview.tiles.Tile;

public interface BitmapProvider {
    Bitmap getBitmap(Tile tile, Context context);
}
