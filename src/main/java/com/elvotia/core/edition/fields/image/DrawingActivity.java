/*
 * Lets the user draw lines, rectangles, squares, circles, triangles or freehand strokes over an
 * image read from the file path in the intent, or over a plain background colour when no image
 * decodes, then saves the result under the same path with "_draw" before ".jpg". onCreate reads
 * the last colours from Settings, loads the bitmap rotated by its EXIF orientation and adds an
 * inner DrawingView. The options menu changes the shape, colours and brush size, clears the
 * drawing, or replaces the image from the camera or gallery; both write into filePath and then
 * reload it. DrawingView keeps a working bitmap with its own canvas: finished shapes are drawn
 * into it in bitmap coordinates, and onDraw scales it to fit the view and draws the shape in
 * progress on top.
 */
package com.elvotia.core.edition.fields.image;

import android.Manifest;
import android.app.Activity;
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
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.media.ExifInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.crashlytics.android.Crashlytics;
import com.elvotia.core.R;
import com.elvotia.core.common.BaseActivity;
import com.elvotia.core.common.extensions.ActivityKt;
import com.elvotia.core.edition.ImageUtils;
import com.elvotia.core.settings.Settings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class DrawingActivity extends BaseActivity {

    public static final String FILENAME_KEY = "file_name";
    public static final String IMAGE_RESOLUTION = "image_resolution";
    /**
     * The seek bar shows the brush size minus this offset, so a saved size of 12 appears as
     * progress 7.
     */
    public static int BRUSH_SIZE_SEEKBAR_OFFSET = 5;

    /**
     * Request codes that onActivityResult uses to tell a camera capture from a gallery pick.
     */
    private static final int CAMERA_PIC_REQUEST = 10;
    private static final int GALLERY_PICK_REQUEST = 20;

    DrawingView drawingView;
    MenuItem changeColorItem = null;
    MenuItem useBackgroundColorItem = null;

    /**
     * Path of the image being edited; camera captures and gallery picks are written to this same
     * file, and the saved drawing is named after it.
     */
    private String filePath;
    private String imageResolution;
    /**
     * Screen density, used by createBrushIcon to size the menu icons in pixels.
     */
    private float density;

    /**
     * Defaults only; onCreate replaces both colours with the last ones stored in Settings.
     */
    int brushColor = Color.BLACK;
    int backgroundColor = Color.WHITE;

    /**
     * Drawing mode kept in DrawingView.shape; it selects the touch handling in onTouchEvent and
     * the preview in onDraw.
     */
    public enum ShapeEnum {
        LINE,
        RECTANGLE,
        SQUARE,
        CIRCLE,
        TRIANGLE,
        SMOOTHLINE
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only successful results are handled here; anything else goes to super.
        if (resultCode == Activity.RESULT_OK) {
            String imagePath = null;

            switch (requestCode) {
                case CAMERA_PIC_REQUEST:
                    imagePath = filePath;

                    // The camera has already written to filePath, so only the stored resolution is
                    // handed to ImageUtils.handleTakenImage together with that path.
                    ImageUtils.handleTakenImage(imagePath, imageResolution);
                    break;
                case GALLERY_PICK_REQUEST:
                    InputStream is = null;
                    try {
                        imagePath = filePath;
                        Uri uri = intent.getData();
                        is = getContentResolver().openInputStream(uri);
                        // Overwrites the file at filePath with the picked content before it is
                        // processed and reloaded.
                        FileUtils.copyInputStreamToFile(is, new File(imagePath));
                        ImageUtils.handleTakenImage(imagePath, imageResolution);
                    } catch (Exception e) {
                        Log.e("DrawingActivity", "Failed to retrieve image from the gallery", e);
                        // Clearing the path makes the check below return early, so the view keeps
                        // its current image after a failed pick.
                        imagePath = null;
                        alert(e.toString());
                    } finally {
                        // Runs on success and on failure; closeQuietly also accepts the null
                        // stream left when opening failed.
                        IOUtils.closeQuietly(is);
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, intent);
                    break;
            }

            // Also catches the default branch, where imagePath stays null after the result is
            // passed to super.
            if (TextUtils.isEmpty(imagePath)) {
                return;
            }

            // Passing false marks the view as image-backed, so clearDrawing restores this newly
            // loaded picture and not a blank background.
            drawingView.setBitmap(loadBitmap(filePath), false);
            drawingView.invalidate();
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        DrawingActivityPermissions.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @NeedsPermission(Manifest.permission.CAMERA)
    public void takePicture() {
        ActivityKt.takePicture(this, filePath, CAMERA_PIC_REQUEST);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawing_activity);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar2);
        if (myToolbar != null) {
            this.setSupportActionBar(myToolbar);
            this.getSupportActionBar().setDisplayShowTitleEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        this.brushColor = Settings.getInstance().getLastBrushColor();
        this.backgroundColor = Settings.getInstance().getLastBackgroundColor();

        this.filePath = this.getIntent().getStringExtra(FILENAME_KEY);
        this.imageResolution = this.getIntent().getStringExtra(IMAGE_RESOLUTION);

        // Can be null when the file is missing or not decodable; DrawingView then treats itself as
        // blank and fills the background once it has a size.
        Bitmap image = loadBitmap(filePath);

        drawingView = new DrawingView(this, image);
        // Lets the save action fall back to getDrawingCache when the view has no working bitmap.
        drawingView.setDrawingCacheEnabled(true);
        ViewGroup container = (ViewGroup) findViewById(R.id.container);
        container.addView(drawingView);

        density = getResources().getDisplayMetrics().density;

        getWindow().getAttributes().format = PixelFormat.RGBA_8888;
    }

    /**
     * Decodes at full size in ARGB_8888 without density scaling, then rotates by the EXIF
     * orientation. For example, ORIENTATION_ROTATE_90 gives 90 degrees, while normal, unknown or
     * mirrored orientations keep 0. If reading the EXIF data fails, the exception is logged to
     * Crashlytics and the unrotated bitmap is returned.
     */
    private Bitmap loadBitmap(String filename) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inDither = false;
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opt.inScaled = false;

        Bitmap bitmap = BitmapFactory.decodeFile(filename, opt);
        try {
            ExifInterface ei = new ExifInterface(filename);
            int rotate = 0;
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
            }

            bitmap = ImageUtils.transformResult(bitmap, rotate);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return bitmap;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.drawing_option_menu, menu);

        // Each menu item's icon is a swatch of its current colour, built by createBrushIcon.
        changeColorItem = menu.findItem(R.id.changeColor);
        changeColorItem.setIcon(createBrushIcon(brushColor));

        useBackgroundColorItem = menu.findItem(R.id.useBackgroundColor);
        useBackgroundColorItem.setIcon(createBrushIcon(backgroundColor));

        return true;
    }

    /**
     * Builds a square icon filled with the given color and surrounded by a gray border.
     */
    final Drawable createBrushIcon(int color) {
        // A 31 dp square; at density 2 it is 62 pixels wide.
        int size = (int) (31 * density);
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        int width = result.getWidth();
        int height = result.getHeight();

        // Visits only cells with y >= x and mirrors each one to (y, x), so the whole square is
        // covered while the diagonal is written once. Cells within two pixels of any edge are
        // gray; with size 62, columns and rows 2 to 59 take the given colour.
        for (int x = 0; x < width; x++) {
            for (int y = x; y < height; y++) {
                int c = x > 1 && y > 1 && x < width - 2 && y < height - 2 ? color : Color.GRAY;
                result.setPixel(x, y, c);
                if (x != y) {
                    result.setPixel(y, x, c);
                }
            }
        }

        return new BitmapDrawable(getResources(), result);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays false for every item handled in this method; only unhandled items take the result
        // of super.
        boolean ret = false;
        // Clearing asks for confirmation first, because it discards all strokes.
        if (item.getItemId() == R.id.clear) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AppThemeAlertDialog);
            alert.setTitle(R.string.warning);
            alert.setMessage(R.string.doc_delete_drawing_confirmation);
            alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    drawingView.clearDrawing();
                }
            });
            alert.setNegativeButton(android.R.string.no, null);
            alert.create().show();
        } else if (item.getItemId() == R.id.save) {
            Bitmap finalImage = drawingView.getBitmap();
            if (finalImage == null) {
                // The drawing cache is used only when the view has no working bitmap.
                finalImage = drawingView.getDrawingCache();
            }
            try {
                // replace affects every ".jpg" in the path; a path without ".jpg" gives the same
                // name, so the source file is overwritten.
                String name = filePath.replace(".jpg", "_draw.jpg");
                ImageUtils.saveToFile(finalImage, name, null, null, null, null);
                setResult(Activity.RESULT_OK, this.getIntent());
                this.finish();
            } catch (IOException e) {
                Log.e("DrawingActivity", "Failed to save the drawing", e);
                Crashlytics.logException(e);
                alert(e.toString());
                // On failure the activity stays open, so the user can try saving again.
                setResult(Activity.RESULT_CANCELED);
            }
        } else if (item.getItemId() == R.id.changeColor) {
            ColorPickerDialog brushColorPickerDialog = new ColorPickerDialog(DrawingActivity.this, brushColor);
            brushColorPickerDialog.setOnColorChangedListener(new ForegroundColorListener(this));
            brushColorPickerDialog.setAlphaSliderVisible(false);
            brushColorPickerDialog.setHexValueEnabled(true);
            brushColorPickerDialog.show();
        } else if (item.getItemId() == R.id.brushSize) {
            final View contentView = getLayoutInflater().inflate(R.layout.brush_size_dialog, null);
            SeekBar seekBar = (SeekBar) contentView.findViewById(R.id.seekBar);
            seekBar.setMax(100);
            // The seek bar runs from 0 to 100, so with the offset of 5 it covers brush sizes 5 to
            // 105.
            seekBar.setProgress(Settings.getInstance().getBrushSize() - BRUSH_SIZE_SEEKBAR_OFFSET);

            AlertDialog.Builder brushSizeBuilder = new AlertDialog.Builder(this, R.style.AppThemeAlertDialog);
            brushSizeBuilder.setView(contentView)
                    .setTitle(R.string.brush_size)
                    .setCancelable(true)
                    .setPositiveButton(R.string.yes, new BrushSizeDialogListener(this, seekBar))
                    .setNeutralButton(R.string.cancel, null);
            brushSizeBuilder.create().show();
        } else if (item.getItemId() == R.id.takePicture) {
            // The generated helper calls takePicture once the camera permission is held.
            DrawingActivityPermissions.takePictureWithPermission(this);
        } else if (item.getItemId() == R.id.browseGallery) {
            ActivityKt.openGallery(this, GALLERY_PICK_REQUEST);
        } else if (item.getItemId() == R.id.useBackgroundColor) {
            Log.e("DrawingActivity", "useColor");
            ColorPickerDialog colorPickerDialog = new ColorPickerDialog(DrawingActivity.this, this.backgroundColor);
            colorPickerDialog.setOnColorChangedListener(new BackgroundColorListener(this));
            colorPickerDialog.setAlphaSliderVisible(false);
            colorPickerDialog.setHexValueEnabled(true);
            colorPickerDialog.show();
        } else if (item.getItemId() == R.id.shape_smoothline) {
            // Every shape change also calls resetPath, so an unfinished path or half-drawn
            // triangle does not carry over into the new mode.
            drawingView.shape = ShapeEnum.SMOOTHLINE;
            drawingView.resetPath();
        } else if (item.getItemId() == R.id.shape_line) {
            drawingView.shape = ShapeEnum.LINE;
            drawingView.resetPath();
        } else if (item.getItemId() == R.id.shape_rectangle) {
            drawingView.shape = ShapeEnum.RECTANGLE;
            drawingView.resetPath();
        } else if (item.getItemId() == R.id.shape_square) {
            drawingView.shape = ShapeEnum.SQUARE;
            drawingView.resetPath();
        } else if (item.getItemId() == R.id.shape_circle) {
            drawingView.shape = ShapeEnum.CIRCLE;
            drawingView.resetPath();
        } else if (item.getItemId() == R.id.shape_triangle) {
            drawingView.shape = ShapeEnum.TRIANGLE;
            drawingView.resetPath();
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    class DrawingView extends View {

        /**
         * Image handed to setBitmap; clearDrawing copies it again when the view is not blank.
         */
        private Bitmap originalBitmap;
        private final Paint paint;
        private Path path;

        /**
         * Working copy that holds every finished stroke, drawn into it through the canvas field
         * below.
         */
        private Bitmap bitmap;
        private Canvas canvas = null;

        private float strokeWidth = Settings.getInstance().getBrushSize();

        /**
         * scaleX and scaleY compare the view size with the bitmap size, and scale takes the
         * smaller one so the whole bitmap fits with its aspect ratio kept. For a 1080x1920 view
         * and a 2160x2880 bitmap, scaleX is 0.5, scaleY is about 0.67 and scale is 0.5.
         */
        float scaleX = 1;
        float scaleY = 1;
        float scale = 1;

        /**
         * Start and end of the current gesture, in bitmap coordinates (touch position divided by
         * scale).
         */
        protected float startX;
        protected float startY;
        private float endX;
        private float endY;

        private ShapeEnum shape = ShapeEnum.SMOOTHLINE;

        /**
         * True when the view shows a filled background colour and no loaded image; clearDrawing
         * uses it to choose between refilling and restoring originalBitmap.
         */
        public boolean isBlank = false;

        protected boolean isDrawing = false;

        /**
         * Counts touch downs and ups in TRIANGLE mode; it goes from 0 up to 4, and the fourth
         * event closes the triangle.
         */
        int pointCount = 0;

        /**
         * Holds the point where the first triangle drag ended, which becomes the second vertex.
         */
        float thirdX = 0;
        float thirdY = 0;

        public DrawingView(Context context, Bitmap bitmap) {
            super(context);

            // Runs before paint is assigned, which is why setBitmap checks paint for null.
            setBitmap(bitmap, bitmap == null);

            path = new Path();
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setColor(brushColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(strokeWidth);
        }

        /**
         * Copies the image into a new RGB_565 bitmap, so strokes never touch originalBitmap, which
         * stays available for clearDrawing. With null, the canvas has no bitmap until
         * fillBackground supplies one.
         */
        private void applyBitmap(Bitmap bitmap) {
            if (bitmap != null) {
                Bitmap emptyBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
                canvas = new Canvas(emptyBitmap);
                canvas.drawBitmap(bitmap, 0, 0, null);
                this.bitmap = emptyBitmap;
                updateScale(getWidth(), getHeight());
            } else {
                canvas = new Canvas();
                resetScale();
            }
        }

        /**
         * Sorts the corners, so drawRect always gets left below right and top below bottom
         * whatever direction the drag went.
         */
        private void drawRectangle(Canvas canvas, Paint paint) {
            float x1 = startX > endX ? startX : endX;
            float x2 = startX > endX ? endX : startX;
            float y1 = startY > endY ? startY : endY;
            float y2 = startY > endY ? endY : startY;
            canvas.drawRect(x2, y2, x1, y1, paint);
        }

        private void resetScale() {
            scaleX = scaleY = scale = 1.0f;
        }

        private void updateScale(int width, int height) {
            // Before layout the view size is 0, which leaves the scale at 1 until onSizeChanged
            // supplies real dimensions.
            final boolean sizeDefined = (width != 0) & (height != 0);
            if ((bitmap != null) & sizeDefined) {
                scaleX = width / (float)bitmap.getWidth();
                scaleY = height / (float)bitmap.getHeight();
                scale = (scaleX > scaleY) ? scaleY : scaleX;
            } else {
                resetScale();
            }
        }

        /**
         * Turns the drag into a square: the side is the longer of the two drag distances, laid out
         * in the drag direction. From start (10,10) to touch (40,25) the side is 30 and the end
         * becomes (40,40).
         */
        protected void updateEndPoint(float x, float y) {
            float size = Math.max(Math.abs(startX - x), Math.abs(startY - y));
            endX = (startX - x < 0) ? (startX + size) : (startX - size);
            endY = (startY - y < 0) ? (startY + size) : (startY - size);
        }

        protected float distance(float x1, float y1, float x2, float y2) {
            return (float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
        }

        /**
         * A blank view is refilled with the current background colour; otherwise a fresh copy of
         * originalBitmap replaces every stroke.
         */
        public void clearDrawing() {
            path.reset();
            if (isBlank) {
                fillBackground();
            } else {
                setBitmap(this.originalBitmap, false);
            }
            invalidate();
        }

        public Bitmap getBitmap() {
            return this.bitmap;
        }

        /**
         * Needs a non-zero view size, because Bitmap.createBitmap rejects a width or height of 0;
         * onSizeChanged calls it only after layout has given the view a size.
         */
        public void fillBackground() {
            isBlank = true;
            if (this.bitmap != null) {
                try {
                    this.bitmap.recycle();
                    this.bitmap = null;
                    resetScale();
                } catch (Exception e) {
                }
            }
            // Passing true keeps isBlank set; the new bitmap is then copied by applyBitmap, and
            // the copy is what gets filled.
            this.setBitmap(Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565), true);

            Paint paint = new Paint();
            // Reads backgroundColor when called, so every fill or clear uses the colour chosen
            // most recently.
            paint.setColor(backgroundColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPaint(paint);
            invalidate();
        }

        public void setBitmap(Bitmap bitmap, boolean isBlank) {
            try {
                // A null bitmap always counts as blank, whatever the caller passed.
                this.isBlank = isBlank || bitmap == null;
                this.originalBitmap = bitmap;

                // Recycles only the previous working copy; the bitmap being passed in becomes
                // originalBitmap and is copied, never drawn on.
                if (this.bitmap != null) {
                    try {
                        this.bitmap.recycle();
                        this.bitmap = null;
                        resetScale();
                    } catch (Exception e) {
                    }
                }
                applyBitmap(bitmap);

                if (paint != null) {
                    paint.setFilterBitmap(this.bitmap != null);
                }
            } catch (Exception e) {
                // Any failure is only logged, so the view can keep part of the new state, such as
                // the updated isBlank and originalBitmap.
                Crashlytics.logException(e);
            }
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // With no image loaded, the first real size creates a blank background of exactly the
            // view's size.
            if (bitmap == null ) {
                fillBackground();
            }
            updateScale(width, height);
        }

        protected void resetPath() {
            path = new Path();
            pointCount = 0;
        }

        public void setStrokeWidth(int strokeWidth) {
            this.strokeWidth = strokeWidth;
            this.paint.setStrokeWidth(this.strokeWidth);
        }

        /**
         * The scale set here applies both to the working bitmap and to the preview shape, because
         * both use bitmap coordinates.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            if (bitmap != null) {
                canvas.scale(scale, scale);
                canvas.drawBitmap(bitmap, 0, 0, null);
            }

            if (isDrawing) {
                switch (shape) {
                    case LINE:
                        float l = Math.abs(endX - startX);
                        float h = Math.abs(endY - startY);
                        // A line shorter than 4 pixels on both axes is not previewed.
                        if (l < 4 && h < 4) {
                            return;
                        }
                        canvas.drawLine(startX, startY, endX, endY, paint);
                        return;

                    case RECTANGLE:
                        drawRectangle(canvas, paint);
                        return;
                    case SQUARE:
                        drawRectangle(canvas, paint);
                        return;

                    case CIRCLE:
                        canvas.drawCircle(startX, startY, distance(startX, startY, endX, endY), paint);
                        return;
                    case TRIANGLE:
                        // Preview for the first drag shows one side; once the third point is
                        // pressed, it shows the two sides that join the current point to both
                        // fixed vertices.
                        if (pointCount < 3) {
                            canvas.drawLine(startX, startY, endX, endY, paint);
                        } else if (pointCount == 3) {
                            canvas.drawLine(endX, endY, startX, startY, paint);
                            canvas.drawLine(endX, endY, thirdX, thirdY, paint);
                        }
                        return;

                    case SMOOTHLINE:
                        canvas.drawPath(path, paint);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            final int action = event.getAction();

            // The colour is read on every event, so a colour picked in the dialog applies from the
            // next touch on.
            paint.setColor(brushColor);

            // Converts view coordinates to bitmap coordinates; at scale 0.5 a touch at x 300 maps
            // to x 600.
            endX = event.getX() / scale;
            endY = event.getY() / scale;

            switch (shape) {
                case LINE:
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            isDrawing = true;
                            startX = endX;
                            startY = endY;
                            invalidate();
                            break;

                        case MotionEvent.ACTION_MOVE:
                            invalidate();
                            break;

                        case MotionEvent.ACTION_UP:
                            isDrawing = false;
                            canvas.drawLine(startX, startY, endX, endY, paint);
                            invalidate();
                            break;
                    }
                    return true;
                case RECTANGLE: {
                    switch (action) {
                        case MotionEvent.ACTION_DOWN: {
                            isDrawing = true;
                            startX = endX;
                            startY = endY;
                            invalidate();
                        }
                        break;
                        case MotionEvent.ACTION_MOVE:
                            invalidate();
                            break;
                        case MotionEvent.ACTION_UP: {
                            isDrawing = false;
                            drawRectangle(canvas, paint);
                            invalidate();
                        }
                        break;

                    }
                    return true;
                }

                case SQUARE: {
                    switch (action) {
                        case MotionEvent.ACTION_DOWN: {
                            isDrawing = true;
                            startX = endX;
                            startY = endY;
                            invalidate();
                        }
                        break;
                        case MotionEvent.ACTION_MOVE: {
                            // Squares adjust the end point on every move, so the preview and the
                            // final shape are both square.
                            updateEndPoint(endX, endY);
                            invalidate();
                        }
                        break;
                        case MotionEvent.ACTION_UP: {
                            isDrawing = false;
                            updateEndPoint(endX, endY);
                            drawRectangle(canvas, paint);
                            invalidate();
                        }
                        break;

                    }
                    return true;
                }

                case CIRCLE:
                    switch (action) {
                        case MotionEvent.ACTION_DOWN: {
                            isDrawing = true;
                            startX = endX;
                            startY = endY;
                            invalidate();
                        }
                        break;
                        case MotionEvent.ACTION_MOVE: {
                            invalidate();
                        }
                        break;
                        case MotionEvent.ACTION_UP: {
                            isDrawing = false;
                            canvas.drawCircle(startX, startY, distance(startX, startY, endX, endY), paint);
                            invalidate();
                        }
                        break;

                    }
                    return true;
                case TRIANGLE:
                    switch (action) {
                        case MotionEvent.ACTION_DOWN: {
                            // Sequence: the first down sets the first vertex; its up (count 2)
                            // stores the second vertex and draws the first side; the next down
                            // (count 3) restarts the preview; its up (count 4) draws the two
                            // closing sides and resets the count to 0.
                            pointCount++;
                            if (pointCount == 1) {
                                isDrawing = true;
                                startX = endX;
                                startY = endY;
                            } else if (pointCount == 3) {
                                isDrawing = true;
                            }

                            invalidate();
                        }
                        break;
                        case MotionEvent.ACTION_MOVE: {
                            invalidate();
                        }
                        break;
                        case MotionEvent.ACTION_UP: {
                            pointCount++;
                            isDrawing = false;
                            if (pointCount < 3) {
                                thirdX = endX;
                                thirdY = endY;
                                canvas.drawLine(startX, startY, thirdX, thirdY, paint);
                            } else if (pointCount >= 3) {
                                canvas.drawLine(endX, endY, startX, startY, paint);
                                canvas.drawLine(endX, endY, thirdX, thirdY, paint);
                                pointCount = 0;
                            }
                            invalidate();
                        }
                        break;

                    }
                    return true;
                case SMOOTHLINE:
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            isDrawing = true;

                            if (bitmap == null) {
                                path = new Path();
                            }
                            startX = endX;
                            startY = endY;
                            path.reset();
                            path.moveTo(endX, endY);
                            invalidate();
                            break;

                        case MotionEvent.ACTION_MOVE:
                            // Points closer than 4 pixels on both axes are skipped. Otherwise a
                            // quadratic curve is added with the previous point as control and the
                            // midpoint as end, which smooths the stroke.
                            float dX = Math.abs(endX - startX);
                            float dY = Math.abs(endY - startY);
                            if (dX >= 4 || dY >= 4) {
                                path.quadTo(startX, startY,
                                        (endX + startX) / 2,
                                        (endY + startY) / 2);
                                startX = endX;
                                startY = endY;
                            }
                            // The growing path is drawn into the working bitmap on each move, not
                            // only when the finger lifts.
                            canvas.drawPath(path, paint);
                            invalidate();
                            break;

                        case MotionEvent.ACTION_UP:
                            isDrawing = false;
                            // Ends the path at the last control point, since each quadTo stops at
                            // a midpoint short of it.
                            path.lineTo(startX, startY);
                            canvas.drawPath(path, paint);

                            if (bitmap != null) {
                                path.reset();
                            }
                            invalidate();
                            break;
                    }

                    return true;

                // Every ShapeEnum value has its own case above, so this branch only consumes the
                // event.
                default:
                    return true;
            }
        }
    }
}
