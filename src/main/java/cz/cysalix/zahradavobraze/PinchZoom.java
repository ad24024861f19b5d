package cz.cysalix.zahradavobraze;

final class PinchZoom {
    private PinchZoom() { }

    /**
     * The zoom scaled by how far the fingers spread, kept within MarkupView.MIN_ZOOM..3. At a limit
     * it returns the same zoom, and so does an unchanged or zero span.
     */
    static float nextZoom(float zoom, float lastSpan, float span) {
        if (lastSpan <= 0f || span <= 0f) return zoom;
        return Math.max(MarkupView.MIN_ZOOM, Math.min(3f, zoom * (span / lastSpan)));
    }

    /**
     * The pan that puts the photo point that lay under lastMid in the old image under mid in the
     * new one, which was laid out with pan 0.
     */
    static float offsetToKeepFocus(float lastMid, float mid, float beforeStart, float beforeSize,
                                   float afterStart, float afterSize) {
        float share = (lastMid - beforeStart) / beforeSize;
        return mid - (afterStart + share * afterSize);
    }
}
