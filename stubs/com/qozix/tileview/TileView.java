// Stand-in for TileView (com.qozix.tileview.TileView): a plain pan/zoom view of a large image cut in tiles. It draws
// the tiles of the detail level nearest the current scale (decoded by the BitmapProvider), lays marker views out at
// their positions (in the coordinates given to defineBounds), and hands taps to the hotspots.
package com.qozix.tileview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.qozix.tileview.graphics.BitmapProvider;
import com.qozix.tileview.hotspots.HotSpot;
import com.qozix.tileview.tiles.Tile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TileView extends ViewGroup {
    private static final int TILE_SIZE = 256;

    private static final class MarkerPosition {
        final double x;
        final double y;
        final Float anchorX;
        final Float anchorY;

        MarkerPosition(double x, double y, Float anchorX, Float anchorY) {
            this.x = x;
            this.y = y;
            this.anchorX = anchorX;
            this.anchorY = anchorY;
        }
    }

    private int baseWidth;
    private int baseHeight;
    private float scale = 1f;
    private float minScale = 0f;
    private float maxScale = 1f;
    private double boundsLeft = 0;
    private double boundsTop = 0;
    private double boundsRight;
    private double boundsBottom;
    private boolean boundsDefined;
    private float markerAnchorX = -0.5f;
    private float markerAnchorY = -1f;
    private boolean shouldRecycleBitmaps = true;
    private boolean shouldRenderWhilePanning;
    private boolean paused;
    private BitmapProvider bitmapProvider;
    /** Detail levels: scale to the data given for it. */
    private final TreeMap<Float, Object> detailLevels = new TreeMap<>();
    private final Map<String, Bitmap> tileCache = new HashMap<>();
    private Float cachedLevel;
    private final List<HotSpot> hotSpots = new ArrayList<>();
    private final Map<View, MarkerPosition> markerPositions = new HashMap<>();
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;

    public TileView(Context context) {
        this(context, null);
    }

    public TileView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TileView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        setClipChildren(true);
        // Only drag, double tap and single tap are handled here, so a fling leaves no momentum,
        // unlike TileView, which keeps scrolling after a fling.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) { return true; }

            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                scrollTo(getScrollX() + (int) dx, getScrollY() + (int) dy);
                return true;
            }

            // Doubles the scale at once about the view's centre, where TileView animates the zoom
            // about the tapped point.
            @Override public boolean onDoubleTap(MotionEvent e) {
                setScaleFromCenter(scale * 2);
                return true;
            }

            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                processHotSpots(getScrollX() + (int) e.getX(), getScrollY() + (int) e.getY());
                return true;
            }
        });
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // Pinch zoom keeps the view's centre fixed, not the gesture's focus point as TileView
            // does.
            @Override public boolean onScale(ScaleGestureDetector detector) {
                setScaleFromCenter(scale * detector.getScaleFactor());
                return true;
            }
        });
    }

    // --- size, scale, bounds

    public void setSize(int width, int height) {
        baseWidth = width;
        baseHeight = height;
        if (!boundsDefined) {
            boundsRight = width;
            boundsBottom = height;
        }
        requestLayout();
    }

    public int getBaseWidth() {
        return baseWidth;
    }

    public int getBaseHeight() {
        return baseHeight;
    }

    public void defineBounds(double left, double top, double right, double bottom) {
        boundsLeft = left;
        boundsTop = top;
        boundsRight = right;
        boundsBottom = bottom;
        boundsDefined = true;
        requestLayout();
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float newScale) {
        scale = Math.max(minScale, Math.min(maxScale, newScale));
        constrainScroll();
        requestLayout();
        invalidate();
    }

    public void setScaleLimits(float min, float max) {
        minScale = min;
        maxScale = max;
        setScale(scale);
    }

    private void setScaleFromCenter(float newScale) {
        float old = scale;
        float centerX = getScrollX() + getWidth() / 2f;
        float centerY = getScrollY() + getHeight() / 2f;
        setScale(newScale);
        float ratio = scale / old;
        scrollTo((int) (centerX * ratio - getWidth() / 2f), (int) (centerY * ratio - getHeight() / 2f));
    }

    private int scaledWidth() {
        return (int) (baseWidth * scale);
    }

    private int scaledHeight() {
        return (int) (baseHeight * scale);
    }

    /** Position in the defined coordinates to pixels of the scaled image. */
    private int toPixelX(double x) {
        return (int) ((x - boundsLeft) / (boundsRight - boundsLeft) * scaledWidth());
    }

    private int toPixelY(double y) {
        return (int) ((y - boundsTop) / (boundsBottom - boundsTop) * scaledHeight());
    }

    @Override
    public void scrollTo(int x, int y) {
        int maxX = Math.max(0, scaledWidth() - getWidth());
        int maxY = Math.max(0, scaledHeight() - getHeight());
        super.scrollTo(Math.max(0, Math.min(maxX, x)), Math.max(0, Math.min(maxY, y)));
    }

    private void constrainScroll() {
        scrollTo(getScrollX(), getScrollY());
    }

    public void scrollToAndCenter(double x, double y) {
        scrollTo(toPixelX(x) - getWidth() / 2, toPixelY(y) - getHeight() / 2);
    }

    /**
     * Jumps to the position at once, while TileView's slideToAndCenter animates the scroll.
     */
    public void slideToAndCenter(double x, double y) {
        scrollToAndCenter(x, y);
    }

    // --- tiles

    public void addDetailLevel(float detailScale, Object data) {
        detailLevels.put(detailScale, data);
        invalidate();
    }

    public void setBitmapProvider(BitmapProvider bitmapProvider) {
        this.bitmapProvider = bitmapProvider;
        invalidate();
    }

    public void setShouldRecycleBitmaps(boolean shouldRecycleBitmaps) {
        this.shouldRecycleBitmaps = shouldRecycleBitmaps;
    }

    /**
     * The flag is stored, but nothing in this stub reads it, whereas TileView uses it to keep
     * rendering tiles while the view pans.
     */
    public void setShouldRenderWhilePanning(boolean shouldRenderWhilePanning) {
        this.shouldRenderWhilePanning = shouldRenderWhilePanning;
    }

    /** The detail level drawn at the current scale: the smallest one at least as large, else the largest. */
    private Float currentLevel() {
        Float level = detailLevels.ceilingKey(scale);
        return level != null ? level : (detailLevels.isEmpty() ? null : detailLevels.lastKey());
    }

    /**
     * Tiles are decoded by the BitmapProvider synchronously on the UI thread during drawing,
     * unlike TileView, which decodes them on background threads and draws them when ready.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Float level = currentLevel();
        if (level == null || bitmapProvider == null || paused || baseWidth == 0) {
            return;
        }
        if (!level.equals(cachedLevel)) {
            clearTiles();
            cachedLevel = level;
        }
        Object data = detailLevels.get(level);
        float drawRatio = scale / level;
        int levelWidth = (int) Math.ceil(baseWidth * level);
        int levelHeight = (int) Math.ceil(baseHeight * level);
        float tileOnScreen = TILE_SIZE * drawRatio;
        int firstColumn = (int) Math.max(0, Math.floor(getScrollX() / tileOnScreen));
        int lastColumn = (int) Math.min(Math.ceil(levelWidth / (double) TILE_SIZE) - 1, Math.floor((getScrollX() + getWidth()) / tileOnScreen));
        int firstRow = (int) Math.max(0, Math.floor(getScrollY() / tileOnScreen));
        int lastRow = (int) Math.min(Math.ceil(levelHeight / (double) TILE_SIZE) - 1, Math.floor((getScrollY() + getHeight()) / tileOnScreen));
        for (int row = firstRow; row <= lastRow; row++) {
            for (int column = firstColumn; column <= lastColumn; column++) {
                String key = column + ":" + row;
                Bitmap bitmap = tileCache.get(key);
                if (bitmap == null && !tileCache.containsKey(key)) {
                    bitmap = bitmapProvider.getBitmap(new Tile(column, row, data), getContext());
                    tileCache.put(key, bitmap);
                }
                if (bitmap != null) {
                    int left = (int) (column * tileOnScreen);
                    int top = (int) (row * tileOnScreen);
                    Rect destination = new Rect(left, top, (int) (left + bitmap.getWidth() * drawRatio), (int) (top + bitmap.getHeight() * drawRatio));
                    canvas.drawBitmap(bitmap, null, destination, null);
                }
            }
        }
    }

    private void clearTiles() {
        if (shouldRecycleBitmaps) {
            for (Bitmap bitmap : tileCache.values()) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
        tileCache.clear();
        cachedLevel = null;
    }

    // --- markers

    public void setMarkerAnchorPoints(Float anchorX, Float anchorY) {
        markerAnchorX = anchorX == null ? -0.5f : anchorX;
        markerAnchorY = anchorY == null ? -1f : anchorY;
    }

    public View addMarker(View view, double x, double y, Float anchorX, Float anchorY) {
        markerPositions.put(view, new MarkerPosition(x, y, anchorX, anchorY));
        if (view.getParent() != this) {
            addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        } else {
            requestLayout();
        }
        return view;
    }

    public void removeMarker(View view) {
        if (view != null && view.getParent() == this) {
            removeView(view);
        }
        markerPositions.remove(view);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            measureChild(getChildAt(i), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        setMeasuredDimension(resolveSize(scaledWidth(), widthMeasureSpec), resolveSize(scaledHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            MarkerPosition position = markerPositions.get(child);
            if (position == null) {
                continue;
            }
            float anchorX = position.anchorX == null ? markerAnchorX : position.anchorX;
            float anchorY = position.anchorY == null ? markerAnchorY : position.anchorY;
            int left = toPixelX(position.x) + (int) (child.getMeasuredWidth() * anchorX);
            int top = toPixelY(position.y) + (int) (child.getMeasuredHeight() * anchorY);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    // --- hotspots

    public void addHotSpot(HotSpot hotSpot) {
        hotSpots.add(hotSpot);
    }

    public void removeHotSpot(HotSpot hotSpot) {
        hotSpots.remove(hotSpot);
    }

    /** x, y are in pixels of the scaled image; hotspots are in pixels of the unscaled one. */
    private void processHotSpots(int x, int y) {
        int unscaledX = (int) (x / scale);
        int unscaledY = (int) (y / scale);
        for (int i = hotSpots.size() - 1; i >= 0; i--) {
            HotSpot hotSpot = hotSpots.get(i);
            if (hotSpot.contains(unscaledX, unscaledY)) {
                if (hotSpot.getHotSpotTapListener() != null) {
                    hotSpot.getHotSpotTapListener().onHotSpotTap(hotSpot, x, y);
                }
                return;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean scaled = scaleGestureDetector.onTouchEvent(event);
        return gestureDetector.onTouchEvent(event) || scaled || super.onTouchEvent(event);
    }

    // --- lifecycle

    public void pause() {
        // While paused, onDraw draws no tiles at all, not even cached ones, whereas TileView's
        // pause only stops new tiles from being rendered.
        paused = true;
    }

    public void resume() {
        paused = false;
        invalidate();
    }

    public void destroy() {
        paused = true;
        clearTiles();
        hotSpots.clear();
        removeAllViews();
        markerPositions.clear();
    }
}
