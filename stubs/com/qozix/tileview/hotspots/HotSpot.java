// Stand-in for TileView (com.qozix.tileview.hotspots.HotSpot): a tappable region of the unscaled image; a tap inside
// it calls its listener with the tap's position in the scaled image.
package com.qozix.tileview.hotspots;

import android.graphics.Region;

public class HotSpot extends Region {
    private Object tag;
    private HotSpotTapListener hotSpotTapListener;

    public interface HotSpotTapListener {
        void onHotSpotTap(HotSpot hotSpot, int x, int y);
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public HotSpotTapListener getHotSpotTapListener() {
        return hotSpotTapListener;
    }

    public void setHotSpotTapListener(HotSpotTapListener hotSpotTapListener) {
        this.hotSpotTapListener = hotSpotTapListener;
    }
}
