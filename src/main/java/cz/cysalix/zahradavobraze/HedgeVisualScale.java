package cz.cysalix.zahradavobraze;

/**
 * Zoom 1 is the scale at which the photo covers the view. Hedge heights are kept at that scale
 * and multiplied by the current image scale for drawing.
 */
final class HedgeVisualScale {
    /**
     * The default hedge is this share of its base's length on screen at zoom 1.
     */
    private static final float HEIGHT_PER_BASE = 0.3f;

    private HedgeVisualScale() { }

    private static float coverScale(int photoW, int photoH, int viewW, int viewH) {
        return Math.max(viewW / (float) photoW, viewH / (float) photoH);
    }

    static float imageScaleRatio(int photoW, int photoH, int viewW, int viewH,
                                 float imageRectWidth) {
        return imageRectWidth / photoW / coverScale(photoW, photoH, viewW, viewH);
    }

    /**
     * dx and dy are the base in 0..1 photo units.
     */
    static float heightAtBaseZoom(int photoW, int photoH, int viewW, int viewH,
                                  float dx, float dy, float min, float max) {
        float cover = coverScale(photoW, photoH, viewW, viewH);
        float base = (float) Math.hypot(dx * photoW * cover, dy * photoH * cover);
        return Math.max(min, Math.min(max, base * HEIGHT_PER_BASE));
    }

    /**
     * A drag upwards (negative dragDy, in screen pixels) makes the hedge taller.
     */
    static float draggedHeightAtBase(float initial, float dragDy, float imageScale,
                                     float min, float max) {
        return Math.max(min, Math.min(max, initial - dragDy / imageScale));
    }
}
