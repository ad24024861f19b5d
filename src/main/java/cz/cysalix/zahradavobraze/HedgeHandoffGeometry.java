package cz.cysalix.zahradavobraze;

final class HedgeHandoffGeometry {
    private HedgeHandoffGeometry() { }

    /**
     * An on-screen height in photo pixels.
     */
    static float photoHeightPixels(float screenHeight, float imageRectWidth, int sourceWidth) {
        return screenHeight * sourceWidth / imageRectWidth;
    }

    /**
     * The height over the base's length, both in photo pixels. A zero base gives a non-finite
     * ratio.
     */
    static float ratio(float heightPixels, float[] bottomLeft, float[] bottomRight,
                       int sourceWidth, int sourceHeight) {
        double base = Math.hypot((bottomRight[0] - bottomLeft[0]) * sourceWidth,
                (bottomRight[1] - bottomLeft[1]) * sourceHeight);
        return (float) (heightPixels / base);
    }
}
