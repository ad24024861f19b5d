package cz.cysalix.zahradavobraze;

import java.util.List;

/**
 * A rectangle of the photo in its pixels, never empty and never outside the photo.
 */
final class PhotoCrop {
    final int left, top, width, height;

    private PhotoCrop(int left, int top, int width, int height) {
        this.left = left; this.top = top; this.width = width; this.height = height;
    }

    /**
     * Rounds outwards and keeps at least one pixel inside the photo.
     */
    private static PhotoCrop of(double left, double top, double right, double bottom,
                                int sourceWidth, int sourceHeight) {
        int l = (int) Math.max(0, Math.min(sourceWidth - 1, Math.floor(left)));
        int t = (int) Math.max(0, Math.min(sourceHeight - 1, Math.floor(top)));
        int r = (int) Math.max(l + 1, Math.min(sourceWidth, Math.ceil(right)));
        int b = (int) Math.max(t + 1, Math.min(sourceHeight, Math.ceil(bottom)));
        return new PhotoCrop(l, t, r - l, b - t);
    }

    /**
     * The part of the photo that a view of viewW x viewH shows, with the image drawn at the given
     * rectangle.
     */
    static PhotoCrop fromViewport(int sourceW, int sourceH, float imageLeft, float imageTop,
                                  float imageW, float imageH, int viewW, int viewH) {
        double scaleX = sourceW / (double) imageW, scaleY = sourceH / (double) imageH;
        return of(-imageLeft * scaleX, -imageTop * scaleY, (viewW - imageLeft) * scaleX,
                (viewH - imageTop) * scaleY, sourceW, sourceH);
    }

    /**
     * This crop grown to hold every point, given in 0..1 photo units. Points beyond the photo are
     * kept to its edge.
     */
    PhotoCrop includingPoints(List<float[]> points, int sourceW, int sourceH) {
        double l = left, t = top, r = left + width, b = top + height;
        for (float[] p : points) {
            l = Math.min(l, p[0] * (double) sourceW); r = Math.max(r, p[0] * (double) sourceW);
            t = Math.min(t, p[1] * (double) sourceH); b = Math.max(b, p[1] * (double) sourceH);
        }
        return of(l, t, r, b, sourceW, sourceH);
    }

    /**
     * A point in 0..1 photo units, in 0..1 units of this crop.
     */
    float[] remap(float[] point, int sourceW, int sourceH) {
        return new float[]{(point[0] * sourceW - left) / width, (point[1] * sourceH - top) / height};
    }
}
