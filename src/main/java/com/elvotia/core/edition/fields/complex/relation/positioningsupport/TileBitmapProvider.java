package com.elvotia.core.edition.fields.complex.relation.positioningsupport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.qozix.tileview.graphics.BitmapProvider;
import com.qozix.tileview.tiles.Tile;

import java.io.File;

/**
 * Custom BitmapProvider implementation for {@link PositioningSupportFragment}.
 * <p>
 * Each tile is decoded from a file whose path is built from the tile's data template,
 * its column and its row.
 *
 */
class TileBitmapProvider implements BitmapProvider {

	/**
	 * Constructor
	 *
	 * @param fragment the owner fragment
	 */
	TileBitmapProvider( PositioningSupportFragment fragment ) {
	}

	/**
	 * BitmapProvider implementation to decode a {@link Tile} into a {@link Bitmap}.
	 *
	 * @param tile    the {@link Tile} to decode
	 * @param context the Context from which the bitmap ultimately will be rendered
	 * @return a {@link Bitmap} representation of the contents of a {@link Tile}
	 */
	@Override
	public Bitmap getBitmap(Tile tile, Context context) {

		// Tile data must be a String format template with two integer slots, filled with column
		// then row. For example, "t_%d_%d.png" gives "t_3_7.png" for column 3, row 7.
		String template = (String)tile.getData();
		String fileName = String.format(template, tile.getColumn(), tile.getRow());
		// BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
		return BitmapFactory.decodeFile(new File(fileName).getPath());
	}
}
