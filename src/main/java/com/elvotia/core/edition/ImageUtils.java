package com.elvotia.core.edition;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.support.media.ExifInterface;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.elvotia.core.common.DAConstants;
import com.elvotia.core.common.helpers.IOUtils;
import com.elvotia.core.data.model.StructureField;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import timber.log.Timber;

public class ImageUtils {
	
	/**
	 * This builder is shared by all calls, which is why toExifRational is synchronized.
	 */
	private static StringBuilder coordinateBuilder = new StringBuilder(20);
	public static final String JPG_EXT = ".jpg";
	
	/**
	 * Convert angle into EXIF coordinate {@link ExifInterface#TAG_GPS_LATITUDE}
	 */
	private static synchronized String toExifRational(double value) {
		// The sign is dropped here; setExifGps records the hemisphere in the REF tags instead. For
		// example, 48.8566 gives 48 degrees and 51.396 minutes, so 51 minutes and about 23760/1000
		// seconds.
		final double coord = Math.abs(value);

		final int degree = (int) coord;
		final double minutes = (coord * 60) - (degree * 60);
		final int minute = (int) minutes;
		final int second = (int) (((minutes * 60) - (minute * 60)) * 1000);

		final StringBuilder builder = coordinateBuilder;
		builder.setLength(0);
		return builder.append(degree).append("/1,")
				.append(minute).append("/1,")
				.append(second).append("/1000,").toString();
	}

	/**
	 * Resize image gotten by the camera and rotate it according to its EXIF orientation
	 */
	private static void resizePicture(String fileName, int width, int height) throws IOException {
		if (TextUtils.isEmpty(fileName)) {
			Timber.e("Failed to resizePicture. Invalid fileName");
			return;
		}

		ExifInterface ei = new ExifInterface(fileName);
		int orientation = ExifInterface.ORIENTATION_UNDEFINED;
		boolean flipSize = false;

		// GPS
		String latitude = null;
		String longitude = null;
		String latitudeRef = null;
		String longitudeRef = null;
		try {
			// Maps the EXIF orientation to degrees for transformResult. The 90 and 270 cases set
			// flipSize because width and height swap after rotation.
			orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					flipSize = true;
					orientation = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					orientation = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					flipSize = true;
					orientation = 270;
					break;
				default:
					orientation = 0;
			}

			// GPS infos retrieval
			latitude = ei.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
			longitude = ei.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
			latitudeRef = ei.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
			longitudeRef = ei.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);

		} catch (Exception e) {
			// A read failure is only logged. The picture is still processed, and any GPS value not
			// yet read stays null and is not written back.
			Crashlytics.logException(e);
		}

		// For "original", both values are 0, so maxSize is 0 and no size reduction happens.
		long maxSize = width * height;
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			Bitmap bitmap = null;
			//decode bitmap
			BitmapFactory.decodeFile(fileName, o);
			long size = o.outWidth * o.outHeight;

			boolean toReduce = (maxSize > 0 ) && (size > maxSize);
			if (!(flipSize || o.outHeight > o.outWidth || orientation != 0 || toReduce)) {
				return;
			}
			int sampleSize = 1;
			if (toReduce)
			{
				// Finds the smallest sample size of at least 2 with size / sample² <= maxSize. For
				// example, 4000x3000 against 640x480 (307200) gives 7.
				sampleSize = 2;
				while (size / Math.pow(sampleSize, 2) > maxSize)
				{
					sampleSize += 1;
				}
			}
			o.inJustDecodeBounds = false;
			o.inSampleSize = sampleSize;
			o.inPurgeable = true;

			//decode file if necessary
			bitmap = BitmapFactory.decodeFile(fileName, o);

			bitmap = transformResult(bitmap, orientation);
			// Re-encoding from the bitmap loses the original EXIF, so the GPS tags read above are
			// passed on to be written again.
			saveToFile(bitmap, fileName, latitude, longitude, latitudeRef, longitudeRef);
			if (bitmap != null) {
				bitmap.recycle();
			}
		} catch (OutOfMemoryError e) {
		    Timber.e(e, "Error while resizing");
		}

	}

	
	/**
	 * Record the given {@link Location} into the given image file's EXIF attributes
	 * Has no effect if location is null
	 */
	public static void setExifGps(String filePath, Location location) {
		if (location != null && !TextUtils.isEmpty(filePath)) {
			try {
				ExifInterface exif = new ExifInterface(filePath);
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toExifRational(location.getLatitude()));
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, location.getLatitude() < 0 ? "S" : "N");
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toExifRational(location.getLongitude()));
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, location.getLongitude() < 0 ? "W" : "E");
				exif.saveAttributes();
			} catch (IOException e) {
				Timber.i(e);
			}
		}
	}

	/**
	 * Rotate the given bitmap by the given angle, recycling the source when a new bitmap is created
	 */
	public static Bitmap transformResult(Bitmap bitmap, int orientation) {
		if (orientation != 0) {
			Matrix m = new Matrix();
			m.preRotate(orientation);
			Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
			// createBitmap may return the same instance, so the source is recycled only when a new
			// bitmap was made.
			if (rotatedBitmap != bitmap) {
				bitmap.recycle();
				bitmap = rotatedBitmap;
			}
		}
		return bitmap;
	}

	/**
	 * Save bitmap to file
	 */
	public static void saveToFile(Bitmap fiximage, String fileName,
								  String latitude, String longitude,
								  String latitudeRef, String longitudeRef) throws IOException {
		if (fiximage == null || TextUtils.isEmpty(fileName)) {
			return;
		}

		FileOutputStream os = null;
		File file = new File(fileName);
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fileName, o);
			os = new FileOutputStream(file);

			if (o.outMimeType != null && o.outMimeType.equals("image/png")) {
				fiximage.compress(Bitmap.CompressFormat.PNG, 90, os);
			} else {
				fiximage.compress(Bitmap.CompressFormat.JPEG, 90, os);
			}

			// Get ExifInterface and write info
			ExifInterface exif = new ExifInterface(fileName);

			if(!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, latitude);
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, longitude);
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitudeRef);
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitudeRef);
			}

			// Set actual time as photo date
			Date date = new Date(System.currentTimeMillis());
			// The original date is always set to the time of saving, not the time of capture.
			exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, DAConstants.EXIF_DATE_FORMAT.format(date));

			exif.saveAttributes();
		} finally {
			org.apache.commons.io.IOUtils.closeQuietly(os);
		}

	}

	/**
	 * Check if the given picture has embedded GPS EXIF informations
	 */
	public static boolean isExifGps(String filePath) {
		String latitude = null;
		String longitude = null;
		try {
			ExifInterface exif = new ExifInterface(filePath);
			latitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
			longitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
			Timber.i("lat,long = %s,%s", latitude, longitude);
		} catch (IOException e) {
			Timber.i(e);
		}
		return !TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude);
	}

	/**
	 * Generate tiles from the source image at given path.
	 * For the moment, resolution is not used to determine the tiles size.
	 * This methods writes <tt>tile_x_y.jpg</tt> files under
	 * {@link IOUtils#getTilesFilesDir()}/<i>id</i>/<i>scale</i>
	 *
	 * @return the source image file, moved next to its tiles
	 * @param id       name of the directory in which tiles will be stored
	 * @param filePath picture path
	 */
	public static File generateTiles(String id, String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		try {
			// commons-io moveFile refuses an existing destination, so any file already at the
			// renamed path is deleted first.
			String renamedPath = filePath + ("image/png".equals(options.outMimeType) ? ".png" : JPG_EXT);
			File rename = new File(renamedPath);
			if (rename.exists()) {
				rename.delete();
			}
			FileUtils.moveFile(new File(filePath), rename);
			filePath = rename.getAbsolutePath();
		} catch (IOException e1) {
			Timber.e(e1);
		}
		try {
			// Rotate the picture according to its EXIF orientation before tiling
			ImageUtils.resizePicture(filePath, 0, 0);
		} catch (IOException e) {
			Timber.e(e);
		}
		//getting the bitmap from filePath
		Bitmap src = BitmapFactory.decodeFile(filePath);
		final int width = src.getWidth();
		final int height = src.getHeight();

		//building set of different size regarding the originals
		int[] divisions = new int[]{1000, 500, 250, 125};
		final int min = width > height ? height : width;

		// tiles are never bigger than the smallest side of the picture
		int tileSize = 256;
		if (min < tileSize) {
			tileSize = min;
		}

		Bitmap newImg = null;
		Bitmap tile;
		for (int k = 0; k < divisions.length; ++k) {
			int newW = divisions[k] * width / 1000;
			int newH = divisions[k] * height / 1000;
			// do not process scales smaller than a tile
			if (newW < tileSize || newH < tileSize) continue;

			// At scale 1000, createScaledBitmap can return src itself, which is then recycled with
			// newImg below. In that case the source is decoded again.
			if (src.isRecycled()) {
				src = BitmapFactory.decodeFile(filePath);
			}

			newImg = Bitmap.createScaledBitmap(src, newW, newH, false);

			int cols = Math.abs(newW / tileSize);
			int rows = Math.abs(newH / tileSize);

			// Rounds up to cover a partial last tile. For example, 1000 px with 256 px tiles gives
			// 4 columns, and the last one is 232 px wide.
			if (newW % tileSize > 0) cols = cols + 1;
			if (newH % tileSize > 0) rows = rows + 1;

			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < cols; j++) {
					File iconsStorageDir;

					//treatment for bottom right corner image
					if (i == rows - 1 && j == cols - 1) {
						tile = Bitmap.createBitmap(newImg, j * tileSize, i * tileSize, newW - ((cols - 1) * tileSize), newH - ((rows - 1) * tileSize));
						//treatment for bottom edge image
					} else if (i == rows - 1) {
						tile = Bitmap.createBitmap(newImg, j * tileSize, i * tileSize, tileSize, newH - ((rows - 1) * tileSize));
						//treatment for right edge image
					} else if (j == cols - 1) {
						tile = Bitmap.createBitmap(newImg, j * tileSize, i * tileSize, newW - ((cols - 1) * tileSize), tileSize);
						//treatment for normal images
					} else {
						tile = Bitmap.createBitmap(newImg, j * tileSize, i * tileSize, tileSize, tileSize);
					}

					String destinationPath = IOUtils.getTilesFilesDir() +
							File.separator + id +
							File.separator + divisions[k];

					iconsStorageDir = new File(destinationPath);
					IOUtils.createDirectory(IOUtils.getTilesFilesDir() + File.separator + id);
					IOUtils.createDirectory(iconsStorageDir);

					// Tiles are named by column then row, and always use .jpg even when PNG is
					// written.
					String completePath = iconsStorageDir.getPath() + File.separator + "tile_" + j + "_" + i + ".jpg";
					File image = new File(completePath);

					FileOutputStream tileStream = null;
					try {
						image.createNewFile();
						tileStream = new FileOutputStream(image);

						if ("image/png".equals(options.outMimeType)) {
							tile.compress(Bitmap.CompressFormat.PNG, 100, tileStream);
						} else {
							tile.compress(Bitmap.CompressFormat.JPEG, 100, tileStream);
						}

						tileStream.flush();
						tileStream.close();
					} catch (IOException e) {
						Timber.e(e, "%s while GeoLocationIntentService::retrieveLastLocation",
								e.getClass().getName());
					} finally {
						org.apache.commons.io.IOUtils.closeQuietly(tileStream);
					}
					if (tile != null) {
						tile.recycle();
					}
				}
			}
			if (newImg != null) {
                newImg.recycle();
            }
		}

        StringBuilder sourcePath = new StringBuilder();
        sourcePath.append(IOUtils.getTilesFilesDir());
        sourcePath.append(File.separator).append(id);
        sourcePath.append(File.separator).append("source");
        String extension = FilenameUtils.getExtension(filePath);
        sourcePath.append(extension.isEmpty() ? "" : "." + extension);
        File source = new File(sourcePath.toString());
		try {
			if (source.exists()) {
				source.delete();

			}
			// The source is returned even if this move fails, in which case the file stays at
			// filePath.
			FileUtils.moveFile(new File(filePath), source);
		} catch (IOException e) {
			Timber.e(e);
		}

		return source;
	}

	/**
	 * Resize and rotate only according to field resolution value or default value
	 *
	 * @throws Exception
	 */
	public static void handleTakenImage(String val, StructureField field) throws Exception {
		String resolution = field.getResolution();
		handleTakenImage(val, resolution);
	}

	/**
	 * Resize and rotate according to the given resolution
	 */
	public static void handleTakenImage(String val, String resolution) {
		try {
			int width;
			int height;
			// An unknown value falls back to 1024x768. A null resolution throws here; the catch
			// only logs it, and the picture is left untouched.
			if (resolution.equals("low")) {
				width = 640;
				height = 480;
			}
			else if (resolution.equals("high")) {
				width = 2048;
				height = 1536;
			}
			else if (resolution.equals("original")) {
				width = 0;
				height = 0;
			}
			else {
				width = 1024;
				height = 768;
			}
			ImageUtils.resizePicture(val, width, height);
		} catch (Exception e) {
			Timber.e(e);
		}
	}
}
