package elvotia.com.core.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.location.Location;
import android.media.ExifInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;

import elvotia.com.core.PictBaseApplication;
import elvotia.com.core.R;
import elvotia.com.core.model.NFCModel;
import elvotia.com.core.ui.nfc.NFCAwareActivity;
import elvotia.com.core.util.ImageUtils;

import java.io.IOException;

/**
 * The signature capture activity
 */
public class SignatureActivity extends NFCAwareActivity {

    /**
     * Key for retrieving the file name from the parameters
     */
    public static final String SIGNATURE_FILENAME_KEY = "file_name";

	private Paint strokePaint;
	private String fileName;
    private DrawingView drawingView;

    @Override
    public void handleNFCData(NFCModel nfc) {

    }


    @Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.signature_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar2);
        if(toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Intent i = getIntent();
		// The same file is used to load an existing signature and as the output path on save.
		fileName = i.getStringExtra(SIGNATURE_FILENAME_KEY);

        drawingView = new DrawingView(this);
		// Without the drawing cache, getDrawingCache would not return the bitmap that gets saved.
		drawingView.setDrawingCacheEnabled(true);

		ViewGroup mainGroup = (ViewGroup) findViewById(R.id.container);
		mainGroup.addView(drawingView);

		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setDither(true);
		strokePaint.setColor(Color.BLACK);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStrokeWidth(8);

		inform(getString(R.string.signature_hint));
	}


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.signature_option_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();


        if(itemId == R.id.clear) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AppThemeAlertDialog);

            alertDialogBuilder.setTitle(R.string.warning)
                    .setMessage(R.string.doc_delete_signature_confirmation)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            drawingView.clear();
                        }
                    }).setNegativeButton(R.string.no, null)
                    .create().show();

            return false;
        }
        else if(itemId == R.id.save) {
            // Despite its name, this saves the signature and closes the screen on success.
            ensureDatabaseOpen();
            return false;
        }
        else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }


    private void ensureDatabaseOpen() {

        // The cache holds what onDraw painted: a white background, the loaded bitmap if there is
        // one, and every stroke in the path.
        Bitmap image = drawingView.getDrawingCache();

		try {
			ImageUtils.saveToFile(image, fileName, null, null, null, null);
			
			Location l = PictBaseApplication.getInstance().getLastLocation();
			
			if (l != null) {
				
				// GEO Tag the file
				ExifInterface exif = new ExifInterface(fileName);
				// Coordinates are written as degree/minute/second rationals with hemisphere refs.
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toExifRational(l.getLatitude()));
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, l.getLatitude() < 0 ? "S" : "N");
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toExifRational(l.getLongitude()));
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, l.getLongitude() < 0 ? "W" : "E");
				exif.saveAttributes();
			}
			
			
			// The incoming intent is sent back, so the caller receives its own extras, including
			// the file name.
			setResult(RESULT_OK, getIntent());
			finish();
			
					
		} catch (IOException i) {
			// On failure the screen stays open and the result is set to cancelled.
			Log.e(SignatureActivity.class.getSimpleName(), "Failed to save the signature", i);
            Crashlytics.logException(i);
			alert(i.toString());
            setResult(RESULT_CANCELED);
		}
	}

	private static String toExifRational(double coord) {
		coord = Math.abs(coord);
		int deg = (int) coord;
		coord = (coord - deg) * 60;
		int min = (int) coord;
		long sec = Math.round((coord - min) * 60 * 1000);
		return deg + "/1," + min + "/1," + sec + "/1000";
	}

	/**
	 * The main drawing view.
	 */
	private class DrawingView extends View {

		private Canvas canvas = null;
		private boolean hasBitmap = false;
		private Bitmap bitmap;
		private final Paint bitmapPaint;
		private final Path path;

		private float lastX, lastY;

		public DrawingView(Context context) {
			super(context);
			
			try {
				// decodeFile returns null for a missing or unreadable file. In that case the view
				// starts blank.
				bitmap = BitmapFactory.decodeFile(fileName);

				if (bitmap != null) {
					hasBitmap = true;
					
					canvas = new Canvas(bitmap);
					
				}

			} catch (Exception e) {
			}

			if (canvas == null) {
				canvas = new Canvas();
			}

			path = new Path();
			bitmapPaint = new Paint(Paint.DITHER_FLAG);
		}

		/**
		 * Invoked when the size of drawing area change (from the 0 bounds).
		 */
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);

		}

		@Override
		protected void onDraw(Canvas canvas) {

			canvas.drawColor(Color.WHITE);

			if (hasBitmap) {
				canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
			}

			canvas.drawPath(path, strokePaint);
		}

        public void clear() {

            // Drops every stroke. hasBitmap is set to false so the loaded signature is no longer
            // painted.
            path.reset();
            canvas.drawColor(Color.WHITE, PorterDuff.Mode.CLEAR);
            hasBitmap = false;
            invalidate();
        }


		private void startStroke(float tx, float ty) {
			path.moveTo(tx, ty);
			lastX = tx;
			lastY = ty;
		}

		private void extendStroke(float tx, float ty) {

			float dX = Math.abs(tx - lastX);
			float dY = Math.abs(ty - lastY);

			// Moves under 4 px on both axes are ignored and lastX/lastY are not updated. For
			// example, from (10,10), a touch at (12,13) is skipped and a touch at (12,14) extends
			// the stroke.
			if (dX >= 4 || dY >= 4) {

				// The previous point is the control point and the midpoint is the end point, which
				// smooths the stroke. For example, from (10,10) to (20,14): the control point is
				// (10,10) and the end point is (15,12).
				path.quadTo(lastX, lastY, (lastX + tx) / 2, (lastY + ty) / 2);

				lastX = tx;
				lastY = ty;
			}
		}

		private void finishStroke() {

			// Draws from the last midpoint to the last accepted point. The coordinates of the lift
			// event itself are not used.
			path.lineTo(lastX, lastY);
			canvas.drawPath(path, strokePaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {

			final float toucX = event.getX();
			final float toucY = event.getY();

			// The path is never reset between strokes, so onDraw repaints every stroke since the
			// last clear.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startStroke(toucX, toucY);
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				extendStroke(toucX, toucY);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				finishStroke();
				invalidate();
				break;
			}
			// Returning true on ACTION_DOWN is what keeps the move and up events coming.
			return true;

		}

	}
}
