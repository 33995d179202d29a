/*
 * Loads an image file named by the launching intent, undoes its EXIF rotation and lets the user
 * draw on it with freehand strokes, straight lines, rectangles, squares, circles or two-gesture
 * triangles, then saves the result next to the source under a "_draw.jpg" name. The activity holds
 * the brush and background colors and the menu wiring, and persists the colors and brush size
 * through Settings. The inner view copies the image into an off-screen RGB_565 bitmap that every
 * committed stroke is painted into. While a gesture is in progress, onDraw overlays a preview on
 * top of that bitmap. Touch coordinates are divided by the fit-to-view scale, so strokes land in
 * bitmap pixels rather than screen pixels.
 */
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
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.crashlytics.android.Crashlytics;

import elvotia.com.core.R;
import elvotia.com.core.model.NFCModel;
import elvotia.com.core.settings.Settings;
import elvotia.com.core.ui.nfc.NFCAwareActivity;
import elvotia.com.core.util.ImageUtils;
import elvotia.com.core.util.PictureHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * brushColor and backgroundColor are read directly by the inner DrawingCanvas: brushColor on every
 * touch event, backgroundColor whenever the canvas is cleared.
 */
public class DrawingActivity extends NFCAwareActivity {

    /**
     * The same path also becomes the destination for camera or gallery replacements and the base
     * of the saved file name.
     */
    public static final String FILENAME_KEY = "file_name";
    /**
     * Not used here except to be handed to ImageUtils.handleTakenImage after a new picture
     * arrives.
     */
    public static final String IMAGE_RESOLUTION = "image_resolution";

    /**
     * The brush-size seek bar runs 0..100, so sizes map to 5..105; a stored size of 20 shows as
     * progress 15.
     */
    public static int BRUSH_SIZE_SEEKBAR_OFFSET = 5;

    /**
     * Both stay null until the options menu is created, which is why the color listeners check
     * them before updating icons.
     */
    private MenuItem changeColorItem = null;
    private MenuItem backgroundColorItem = null;
    private int brushColor = Color.BLACK;
    private int backgroundColor = Color.WHITE;

    private DrawingCanvas drawingCanvas;
    private String fileName;
    private String imageResolution;
    /**
     * Display density, used to size the color swatch icons in createColorIcon.
     */
    private float pixelDensity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.drawing_activity);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar2);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The colors are restored before the canvas is built, so its paint starts with the last
        // brush color.
        brushColor = Settings.getInstance().getLastBrushColor();
        backgroundColor = Settings.getInstance().getLastBackgroundColor();

        fileName = getIntent().getStringExtra(FILENAME_KEY);
        imageResolution = getIntent().getStringExtra(IMAGE_RESOLUTION);

        // A failed decode gives null, and the canvas then starts blank and fills itself with the
        // background color on first layout.
        final Bitmap bitmap = loadBitmap(fileName);

        drawingCanvas = new DrawingCanvas(DrawingActivity.this, bitmap);
        // The drawing cache is what saveDrawing falls back to when the view has no bitmap.
        drawingCanvas.setDrawingCacheEnabled(true);
        ((ViewGroup) findViewById(R.id.container)).addView(drawingCanvas);
        pixelDensity = getResources().getDisplayMetrics().density;

        getWindow().getAttributes().format = PixelFormat.RGBA_8888;

        inform(getString(R.string.drawing_hint));
    }

    /**
     * NFC data delivered by the base activity is ignored on this screen.
     */
    @Override
    public void handleNFCData(NFCModel nfcModel) {
    }

    /**
     * Decodes at the file's own pixel size, then rotates according to the EXIF orientation tag. If
     * reading EXIF or rotating throws, the exception is logged and the unrotated decode is
     * returned instead.
     */
    private Bitmap loadBitmap(final String paramString) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Turning off density scaling keeps bitmap pixels equal to file pixels, so drawn
        // coordinates match the saved image.
        options.inScaled = false;

        Bitmap bitmap = BitmapFactory.decodeFile(paramString, options);

        try {
            final ExifInterface exif = new ExifInterface(paramString);
            final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Any orientation other than the three plain rotations, including normal and mirrored
            // ones, leaves the rotation at 0. For example, ORIENTATION_ROTATE_90 gives 90.
            int rotation = 0;

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }

            bitmap = ImageUtils.transformResult(bitmap, rotation);
        } catch (final Exception e) {
            Crashlytics.logException(e);
        }

        return bitmap;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.drawing_option_menu, menu);

        // Each swatch icon shows the current color; these fields are only assigned here.
        changeColorItem = menu.findItem(R.id.changeColor);
        changeColorItem.setIcon(createColorIcon(brushColor));

        backgroundColorItem = menu.findItem(R.id.useBackgroundColor);
        backgroundColorItem.setIcon(createColorIcon(backgroundColor));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	int id = item.getItemId();

    	if(id == R.id.clear) {
			// Clearing asks for confirmation first; reset then either restores the original image
			// or refills the background color.
			AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppThemeAlertDialog)
					.setTitle(R.string.warning)
					.setMessage(R.string.doc_delete_drawing_confirmation)
					.setPositiveButton(R.string.yes, 
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) { 										
									drawingCanvas.reset();
								}

							})
					.setNegativeButton(R.string.no, null)
					.create();

			dialog.show();
		} else if(id == R.id.save) {
			saveDrawing();
		} else if(id == R.id.changeColor) {
			showBrushColorDialog();
		} else if(id == R.id.brushSize) {
    		showBrushSizeDialog();
		} else if(id == R.id.takePicture) {
			takePicture();
		} else if(id == R.id.browseGallery) {
			browseGallery();
		} else if(id == R.id.useBackgroundColor) {
			Log.e("DrawingActivity", "useColor");
			showBackgroundColorDialog();
		} else if(id == R.id.shape_smoothline) {
			drawingCanvas.shape = ShapeEnum.SMOOTHLINE;
			drawingCanvas.resetPath();
		} else if(id == R.id.shape_line) {
			drawingCanvas.shape = ShapeEnum.LINE;
			drawingCanvas.resetPath();
		} else if(id == R.id.shape_rectangle) {
			drawingCanvas.shape = ShapeEnum.RECTANGLE;
			drawingCanvas.resetPath();
		} else if(id == R.id.shape_square) {
			drawingCanvas.shape = ShapeEnum.SQUARE;
			drawingCanvas.resetPath();
		} else if(id == R.id.shape_circle) {
			drawingCanvas.shape = ShapeEnum.CIRCLE;
			drawingCanvas.resetPath();
		} else if(id == R.id.shape_triangle) {
			drawingCanvas.shape = ShapeEnum.TRIANGLE;
			drawingCanvas.resetPath();
		} else
			return super.onOptionsItemSelected(item);

    	return false;

    }

	/**
	 * Request code 10 is matched in onActivityResult, which then treats fileName as holding the
	 * new picture.
	 */
	protected void takePicture() {
		PictureHelper.takePicture(this, 10, fileName);
	}

	/**
	 * Request code 20 marks a gallery result, whose content is copied over fileName.
	 */
	protected void browseGallery() {
		PictureHelper.openGallery(this, 20);
	}

	/**
	 * On success, both request codes leave the new image at this.fileName, and the canvas reloads
	 * it as a non-blank bitmap, discarding any strokes. The reload at the end runs for every
	 * successful request code, including those passed to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// This local shadows the field; the reload below reads the field explicitly.
			String fileName = null;
			switch (requestCode) {
			case 10:
				fileName =  this.fileName;
				ImageUtils.handleTakenImage(fileName, imageResolution);
				break;
			case 20:
				try {
					fileName = this.fileName;
					InputStream inputStream = null;
					try {
						final Uri imgData = data.getData();
						// The picked content URI is streamed into the file at fileName,
						// overwriting the image being drawn on.
						inputStream = getContentResolver().openInputStream(imgData);
						FileUtils.copyInputStreamToFile(inputStream, new File(fileName));
						ImageUtils.handleTakenImage(fileName, imageResolution);
					} finally {
						// closeQuietly also tolerates a null stream when openInputStream threw.
						IOUtils.closeQuietly(inputStream);
					}
				} catch (final Exception e) {
					// After a failure the canvas is still reloaded from whatever file is currently
					// at fileName.
					Log.e("DrawingActivity", "Failed to retrieve image from the gallery", e);
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}

			if (!TextUtils.isEmpty(fileName)) {
			}

			// Passing false means a later reset restores this image instead of blanking the
			// canvas.
			drawingCanvas.setBitmap(loadBitmap(this.fileName), false);
			drawingCanvas.invalidate();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * The seek bar position plus the offset becomes the brush size; for example, progress 45 saves
	 * and applies 50. Cancel leaves both the setting and the paint unchanged.
	 */
	private void showBrushSizeDialog() {
		
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.brush_size_dialog, null);

		final SeekBar seekBar = (SeekBar) layout.findViewById(R.id.seekBar);
		seekBar.setMax(100);
		seekBar.setProgress(Settings.getInstance().getBrushSize() - BRUSH_SIZE_SEEKBAR_OFFSET);
		
		AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppThemeAlertDialog)
				.setView(layout)
				.setTitle(R.string.brush_size)
				.setCancelable(true)
				.setPositiveButton(R.string.yes, 
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								int brushSize = seekBar.getProgress() + BRUSH_SIZE_SEEKBAR_OFFSET;
								Settings.getInstance().setBrushSize(brushSize);
								drawingCanvas.setBrushSize(brushSize);
							}

						})
				.setNeutralButton(R.string.cancel, null)
				.create();
		
		dialog.show();
	}

    /**
     * The picked color is stored in the field and in Settings. No redraw is needed, because
     * onTouchEvent copies brushColor into the paint on every event.
     */
    private void showBrushColorDialog() {
        ColorPickerDialog colorPickerDialog = new ColorPickerDialog(this, brushColor);
        colorPickerDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                brushColor = color;

                Settings.getInstance().setLastBrushColor(brushColor);

                if(changeColorItem != null)
                    changeColorItem.setIcon(createColorIcon(brushColor));
            }
        });

        colorPickerDialog.setAlphaSliderVisible(false);
        colorPickerDialog.setHexValueEnabled(true);

        colorPickerDialog.show();
    }

    /**
     * Picking a background color wipes the drawing: clearCanvas drops the current bitmap and fills
     * a new view-sized one with the new color.
     */
    private void showBackgroundColorDialog() {

        ColorPickerDialog colorPickerDialog = new ColorPickerDialog(this, backgroundColor);
        colorPickerDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                backgroundColor = color;

                Settings.getInstance().setLastBackgroundColor(backgroundColor);

                if(backgroundColorItem != null)
                    backgroundColorItem.setIcon(createColorIcon(backgroundColor));

                drawingCanvas.clearCanvas();
            }
        });

        colorPickerDialog.setAlphaSliderVisible(false);
        colorPickerDialog.setHexValueEnabled(true);

        colorPickerDialog.show();
    }

    /**
     * Builds a square swatch 31 * density pixels wide, e.g. 62x62 at density 2, with a two-pixel
     * gray border around the color. The loop visits only cells with j >= i and mirrors each one to
     * (j, i); because the border test is symmetric, this still covers the whole square.
     */
    private Drawable createColorIcon(int color) {
        int size = (int) (31 * pixelDensity);
        Bitmap iconBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        int width = iconBitmap.getWidth();
        int height = iconBitmap.getHeight();
        for (int i = 0; i < width; ++i) {
            for (int j = i; j < height; ++j) {
                int pixelColor = Color.GRAY;

                // A pixel is interior only if both coordinates lie in 2..size-3.
                if (i > 1 && j > 1 && i < width - 2 && j < height - 2)
                    pixelColor = color;

                iconBitmap.setPixel(i, j, pixelColor);
                if (i != j) {
                    iconBitmap.setPixel(j, i, pixelColor);
                }
            }
        }

        return new BitmapDrawable(getResources(), iconBitmap);
    }

    /**
     * Returning true keeps the menu displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);

    	return true;
    }

    /**
     * Saves the view's bitmap, or the drawing cache when there is none, under a name where ".jpg"
     * is replaced by "_draw.jpg", so "/a/p.jpg" becomes "/a/p_draw.jpg". On success it returns the
     * caller's own intent with RESULT_OK and finishes. On an IOException the activity stays open,
     * shows the error and sets RESULT_CANCELED.
     */
    private void saveDrawing() {
        Bitmap bitmap = drawingCanvas.getBitmap() == null ? drawingCanvas.getDrawingCache() : drawingCanvas.getBitmap();

        try {
            ImageUtils.saveToFile(bitmap, fileName.replace(".jpg", "_draw.jpg"), null, null, null, null);
            setResult(RESULT_OK, getIntent());
            finish();
        } catch (IOException e) {
            Log.e("DrawingActivity", "Failed to save the drawing", e);
            Crashlytics.logException(e);
            alert(e.toString());
            setResult(RESULT_CANCELED);
        }
    }

	/**
	 * Keeps originalBitmap as given and drawBitmap as an RGB_565 copy that the canvas field paints
	 * into. Shapes are committed on ACTION_UP, and smooth lines on every ACTION_MOVE. onDraw
	 * scales drawBitmap to fit the view and adds the gesture preview.
	 */
	private  class DrawingCanvas  extends View {

		/**
		 * Targets drawBitmap when one exists; otherwise it is a Canvas with no backing bitmap.
		 */
		private Canvas canvas = null;
		private final Paint paint;
		private Path path;
		/**
		 * Kept unmodified so that reset can copy it again.
		 */
		private Bitmap originalBitmap; 
		private Bitmap drawBitmap;

		private float brushSize = Settings.getInstance().getBrushSize();
		private float currentX;
		private float currentY;
		/**
		 * scale is the smaller of the two axis ratios, so the whole bitmap fits the view without
		 * distortion.
		 */
		float scaleX = 1;
		float scaleY = 1;
		float scale = 1;

		private ShapeEnum shape = ShapeEnum.SMOOTHLINE;
		/**
		 * Decides whether reset refills the background color or restores originalBitmap.
		 */
		public boolean blankCanvas = false;

		/**
		 * True while a gesture is in progress and onDraw should paint its preview.
		 */
		protected boolean drawing = false;

		public DrawingCanvas(Context context, Bitmap bitmap) {
			super(context);

			// This runs before paint is assigned, which is why setBitmap checks paint for null;
			// bitmap filtering is therefore not set at construction.
			setBitmap(bitmap, bitmap == null);
			
			path = new Path();

			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(true);
			paint.setColor(brushColor);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(brushSize);
		}

		public void setBrushSize(int brushSize) {
			this.brushSize = brushSize;

			paint.setStrokeWidth(brushSize);
		}

		/**
		 * Needs a laid-out view, because Bitmap.createBitmap rejects a zero width or height;
		 * onSizeChanged calls it only after a size is known.
		 */
		public void clearCanvas() {
			blankCanvas = true;

			recycleBitmap();

			Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);

			// setBitmap copies this bitmap, so this one becomes originalBitmap and the background
			// fill goes into the copy.
			setBitmap(bitmap, true);

			Paint paint = new Paint();
			paint.setColor(backgroundColor);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawPaint(paint);

			invalidate();
		}
		
		/**
		 * Frees drawBitmap and resets the scale, swallowing any exception. originalBitmap is left
		 * alone so that reset can still use it.
		 */
		private void recycleBitmap() {
			if (this.drawBitmap != null)
			{
				try {
					this.drawBitmap.recycle();
					this.drawBitmap = null;
					resetScale();
				}
				catch (Exception e)
				{
				}
			}
		}

        /**
         * The blank flag is set when requested or when the bitmap is null. The order matters:
         * store the original, free the old copy, then build the new copy. Any exception is logged
         * rather than thrown.
         */
        public void setBitmap(Bitmap bitmap, boolean isBlank) {
            try {
                this.blankCanvas = isBlank || bitmap == null;
                this.originalBitmap = bitmap;

                recycleBitmap();

                applyBitmap(bitmap);

                if (paint != null) {
                    // Bitmap filtering is enabled only when there is a bitmap to draw.
                    paint.setFilterBitmap(drawBitmap != null);
                }
            }  catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

		/**
		 * Copies the bitmap into a same-size RGB_565 bitmap, which drops any alpha channel, and
		 * points canvas at the copy. The scale is recomputed against the current view size; that
		 * size may still be zero, which gives scale 1 until onSizeChanged.
		 */
		private void applyBitmap(Bitmap bitmap)
		{
			if (bitmap != null)
			{
                Bitmap renderBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
                canvas = new Canvas(renderBitmap);
                canvas.drawBitmap(bitmap, 0, 0, null);
				this.drawBitmap = renderBitmap;

                updateScale(getWidth(), getHeight());
			}
			else
			{
				// Strokes drawn on this bitmap-less canvas are not kept; the first layout then
				// replaces it with a cleared bitmap.
				this.canvas = new Canvas();
                resetScale();
			}
		}
		
		public Bitmap getBitmap()
		{
			return this.drawBitmap;
		}

		/**
		 * On the first layout with no bitmap, a background-filled one is created; the scale is
		 * then recomputed for the new size.
		 */
		@Override
		protected void onSizeChanged(int w, int h, int oldw,
				int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);

			if(this.drawBitmap == null) {
				clearCanvas();
			}

            updateScale(w, h);
		}

        /**
         * Example: a 1080x1920 view and a 2160x2880 bitmap give scaleX 0.5 and scaleY 0.667, so
         * scale is 0.5 and the image is drawn 1080x1440 from the top-left corner.
         */
        private void updateScale(int w, int h) {
            if(w != 0 & this.drawBitmap != null & h != 0) {
                this.scaleX = (float)w / (float)this.drawBitmap.getWidth();
                this.scaleY = (float)h / (float)this.drawBitmap.getHeight();

                this.scale = scaleX > scaleY ? scaleY : scaleX;
            } else {
                resetScale();
            }
        }

        private void resetScale() {
            this.scaleX = 1;
            this.scaleY = 1;
            this.scale = 1;
        }

		/**
		 * The scale stays applied to the canvas while the preview is drawn, so previews use the
		 * same bitmap coordinates as committed strokes.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			if (drawBitmap != null) {
                canvas.scale(this.scale, this.scale);
                canvas.drawBitmap(drawBitmap, 0, 0, null);
			}

			if(drawing) {
				switch (shape) {
				case LINE:
					drawLinePreview(canvas);
					break;
				case RECTANGLE:
					drawRectanglePreview(canvas);
					break;
				case SQUARE:
					drawSquarePreview(canvas);
					break;
				case CIRCLE:
					drawCirclePreview(canvas);
					break;
				case TRIANGLE:
					drawTrianglePreview(canvas);
					break;
                case SMOOTHLINE:
                    canvas.drawPath(path, paint);
                    break;
				}
			}
		}

        /**
         * Clears the path, then either refills the background or copies originalBitmap again;
         * either way all strokes are discarded.
         */
        public void reset() {
			path.reset();

			if(blankCanvas) {
				clearCanvas();
			} else {
                setBitmap(originalBitmap, false);
			}

			invalidate();
		}

		/**
		 * Touch coordinates are divided by the scale to get bitmap pixels; at scale 0.5, a touch
		 * at x 300 maps to x 600. Returning true keeps the MOVE and UP events of the gesture
		 * coming.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent evt) {
			paint.setColor(brushColor);

			this.currentX = evt.getX() / this.scale;
			this.currentY = evt.getY() / this.scale;

			switch (shape) {
			case LINE:
				handleLineTouch(evt.getAction());
				break;
			case RECTANGLE:
				handleRectangleTouch(evt.getAction());
				break;
			case SQUARE:
				handleSquareTouch(evt.getAction());
				break;
			case CIRCLE:
				handleCircleTouch(evt.getAction());
				break;
			case TRIANGLE:
				handleTriangleTouch(evt.getAction());
				break;
			case SMOOTHLINE:
				handleSmoothLineTouch(evt.getAction());
				break;
			}

			return true;
		}

		/**
		 * Gesture state shared by all shapes: the start point, the triangle's touch counter and
		 * the triangle's second vertex.
		 */
		protected float startX;
		protected float startY;
		int pointCount = 0;
		float lastX = 0, lastY = 0;


		/**
		 * Called on every shape change, so no path or triangle progress carries over between
		 * shapes.
		 */
		protected void resetPath() {
			path = new Path();
			pointCount = 0;
		}

		// ======================= LINE =========================

		private void drawLinePreview(Canvas previewCanvas) {
			// The preview appears only once the finger is at least 4 bitmap pixels from the start
			// on either axis.
			float dx = Math.abs(currentX - startX);
			float dy = Math.abs(currentY - startY);
			if (dx >= 4 || dy >= 4) {
				previewCanvas.drawLine(startX, startY, currentX, currentY, paint);
			}
		}

		/**
		 * The line is committed only on ACTION_UP; DOWN and MOVE just trigger preview redraws.
		 */
		private void handleLineTouch(int eventType) {
			switch (eventType) {
			case MotionEvent.ACTION_DOWN:
				drawing = true;
				startX = currentX;
				startY = currentY;

				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				drawing = false;
				canvas.drawLine(startX, startY, currentX, currentY, paint);
				invalidate();
				break;
			}
		}

		// ======================= SMOOTH LINE =========================

		private void handleSmoothLineTouch(int eventType) {
			// Builds a curve from quadratic segments that use the previous point as the control
			// and end at the midpoint. For example, from (0,0) a move to (10,0) adds
			// quadTo(0,0,5,0) and the start point becomes (10,0). Moves under 4 pixels only
			// redraw.
			float x = currentX;
			float y = currentY;

			switch (eventType) {
				case MotionEvent.ACTION_DOWN:
					drawing = true;

					if (drawBitmap == null)
						path = new Path();

					path.reset();
					startX = x;
					startY = y;
					path.moveTo(x, y);
					invalidate();
					break;
				case MotionEvent.ACTION_MOVE:
					float dx = Math.abs(x - startX);
					float dy = Math.abs(y - startY);
					if (dx >= 4 || dy >= 4) {
						path.quadTo(startX, startY, (x + startX) / 2, (y + startY) / 2);
						startX = x;
						startY = y;
					}
					// The path is painted into the bitmap on every move, so the stroke is
					// committed as it grows.
					canvas.drawPath(path, paint);
					invalidate();
					break;
				case MotionEvent.ACTION_UP:
					drawing = false;
					// The final lineTo reaches the last accepted point, which the midpoint curves
					// stop short of.
					path.lineTo(startX, startY);
					canvas.drawPath(path, paint); // commit the path to our offscreen bitmap

					// Without a bitmap the path is kept here and replaced on the next ACTION_DOWN.
					if(null != drawBitmap)
						path.reset();

					invalidate();
					break;
			}
		}

		// ======================= TRIANGLE =========================

		private void drawTrianglePreview(Canvas canvas) {
			float x = currentX;
			float y = currentY;

			if (pointCount < 3) {
				canvas.drawLine(startX, startY, x, y, paint);
			} else if (pointCount == 3) {
				canvas.drawLine(x, y, startX, startY, paint);
				canvas.drawLine(x, y, lastX, lastY, paint);
			}
		}

		/**
		 * A triangle takes two gestures, because pointCount rises on both DOWN and UP. First: DOWN
		 * makes 1 and records the start, UP makes 2, saves (lastX, lastY) and commits the first
		 * side. Second: DOWN makes 3 and starts the preview, UP makes 4, commits both closing
		 * sides and resets to 0.
		 */
		private void handleTriangleTouch(int eventType) {
			switch (eventType) {
			case MotionEvent.ACTION_DOWN:
				pointCount++;
				if (pointCount == 1) {
					drawing = true;
					startX = currentX;
					startY = currentY;
				} else if (pointCount == 3) {
					drawing = true;
				}
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				pointCount++;
				drawing = false;

				if (pointCount < 3) {
					lastX = currentX;
					lastY = currentY;

					canvas.drawLine(startX, startY, currentX, currentY, paint);
				} else if (pointCount >= 3) {
					canvas.drawLine(currentX, currentY, startX, startY, paint);
					canvas.drawLine(currentX, currentY, lastX, lastY, paint);
					pointCount = 0;
				}

				invalidate();
				break;
			}
		}

		// ===================== CIRCLE =========================

		private void drawCirclePreview(Canvas canvas) {
			// The circle is centered on the press point, with its radius being the distance to the
			// finger.
			canvas.drawCircle(startX, startY, distance(startX, startY, currentX, currentY), paint);
		}

		private void handleCircleTouch(int eventType) {
			switch (eventType) {
			case MotionEvent.ACTION_DOWN:
				drawing = true;
				startX = currentX;
				startY = currentY;
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				drawing = false;
				canvas.drawCircle(startX, startY, distance(startX, startY, currentX, currentY), paint);
				invalidate();
				break;
			}
		}

		/**
		 * Euclidean distance between the two points, in bitmap pixels.
		 */
		protected float distance(float x1, float y1, float x2, float y2) {
			return ((float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2)));
		}

		// =================== RECTANGLE =========================

		private void drawRectanglePreview(Canvas canvas) {
			drawRectangle(canvas, paint);
		}

		private void handleRectangleTouch(int eventType) {
			switch (eventType) {
				case MotionEvent.ACTION_DOWN:
					drawing = true;
					startX = currentX;
					startY = currentY;
					invalidate();
					break;
				case MotionEvent.ACTION_MOVE:
					invalidate();
					break;
				case MotionEvent.ACTION_UP:
					drawing = false;
					drawRectangle(canvas, paint);
					invalidate();
					break;
			}
		}

		/**
		 * Sorts the coordinates so the rect passed is (min x, min y, max x, max y) whatever the
		 * drag direction. For example, start (50,80) and current (10,20) give
		 * drawRect(10,20,50,80).
		 */
		private void drawRectangle(Canvas canvas, Paint paint) {
			float top = startX > currentX ? startX : currentX;
			float bottom = startX > currentX ? currentX : startX;
			float right = startY > currentY ? startY : currentY;
			float left = startY > currentY ?  currentY : startY;

			canvas.drawRect(bottom, left, top, right, paint);
		}

		// ================= SQUARE =========================

		private void drawSquarePreview(Canvas canvas) {
			drawRectanglePreview(canvas);
		}

		/**
		 * constrainSquare rewrites currentX and currentY before each preview and before the
		 * commit; the next touch event overwrites them again.
		 */
		private void handleSquareTouch(int eventType) {
			switch (eventType) {
			case MotionEvent.ACTION_DOWN:
				drawing = true;
				startX = currentX;
				startY = currentY;
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				constrainSquare(currentX, currentY);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				drawing = false;

				constrainSquare(currentX, currentY);
				drawRectangle(canvas, paint);
				invalidate();
				break;
			}
		}

		/**
		 * The side is the larger of the two drag distances, applied from the start point in the
		 * drag's direction on each axis. For example, start (100,100) and finger (130,60) give
		 * side 40 and corner (140,60).
		 */
		protected void constrainSquare(float x, float y) {
			float shortSide = Math.max(Math.abs(startX - x), Math.abs(startY - y));
			float newX = startX - x < 0 ? startX + shortSide : startX - shortSide;
			float newY = startY - y < 0 ? startY + shortSide : startY - shortSide;

			currentX = newX;
			currentY = newY;
		}
	}

	/**
	 * Drawing modes chosen from the menu; the canvas starts in SMOOTHLINE.
	 */
	public enum ShapeEnum
	{
		LINE, RECTANGLE, SQUARE, CIRCLE, TRIANGLE, SMOOTHLINE
	}

}
