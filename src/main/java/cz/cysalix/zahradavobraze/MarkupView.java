/*
 * Shows a garden photo that can be zoomed and panned, and lets the user mark on it either a bed as
 * a polygon or a hedge as a two-point base line. Points are kept in the shared points list as 0..1
 * fractions of the photo, and are mapped to and from the screen through imageRect, which
 * updateImageRect recomputes from zoom and pan. onTouchEvent is a flag-driven state machine: it
 * draws, edits, pans, pinches, resizes the hedge or runs a hold-to-delete control. onDraw renders
 * the shape, its meter labels and that control. The mode must be set before restorePoints, because
 * restoring validates the points against the current mode. prepareHandoff crops the photo around
 * the selection and remaps the points for the next step.
 */
package cz.cysalix.zahradavobraze;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public final class MarkupView extends View {
    /**
     * Null means there is no photo: onDraw shows a placeholder text, touches are not consumed and
     * prepareHandoff returns null.
     */
    private Bitmap photo;
    /**
     * The screen rectangle the photo is drawn into. px, py and norm convert through it, so it must
     * be current before any coordinate mapping.
     */
    private final RectF imageRect = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * True selects polygon bed mode, which needs a polygon accepted by PolygonGeometry.isSimple.
     * False selects hedge mode, which needs exactly two points.
     */
    private boolean bed;
    private boolean overlay = true;
    /**
     * A real length in meters. In bed mode it is spread over the larger side of the points' pixel
     * bounding box. In hedge mode it is shown directly as the base label.
     */
    private double meters = 5.0;
    /**
     * Each entry is {x, y} as fractions of the photo, clamped to 0..1 by norm. restorePoints and
     * addAtNearestEdge stop at 24 entries.
     */
    private final List<float[]> points = new ArrayList<>();
    private float startX, startY, lastTouchX, lastTouchY;
    /**
     * dragged becomes true once the finger moves more than dp(9) from the start. startedWithShape
     * records whether a selection existed at ACTION_DOWN, which decides between editing a shape
     * and drawing a new one. skipUntilUp swallows the rest of a gesture once a second finger has
     * touched.
     */
    private boolean dragged, startedWithShape, skipUntilUp;
    /**
     * deleteGesture marks a gesture that began on the delete control. deleteDone stops ACTION_UP
     * from deleting a second time after the timed runnable already deleted the shape.
     */
    private boolean deleteGesture, deleteDone;
    private final HoldToDeleteGuard deleteGuard = new HoldToDeleteGuard();
    private final Runnable finishDeleteHold = () -> {
        // Runs HOLD_MS after the hold starts. It deletes only if the gesture is still live and the
        // guard agrees the hold has finished.
        if (deleteGesture && deleteGuard.complete(SystemClock.uptimeMillis())) deleteSelectedShape();
    };
    /**
     * Index of the vertex grabbed at ACTION_DOWN, or -1 when no vertex was grabbed.
     */
    private int moving = -1;
    /**
     * A one-finger pan becomes a candidate when the touch started with a shape present, away from
     * any vertex and outside the shape. It only pans after the dp(9) slop is passed.
     */
    private boolean oneFingerPanCandidate, oneFingerPanning;
    private boolean hedgeHeightCandidate, hedgeHeightDragging;
    /**
     * Base-zoom hedge height captured at ACTION_DOWN; resizeHedge adds the vertical drag distance
     * to it.
     */
    private float initialHedgeHeight;
    /**
     * rejectedShape records that the last edit was refused because PolygonGeometry.isSimple
     * rejected the result. A toast reports it on ACTION_UP.
     */
    private boolean panning, rejectedShape;
    /**
     * Midpoint and finger distance from the previous pinch event, used to turn each move into a
     * zoom step and a pan step.
     */
    private float lastMidX, lastMidY, lastSpan;
    /**
     * zoom is kept between MIN_ZOOM and 3. The pan offsets are clamped by updateImageRect, so they
     * can differ from what was requested.
     */
    private float zoom = 1f, panX, panY;
    /**
     * One full cycle of the overlay's alpha pulse in onDraw.
     */
    private static final long PULSE_PERIOD_MS = 2_400;
    static final float MIN_ZOOM = 0.7f;
    /**
     * Multiplier on the computed hedge height. setHedgeHeightFactor clamps it to 0.2..5, and
     * deleting the shape resets it to 1.
     */
    private float hedgeHeightFactor = 1f;
    private Runnable onChanged, onShapeDeleted;
    /**
     * Screen region where touches count. The defaults cover the whole view, and blockedEditAreas
     * are cut out of it.
     */
    private float editLeft, editTop, editRight = Float.MAX_VALUE, editBottom = Float.MAX_VALUE;
    private final List<RectF> blockedEditAreas = new ArrayList<>();

    MarkupView(Context context) { super(context); }

    void setPhoto(Bitmap bitmap) {
        // A hold that is still running would otherwise finish against the new photo.
        cancelDeleteHold();
        photo = bitmap;
        invalidate();
    }

    /**
     * Example: requesting zoom 5 stores 3, and requesting 0.5 stores 0.7. The pan is then clamped
     * so the image leaves no gap at the view's edges.
     */
    void setViewport(float requestedZoom, float requestedPanX, float requestedPanY) {
        zoom = Math.max(MIN_ZOOM, Math.min(3f, requestedZoom));
        panX = requestedPanX;
        panY = requestedPanY;
        updateImageRect();
        invalidate();
    }

    void setZoom(float requestedZoom) { setViewport(requestedZoom, panX, panY); }

    /**
     * Does not redraw. It affects only later touches and where the delete control may appear.
     */
    void setEditArea(float left, float top, float right, float bottom) {
        editLeft = left; editTop = top; editRight = right; editBottom = bottom;
    }

    /**
     * Each rectangle is copied, so later changes to the caller's objects do not move the blocked
     * zones.
     */
    void setBlockedEditAreas(List<RectF> areas) {
        blockedEditAreas.clear();
        for (RectF area : areas) blockedEditAreas.add(new RectF(area));
    }

    /**
     * Edges are inclusive for the outer area. A point inside any blocked rectangle is outside the
     * edit area.
     */
    private boolean inEditArea(float x, float y) {
        if (x < editLeft || x > editRight || y < editTop || y > editBottom) return false;
        for (RectF blocked : blockedEditAreas) if (blocked.contains(x, y)) return false;
        return true;
    }

    float getZoom() { return zoom; }
    float getPanX() { return panX; }
    float getPanY() { return panY; }
    float getHedgeHeightFactor() { return hedgeHeightFactor; }

    void setHedgeHeightFactor(float requestedFactor) {
        // A non-finite factor falls back to 1, and finite values are clamped; for example 7
        // becomes 5 and 0.1 becomes 0.2.
        this.hedgeHeightFactor = Float.isFinite(requestedFactor)
                ? Math.max(0.2f, Math.min(5f, requestedFactor)) : 1f;
        invalidate();
    }

    /**
     * Carries the result of prepareHandoff: the cropped bitmap, the points re-expressed as
     * "x,y|x,y" fractions of that crop, and the hedge ratio, which is 0 for beds.
     */
    static final class Handoff {
        final Bitmap image; final String points; final float hedgeHeightRatio;
        Handoff(Bitmap image, String points, float hedgeHeightRatio) {
            this.image = image; this.points = points; this.hedgeHeightRatio = hedgeHeightRatio;
        }
    }

    /**
     * Returns null when there is no photo, the view has no size yet or the selection is invalid.
     * Otherwise it starts the crop from the visible viewport, widens it to include the shape, and
     * remaps the stored points into it.
     */
    Handoff prepareHandoff() {
        if (photo == null || getWidth() <= 0 || getHeight() <= 0 || !hasSelection()) return null;
        // The crop is computed from imageRect, so it must match the current size, zoom and pan.
        updateImageRect();
        int sourceWidth = photo.getWidth(); int sourceHeight = photo.getHeight();
        List<float[]> cropPoints = new ArrayList<>(points);
        float hedgeRatio = 0f;
        // For a hedge, the top corners of the drawn silhouette are added as extra crop points. The
        // height returned by photoHeightPixels is divided by sourceHeight to shift each base point
        // upward as a fraction of the photo.
        if (!bed) {
            float[] bottomLeft = points.get(0), bottomRight = points.get(1);
            float screenHeight = HedgeHandoffGeometry.photoHeightPixels(
                    hedgeHeight(), imageRect.width(), sourceWidth);
            hedgeRatio = HedgeHandoffGeometry.ratio(
                    screenHeight, bottomLeft, bottomRight, sourceWidth, sourceHeight);
            // Any ratio that is non-finite, not positive or above 20 aborts the handoff.
            if (!Float.isFinite(hedgeRatio) || hedgeRatio <= 0f || hedgeRatio > 20f)
                return null;
            cropPoints.add(new float[]{bottomLeft[0], bottomLeft[1] - screenHeight / sourceHeight});
            cropPoints.add(new float[]{bottomRight[0], bottomRight[1] - screenHeight / sourceHeight});
        }
        PhotoCrop baseCrop = PhotoCrop.fromViewport(sourceWidth, sourceHeight,
                imageRect.left, imageRect.top, imageRect.width(), imageRect.height(),
                getWidth(), getHeight());
        PhotoCrop crop = baseCrop.includingPoints(cropPoints, sourceWidth, sourceHeight);
        StringBuilder remapped = new StringBuilder();
        // Only the user's points are remapped into the crop; the extra hedge top points only widen
        // it.
        for (float[] point : points) {
            if (remapped.length() > 0) remapped.append('|');
            float[] inCrop = crop.remap(point, sourceWidth, sourceHeight);
            remapped.append(String.format(Locale.US, "%.5f,%.5f", inCrop[0], inCrop[1]));
        }
        return new Handoff(
                Bitmap.createBitmap(photo, crop.left, crop.top, crop.width, crop.height),
                remapped.toString(), hedgeRatio);
    }

    /**
     * Points are kept, and whether they count as a selection is judged afresh under the new mode.
     */
    void setMode(boolean isBed) {
        cancelDeleteHold();
        bed = isBed;
        invalidate();
    }
    void setOverlay(boolean visible) {
        // While hidden the view ignores touches, so a running hold would never get its ACTION_UP
        // and is ended here.
        if (!visible) { cancelDeleteHold(); deleteGesture = false; }
        overlay = visible;
        invalidate();
    }
    /**
     * The value is stored as given; it scales labels and plant sizes on the next draw.
     */
    void setMeters(double value) { meters = value; invalidate(); }
    void setOnChanged(Runnable listener) { onChanged = listener; }
    void setOnShapeDeleted(Runnable listener) { onShapeDeleted = listener; }
    void clearPoints() { cancelDeleteHold(); points.clear(); invalidate(); changed(); }
    /**
     * Bed mode asks PolygonGeometry.isSimple; hedge mode only counts points.
     */
    boolean hasSelection() { return bed ? PolygonGeometry.isSimple(points) : points.size() == 2; }

    private void changed() { if (onChanged != null) onChanged.run(); }

    /**
     * Example: the point (0.25, 0.5) becomes "0.25000,0.50000". Locale.US keeps the dot as the
     * decimal mark, so the comma stays free to separate x from y and '|' separates points.
     */
    String serializePoints() {
        StringBuilder sb = new StringBuilder();
        for (float[] p : points) {
            if (sb.length() > 0) sb.append('|');
            sb.append(String.format(Locale.US, "%.5f,%.5f", p[0], p[1]));
        }
        return sb.toString();
    }

    /**
     * Reads the serializePoints format. Malformed entries, entries not made of two numbers, and
     * values outside 0..1 or non-finite are skipped silently.
     */
    void restorePoints(String value) {
        cancelDeleteHold();
        points.clear();
        if (value != null && !value.isEmpty()) {
            for (String entry : value.split("\\|")) {
                // The limit counts accepted points, so the 25th valid entry and all later ones are
                // dropped.
                if (points.size() >= 24) break;
                String[] parts = entry.split(",");
                if (parts.length == 2) {
                    try {
                        float x = Float.parseFloat(parts[0]);
                        float y = Float.parseFloat(parts[1]);
                        if (Float.isFinite(x) && Float.isFinite(y)
                                && x >= 0f && x <= 1f && y >= 0f && y <= 1f) {
                            points.add(new float[]{x, y});
                        }
                    } catch (NumberFormatException ignored) { }
                }
            }
        }
        // A stored bed that isSimple rejects is replaced by its bounding rectangle in top-left,
        // top-right, bottom-right, bottom-left order. For example,
        // (0.1,0.1),(0.9,0.9),(0.9,0.1),(0.1,0.9) becomes the 0.1..0.9 square. If the box is not
        // wider and taller than 0.01, the bed is cleared instead.
        if (bed && points.size() >= 3 && !PolygonGeometry.isSimple(points)) {
            float minX = 1f, minY = 1f, maxX = 0f, maxY = 0f;
            for (float[] p : points) {
                minX = Math.min(minX, p[0]); minY = Math.min(minY, p[1]);
                maxX = Math.max(maxX, p[0]); maxY = Math.max(maxY, p[1]);
            }
            points.clear();
            if (maxX - minX > .01f && maxY - minY > .01f) {
                points.add(new float[]{minX, minY});
                points.add(new float[]{maxX, minY});
                points.add(new float[]{maxX, maxY});
                points.add(new float[]{minX, maxY});
            }
            changed();
            Toast.makeText(getContext(),
                    "Starší překřížený záhon jsme narovnali. Uprav jeho rohy.",
                    Toast.LENGTH_LONG).show();
        }
        // Final check against the mode: fewer than three bed points, or any hedge count other than
        // two, leaves no selection.
        if ((bed && points.size() < 3) || (!bed && points.size() != 2)) points.clear();
        invalidate();
    }

    /**
     * Returns the width and height of the points' bounding box in photo pixels, or {0, 0} when
     * there is no photo or no points.
     */
    private float[] pixelBounds() {
        if (photo == null || points.isEmpty()) return new float[]{0f, 0f};
        float minX = 1f, minY = 1f, maxX = 0f, maxY = 0f;
        for (float[] p : points) {
            minX = Math.min(minX, p[0]); maxX = Math.max(maxX, p[0]);
            minY = Math.min(minY, p[1]); maxY = Math.max(maxY, p[1]);
        }
        return new float[]{(maxX - minX) * photo.getWidth(), (maxY - minY) * photo.getHeight()};
    }

    /**
     * Meters per photo pixel, taken from the larger side of the bounding box. Example: meters 5
     * with bounds 400 x 250 px gives 0.0125 m/px, so the box measures 5 m by 3.125 m.
     */
    private double scaleMeters() {
        float[] b = pixelBounds();
        double largestPixels = Math.max(b[0], b[1]);
        return largestPixels > 0 ? meters / largestPixels : 0;
    }

    double getBoundsWidthMeters() { return pixelBounds()[0] * scaleMeters(); }
    double getBoundsHeightMeters() { return pixelBounds()[1] * scaleMeters(); }

    /**
     * Converts the edge to photo pixels before scaling, so a non-square photo is measured
     * correctly. Example: 0.1 of a 4000 px wide photo is 400 px, which is 5 m at 0.0125 m/px.
     */
    private double edgeMeters(float[] a, float[] b) {
        return photo == null ? 0 : Math.hypot((b[0]-a[0]) * photo.getWidth(),
                (b[1]-a[1]) * photo.getHeight()) * scaleMeters();
    }

    /**
     * A new size can change the fit and cover scales and the pan clamp, so the rectangle is
     * rebuilt and listeners are told the viewport may have moved.
     */
    @Override protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        updateImageRect();
        changed();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(218, 226, 217));
        if (photo == null) {
            paint.setColor(Color.rgb(68, 94, 73)); paint.setTextSize(sp(17));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("Tady uvidíš svoji zahradu", getWidth()/2f, getHeight()/2f, paint);
            return;
        }
        // The rectangle is rebuilt every frame so drawing matches the current size, zoom and pan.
        updateImageRect(); canvas.drawBitmap(photo, null, imageRect, paint);
        if (!overlay || !hasSelection()) return;
        Path path = new Path(); path.moveTo(px(points.get(0)[0]), py(points.get(0)[1]));
        for (int i = 1; i < points.size(); i++) path.lineTo(px(points.get(i)[0]), py(points.get(i)[1]));
        if (bed) path.close();
        // phase runs from 0 to 1 over each period, so alpha = 210 + 45·cos swings between 165 and
        // 255. For example, phase 0 gives 255 and phase 0.5 gives 165.
        double phase = (SystemClock.uptimeMillis() % PULSE_PERIOD_MS)
                / (double) PULSE_PERIOD_MS;
        int pulseAlpha = 210 + (int) Math.round(45 * Math.cos(2 * Math.PI * phase));
        // The fill, plants or hedge, and the outline share this layer so they pulse together.
        // Labels, handles and the delete control are drawn after restore and stay opaque.
        int saveCount = canvas.saveLayerAlpha(0f, 0f, getWidth(), getHeight(), pulseAlpha);
        if (bed) {
            paint.setStyle(Paint.Style.FILL); paint.setColor(Color.argb(105, 225, 157, 53));
            canvas.drawPath(path, paint); drawBedPlants(canvas, path);
        } else drawHedgeSilhouette(canvas);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(3)); paint.setColor(Color.WHITE);
        canvas.drawPath(path, paint); paint.setStyle(Paint.Style.FILL);
        canvas.restoreToCount(saveCount);
        // Schedules the next frame so the pulse keeps animating while a selection is shown.
        postInvalidateDelayed(50);
        // Bed mode labels every edge with its own length, including the closing edge through the
        // modulo. Hedge mode labels only the base, with the entered meters.
        for (int i = 0; i < points.size(); i++) {
            float[] a=points.get(i), b=points.get((i+1)%points.size());
            if (bed || i == 0) drawLabel(canvas, a, b, bed ? edgeMeters(a, b) : meters);
        }
        for (float[] p: points) {
            paint.setColor(Color.WHITE);
            canvas.drawCircle(px(p[0]), py(p[1]), dp(9), paint);
            // Handle rims use one color in bed mode and another in hedge mode.
            paint.setColor(Color.rgb(bed?158:30, bed?98:112, bed?21:62));
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(3));
            canvas.drawCircle(px(p[0]), py(p[1]), dp(9), paint);
            paint.setStyle(Paint.Style.FILL);
        }
        drawDeleteControl(canvas);
    }

    /**
     * Returns the screen position of the delete control, or null when it should not be shown. For
     * a hedge it is the base midpoint raised by half the hedge height. For a bed it is the polygon
     * centroid from the shoelace sums, where area holds twice the signed area. Example: the square
     * (0,0),(10,0),(10,10),(0,10) gives area 200 and sums 3000, so the centroid is (3000/600,
     * 3000/600) = (5, 5).
     */
    private float[] deleteCenter() {
        if (!hasSelection()) return null;
        float cx, cy;
        if (!bed) {
            float[] a = points.get(0), b = points.get(1);
            cx = (px(a[0]) + px(b[0])) / 2f;
            cy = (py(a[1]) + py(b[1])) / 2f - hedgeHeight() / 2f;
        } else {
            float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE, area = 0;
            float centroidSumX = 0, centroidSumY = 0;
            for (int i = 0; i < points.size(); i++) {
                float[] a = points.get(i);
                float[] b = points.get((i + 1) % points.size());
                float ax = px(a[0]), ay = py(a[1]);
                float bx = px(b[0]), by = py(b[1]);
                float cross = ax * by - bx * ay;
                area += cross;
                centroidSumX += (ax + bx) * cross;
                centroidSumY += (ay + by) * cross;
                minY = Math.min(minY, ay); maxY = Math.max(maxY, ay);
            }
            // A polygon whose doubled area is under 1 px² has no usable centroid, so no control is
            // shown.
            if (Math.abs(area) < 1f) return null;
            cx = centroidSumX / (3f * area);
            cy = centroidSumY / (3f * area);
            // A concave bed can have its centroid outside the shape. The fallback casts a
            // horizontal line through the middle of the vertical extent, sorts its crossings with
            // the edges, pairs them into interior spans, and uses the middle of the widest span.
            if (!insidePolygon(cx, cy)) {
                cy = (minY + maxY) / 2f;
                List<Float> crossings = new ArrayList<>();
                for (int i = 0; i < points.size(); i++) {
                    float[] a = points.get(i);
                    float[] b = points.get((i + 1) % points.size());
                    float ax = px(a[0]), ay = py(a[1]);
                    float bx = px(b[0]), by = py(b[1]);
                    if ((ay > cy) != (by > cy)) {
                        crossings.add(ax + (cy - ay) * (bx - ax) / (by - ay));
                    }
                }
                Collections.sort(crossings);
                float best = -1f; cx = 0f;
                for (int i = 0; i + 1 < crossings.size(); i += 2) {
                    float span = crossings.get(i + 1) - crossings.get(i);
                    if (span > best) {
                        best = span; cx = (crossings.get(i) + crossings.get(i + 1)) / 2f;
                    }
                }
                // No span, for example when no edge crosses the line, means there is no control.
                if (best <= 0f) return null;
            }
        }
        // The control is hidden when it would fall off the image or outside the editable region,
        // since it could not be pressed there.
        return imageRect.contains(cx, cy) && inEditArea(cx, cy)
                ? new float[]{cx, cy} : null;
    }

    /**
     * Draws a disc with an X. During a hold, a progress wedge starting at twelve o'clock is drawn
     * with a stroke as wide as the radius on a half-radius circle, so the stroke fills the disc
     * from its center to its rim.
     */
    private void drawDeleteControl(Canvas canvas) {
        float[] center = deleteCenter();
        if (center == null) return;
        float cx = center[0], cy = center[1], radius = dp(24);
        paint.setStyle(Paint.Style.FILL); paint.setColor(Color.rgb(249, 245, 232));
        canvas.drawCircle(cx, cy, radius, paint);
        if (deleteGuard.isActive()) {
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.BUTT);
            paint.setStrokeWidth(radius); paint.setColor(Color.rgb(232, 166, 55));
            canvas.drawArc(cx - radius / 2f, cy - radius / 2f, cx + radius / 2f, cy + radius / 2f,
                    -90f, 360f * deleteGuard.progress(SystemClock.uptimeMillis()), false, paint);
            // Redraws about every 33 ms so the wedge grows smoothly while the hold lasts.
            postInvalidateDelayed(33);
        }
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2.5f));
        paint.setColor(Color.rgb(35, 91, 64));
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeWidth(dp(3.5f));
        paint.setColor(Color.rgb(32, 75, 52));
        canvas.drawLine(cx - dp(7), cy - dp(7), cx + dp(7), cy + dp(7), paint);
        canvas.drawLine(cx + dp(7), cy - dp(7), cx - dp(7), cy + dp(7), paint);
        paint.setStrokeCap(Paint.Cap.BUTT); paint.setStyle(Paint.Style.FILL);
    }

    private void cancelDeleteHold() {
        // Stops the guard and drops the pending runnable but leaves deleteGesture set; callers
        // that end the gesture clear it themselves.
        deleteGuard.cancel(); removeCallbacks(finishDeleteHold); invalidate();
    }

    /**
     * Sets deleteDone first so the following ACTION_UP cannot delete again. It then clears the
     * shape, resets the height factor and notifies both listeners.
     */
    private void deleteSelectedShape() {
        if (!hasSelection()) return;
        deleteDone = true;
        points.clear();
        hedgeHeightFactor = 1f;
        invalidate();
        changed();
        if (onShapeDeleted != null) onShapeDeleted.run();
    }

    @Override protected void onDetachedFromWindow() {
        // A pending delete runnable must not fire after the view leaves the window.
        cancelDeleteHold();
        super.onDetachedFromWindow();
    }

    /**
     * Builds the hedge outline: along the base line, up at the end point, then back toward the
     * start as a row of rounded bumps, each two quadratic curves peaking dp(9) times the image
     * scale above the top line. The bump count is length/dp(48) clamped to 2..14; for example, 300
     * px at density 2 gives 3 bumps.
     */
    private void drawHedgeSilhouette(Canvas c) {
        float[] start = points.get(0), end = points.get(1);
        float x1=px(start[0]), y1=py(start[1]), x2=px(end[0]), y2=py(end[1]);
        float dx = x2 - x1, dy = y2 - y1;
        float length = (float) Math.hypot(dx, dy);
        // A base shorter than dp(12) would give a degenerate outline and a division by a near-zero
        // length below.
        if (length < dp(12)) return;
        float height = hedgeHeight();
        int bumps = Math.max(2, Math.min(14, (int) (length / dp(48))));
        Path hedge = new Path();
        hedge.moveTo(x1, y1); hedge.lineTo(x2, y2); hedge.lineTo(x2, y2 - height);
        for (int i = bumps - 1; i >= 0; i--) {
            float start01 = i / (float) bumps;
            float end01 = (i + 1f) / bumps;
            float mid01 = (start01 + end01) / 2f;
            float endX = x1 + dx * end01, endY = y1 + dy * end01 - height;
            float midX = x1 + dx * mid01;
            float midY = y1 + dy * mid01 - height - dp(9) * hedgeImageScale();
            hedge.quadTo((endX + midX) / 2f, (endY + midY) / 2f, midX, midY);
            float startX = x1 + dx * start01;
            float startY = y1 + dy * start01 - height;
            hedge.quadTo((midX + startX) / 2f, (midY + startY) / 2f, startX, startY);
        }
        hedge.close();
        paint.setStyle(Paint.Style.FILL); paint.setColor(Color.argb(94, 32, 126, 65));
        c.drawPath(hedge, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2.5f));
        paint.setColor(Color.argb(210, 230, 255, 231));
        c.drawPath(hedge, paint);
        // The tuft count is min(round(meters·3.5), max(2, length/dp(12))), clamped to 2..80.
        // Example: 5 m gives 18 and 300 px at density 2 gives 12, so 12 tufts are drawn.
        int tufts = Math.max(2, Math.min(80, Math.min((int) Math.round(meters * 3.5),
                Math.max(2, (int) (length / dp(12))))));
        paint.setStrokeWidth(dp(1.4f)); paint.setColor(Color.argb(175, 230, 255, 231));
        for (int i = 0; i < tufts; i++) {
            float t=(i+.5f)/tufts, x=x1+dx*t, y=y1+dy*t;
            // Tuft heights cycle through 73%, 85% and 97% of the hedge height so the top looks
            // uneven.
            float tuftWidth=length/tufts*.72f, tuftHeight=height*(.73f+(i%3)*.12f);
            Path path=new Path();
            // A vector along the base of length tuftWidth, so each tuft leans with a sloped base
            // line.
            float halfX=tuftWidth*dx/length, halfY=tuftWidth*dy/length;
            path.moveTo(x-halfX, y-halfY);
            path.quadTo(x-halfX*1.1f, y-halfY-tuftHeight*.7f, x, y-tuftHeight);
            path.quadTo(x+halfX*1.1f, y+halfY-tuftHeight*.7f, x+halfX, y+halfY);
            c.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * On-screen height: the height at base zoom times the current image scale, so the hedge grows
     * and shrinks with zoom.
     */
    private float hedgeHeight() {
        return hedgeHeightAtBase() * hedgeImageScale();
    }

    private float hedgeHeightAtBase() {
        float[] start = points.get(0), end = points.get(1);
        float height = HedgeVisualScale.heightAtBaseZoom(
                photo.getWidth(), photo.getHeight(), getWidth(), getHeight(),
                end[0] - start[0], end[1] - start[1], dp(42), dp(88));
        // The user's factor is applied and the result is clamped to dp(30)..dp(200).
        return Math.max(dp(30), Math.min(dp(200), height * hedgeHeightFactor));
    }

    /**
     * Computes the base-zoom height for the current drag distance from the ACTION_DOWN point. It
     * stores the factor that makes hedgeHeightAtBase reproduce that height, then redraws and
     * notifies listeners.
     */
    private void resizeHedge(float screenY) {
        float[] start = points.get(0), end = points.get(1);
        float baseHeight = HedgeVisualScale.heightAtBaseZoom(
                photo.getWidth(), photo.getHeight(), getWidth(), getHeight(),
                end[0] - start[0], end[1] - start[1], dp(42), dp(88));
        float draggedBase = HedgeVisualScale.draggedHeightAtBase(
                initialHedgeHeight, screenY - startY, hedgeImageScale(),
                dp(30), dp(200));
        hedgeHeightFactor = draggedBase / baseHeight;
        invalidate();
        changed();
    }

    private float hedgeImageScale() {
        return HedgeVisualScale.imageScaleRatio(photo.getWidth(), photo.getHeight(),
                getWidth(), getHeight(), imageRect.width());
    }

    /**
     * Hit test in screen pixels with a dp(20) margin. A bed uses its polygon. A hedge uses the
     * quadrilateral from the base up to the hedge height plus dp(10) times the image scale, which
     * covers the dp(9) bumps.
     */
    private boolean touchesSelection(float touchX, float touchY) {
        if (!hasSelection()) return false;
        if (bed) {
            float[][] polygon=new float[points.size()][2];
            for(int i=0;i<points.size();i++) {
                polygon[i][0]=px(points.get(i)[0]); polygon[i][1]=py(points.get(i)[1]);
            }
            return SelectionHitTest.containsOrNear(
                    touchX, touchY, polygon, dp(20));
        }
        float[] start = points.get(0), end = points.get(1);
        float x1=px(start[0]), y1=py(start[1]), x2=px(end[0]), y2=py(end[1]);
        float bulge = dp(10) * hedgeImageScale(), height = hedgeHeight() + bulge;
        return SelectionHitTest.containsOrNear(touchX, touchY, new float[][]{
                {x1, y1}, {x2, y2}, {x2, y2 - height}, {x1, y1 - height}
        }, dp(20));
    }

    /**
     * Scatters plant sketches inside the bed. Nothing is drawn when the bed's screen box is under
     * dp(25) on either side or no meter scale is known.
     */
    private void drawBedPlants(Canvas c, Path bedPath) {
        float minX=getWidth(), minY=getHeight(), maxX=0, maxY=0, area=0;
        for(float[] p:points) {
            minX=Math.min(minX,px(p[0])); minY=Math.min(minY,py(p[1]));
            maxX=Math.max(maxX,px(p[0])); maxY=Math.max(maxY,py(p[1]));
        }
        if(maxX-minX<dp(25)||maxY-minY<dp(25)) return;
        double scale = scaleMeters(); if(scale<=0) return;
        // Screen pixels per photo pixel divided by meters per photo pixel gives screen pixels per
        // meter. The plant size is 0.55 m of that, clamped to dp(18)..dp(65).
        float pixelPerMeterScreen = (float) (imageRect.width() / photo.getWidth() / scale);
        float plant = Math.max(dp(18), Math.min(dp(65), pixelPerMeterScreen * 0.55f));
        for(int i=0;i<points.size();i++){
            float[] a=points.get(i), b=points.get((i+1)%points.size());
            area += px(a[0])*py(b[1]) - px(b[0])*py(a[1]);
        }
        // area is twice the signed area, so the 0.5 gives the real area. Spacing aims at about 145
        // cells; for example, an area of 290000 px² gives sqrt(2000) ≈ 44.7 px, unless the plant
        // size is larger.
        float spacing = Math.max(plant, (float) Math.sqrt((Math.abs(area) * 0.5f) / 145f));
        // A fixed seed gives the same layout on every frame, so the 50 ms pulse redraws do not
        // make plants jump.
        Random random = new Random(73_021L);
        c.save(); c.clipPath(bedPath); int count=0, row=0;
        // At most 160 plants are drawn. Rows start at 0.35 spacing below the top, and each row is
        // shifted by a random offset.
        for(float y=minY+spacing*.35f; y<maxY && count<160; y+=spacing, row++) {
            float rowOffset = random.nextFloat() * spacing;
            for(float x=minX+rowOffset; x<maxX && count<160; x+=spacing) {
                float sx=x + (random.nextFloat()-.5f)*spacing*.7f;
                float sy=y + (random.nextFloat()-.5f)*spacing*.7f;
                // Jittered positions that fall outside the polygon are skipped; the clip still
                // trims plants that straddle an edge.
                if(!insidePolygon(sx, sy)) continue;
                drawPlant(c, sx, sy, spacing*(.55f+random.nextFloat()*.18f), (row + count++) % 3);
            }
        }
        c.restore(); paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Even-odd ray casting in screen coordinates; a point lying exactly on an edge can come out
     * either way.
     */
    private boolean insidePolygon(float x, float y) {
        boolean inside=false;
        for(int i=0,j=points.size()-1;i<points.size();j=i++) {
            float xi=px(points.get(i)[0]), yi=py(points.get(i)[1]);
            float xj=px(points.get(j)[0]), yj=py(points.get(j)[1]);
            if(((yi>y)!=(yj>y)) && (x < (xj-xi)*(y-yi)/(yj-yi)+xi)) inside=!inside;
        }
        return inside;
    }

    /**
     * Draws in unit space scaled by s, with the base at the origin and growth toward negative y,
     * so a stroke width of 0.055 stays proportional. Kind 0 is a flowered stem, kind 1 a leaf
     * rosette, and any other kind five stalks with oval tips.
     */
    private void drawPlant(Canvas c,float x,float y,float s,int kind){
        c.save(); c.translate(x,y); c.scale(s,s); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(.055f);
        paint.setColor(Color.argb(230,246,255,231));
        if(kind==0){
            c.drawLine(0,0,0,-1.55f,paint); c.drawLine(-.1f,0,-.58f,-1.15f,paint); c.drawLine(.1f,0,.55f,-1.18f,paint);
            leaf(c,-.1f,-.48f,-.55f,-.7f,.15f); leaf(c,.08f,-.82f,.52f,-1.02f,.14f);
            flower(c,0,-1.62f,.23f); flower(c,-.58f,-1.19f,.17f); flower(c,.55f,-1.22f,.17f);
        } else if(kind==1){
            leaf(c,0,0,-.74f,-1.03f,.27f); leaf(c,0,0,-.28f,-1.43f,.25f); leaf(c,0,0,.42f,-1.38f,.25f);
            leaf(c,0,0,.88f,-.87f,.25f); leaf(c,0,0,-.88f,-.61f,.22f);
        } else {
            for(int i=-2;i<=2;i++){Path p=new Path();p.moveTo(0,0);p.quadTo(i*.26f,-1.08f,i*.43f,-1.5f+Math.abs(i)*.13f);c.drawPath(p,paint);c.drawOval(i*.43f-.05f,-1.56f+Math.abs(i)*.13f,i*.43f+.05f,-1.31f+Math.abs(i)*.13f,paint);}
        }
        c.restore();
    }

    private void leaf(Canvas c,float ax,float ay,float tx,float ty,float width){
        // Leaves shorter than 0.01 units are skipped, so the normal below never divides by a
        // near-zero length.
        float mx=(ax+tx)*.5f,my=(ay+ty)*.5f,dx=tx-ax,dy=ty-ay,l=(float)Math.hypot(dx,dy);if(l<.01f)return;
        // The unit normal scaled by width pushes the two curve control points to opposite sides,
        // giving a lens shape.
        float nx=-dy/l*width, ny=dx/l*width;
        Path p=new Path();p.moveTo(ax,ay);p.quadTo(mx+nx,my+ny,tx,ty);p.quadTo(mx-nx,my-ny,ax,ay);p.close();
        paint.setStyle(Paint.Style.FILL);paint.setColor(Color.argb(130,67,141,78));c.drawPath(p,paint);
        paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(.055f);paint.setColor(Color.argb(235,246,255,231));c.drawPath(p,paint);
    }

    private void flower(Canvas c,float x,float y,float r){
        paint.setStyle(Paint.Style.FILL);paint.setColor(Color.argb(175,246,224,137));
        // Five petals, 72° apart, sit at 0.7·r from the center.
        for(int i=0;i<5;i++){double a=i*Math.PI*2/5;c.drawCircle(x+(float)Math.cos(a)*r*.7f,y+(float)Math.sin(a)*r*.7f,r*.43f,paint);}
        paint.setColor(Color.argb(220,255,255,237));c.drawCircle(x,y,r*.26f,paint);
        paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(.045f);paint.setColor(Color.argb(210,246,255,231));c.drawCircle(x,y,r*1.12f,paint);
    }

    /**
     * Edges shorter than dp(22) get no label. The label sits dp(15) off the edge midpoint along
     * the perpendicular (-dy, dx)/length and is kept inside the view, leaving dp(100) at the top
     * and dp(70) at the bottom.
     */
    private void drawLabel(Canvas c,float[] a,float[] b,double value) {
        float x1=px(a[0]), y1=py(a[1]), x2=px(b[0]), y2=py(b[1]);
        float dx=x2-x1, dy=y2-y1, length=(float)Math.hypot(dx,dy);
        if(length<dp(22)) return;
        float off=dp(15), lx=(x1+x2)/2f + -dy/length*off, ly=(y1+y2)/2f + dx/length*off;
        lx=Math.max(dp(25), Math.min(getWidth()-dp(25), lx));
        ly=Math.max(dp(100), Math.min(getHeight()-dp(70), ly));
        // The Czech locale gives a decimal comma, for example 3.14 becomes "3,1 m".
        String label = String.format(Locale.forLanguageTag("cs-CZ"), "%.1f m", value);
        paint.setTextSize(sp(13)); paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER); float w=paint.measureText(label)/2f+dp(8);
        paint.setColor(Color.argb(225,19,53,39));
        c.drawRoundRect(lx-w,ly-dp(18),lx+w,ly+dp(5),dp(7),dp(7),paint);
        paint.setColor(Color.WHITE); c.drawText(label, lx, ly, paint);
        // The paint is shared with every other drawing step, so the bold typeface must not carry
        // over.
        paint.setTypeface(null);
    }

    private float px(float ratio){ return imageRect.left + ratio*imageRect.width(); }
    private float py(float ratio){ return imageRect.top + ratio*imageRect.height(); }
    /**
     * Rounds to the nearest whole pixel for the display density.
     */
    private int dp(float value){ return (int)(value*getResources().getDisplayMetrics().density+.5f); }
    private int sp(float value){ return (int)(value*getResources().getDisplayMetrics().scaledDensity+.5f); }

    /**
     * At zoom 1 or more, the scale is cover·zoom. Between MIN_ZOOM and 1, it moves linearly from
     * 0.7·fit to cover. Example: a 1000x2000 view and a 4000x3000 photo give fit 0.25 and cover
     * 0.667, so zoom 1 shows the photo at 2667x2000 and zoom 0.7 at 700x525.
     */
    private void updateImageRect(){
        if(photo==null||getWidth()<=0||getHeight()<=0)return;
        float fit=Math.min(getWidth()/(float)photo.getWidth(),getHeight()/(float)photo.getHeight());
        float cover=Math.max(getWidth()/(float)photo.getWidth(),getHeight()/(float)photo.getHeight());
        float baseScale=zoom<1f ? fit*MIN_ZOOM+(zoom-MIN_ZOOM)/(1f-MIN_ZOOM)*(cover-fit*MIN_ZOOM) : cover*zoom;
        float scaledW=photo.getWidth()*baseScale,scaledH=photo.getHeight()*baseScale;
        // An image no wider than the view is centered with zero pan. Otherwise the pan is limited
        // to ±(scaled − view)/2, so no gap opens at an edge. In the example, the x pan must stay
        // within ±833.5.
        panX=scaledW<=getWidth()?0:Math.max((getWidth()-scaledW)/2f,Math.min((scaledW-getWidth())/2f,panX));
        panY=scaledH<=getHeight()?0:Math.max((getHeight()-scaledH)/2f,Math.min((scaledH-getHeight())/2f,panY));
        imageRect.set((getWidth()-scaledW)/2f+panX,(getHeight()-scaledH)/2f+panY,
                (getWidth()+scaledW)/2f+panX,(getHeight()+scaledH)/2f+panY);
    }
    /**
     * Clamping means a touch past the photo's edge lands on that edge.
     */
    private float[] norm(float x,float y){return new float[]{
            Math.max(0,Math.min(1,(x-imageRect.left)/imageRect.width())),
            Math.max(0,Math.min(1,(y-imageRect.top)/imageRect.height())) };} 
    /**
     * Stores corners as top-left, top-right, bottom-right, bottom-left, whichever way the drag
     * went.
     */
    private void setBedRectangle(float x1,float y1,float x2,float y2){
        float l=Math.min(x1,x2),t=Math.min(y1,y2),r=Math.max(x1,x2),b=Math.max(y1,y2);
        points.clear(); points.add(norm(l,t)); points.add(norm(r,t)); points.add(norm(r,b)); points.add(norm(l,b));
    }
    /**
     * Returns the closest vertex within dp(24) of the touch, or -1 when none is that close.
     */
    private int nearestVertex(float x,float y){
        int best=-1;double bestD=dp(24);
        for(int i=0;i<points.size();i++){double d=Math.hypot(px(points.get(i)[0])-x,py(points.get(i)[1])-y);if(d<bestD){bestD=d;best=i;}}
        return best;
    }

    /**
     * Finds the edge closest to the touch, using the projection clamped to the segment, and
     * inserts the point after that edge's start. Example: if the closing edge from the last point
     * to the first is nearest, the new point is appended at the end. The insert is refused at 24
     * points or when isSimple rejects the result.
     */
    private boolean addAtNearestEdge(float x,float y) {
        if(points.size()>=24)return false;int bestIndex=0;double bestDistance=Double.MAX_VALUE;
        for(int i=0;i<points.size();i++){
            float[] a=points.get(i),b=points.get((i+1)%points.size());
            float ax=px(a[0]),ay=py(a[1]),bx=px(b[0]),by=py(b[1]);
            double abx=bx-ax,aby=by-ay,lengthSquared=abx*abx+aby*aby;
            double t=lengthSquared==0?0:Math.max(0,Math.min(1,((x-ax)*abx+(y-ay)*aby)/lengthSquared));
            double distance=Math.hypot(x-(ax+abx*t),y-(ay+aby*t));
            if(distance<bestDistance){bestDistance=distance;bestIndex=i;}
        }
        List<float[]> candidate=new ArrayList<>(points);
        candidate.add(bestIndex+1,norm(x,y));
        if(!PolygonGeometry.isSimple(candidate))return false;
        points.add(bestIndex+1,candidate.get(bestIndex+1));return true;
    }

    private boolean moveVertex(float x,float y){
        float[] next=norm(x,y);
        // Hedge points move without a shape check, since two points cannot cross.
        if(!bed){points.set(moving,next);return true;}
        List<float[]> candidate=new ArrayList<>(points);candidate.set(moving,next);
        if(!PolygonGeometry.isSimple(candidate))return false;
        points.set(moving,next);return true;
    }
    private boolean removeVertex(int index){
        // The removal is tried on a copy, so a rejected removal leaves the bed unchanged.
        List<float[]> candidate=new ArrayList<>(points);candidate.remove(index);
        if(!PolygonGeometry.isSimple(candidate))return false;
        points.remove(index);return true;
    }
    private void explainRejectedShape(){
        Toast.makeText(getContext(),"Hrany záhonu se nesmí křížit. Posuň bod jinam.",
                Toast.LENGTH_SHORT).show();
    }

    @Override public boolean onTouchEvent(MotionEvent e){
        // Returning false without a photo, or with the overlay hidden, lets touches pass to other
        // views.
        if(photo==null||!overlay)return false;float x=e.getX(),y=e.getY();
        switch(e.getActionMasked()){case MotionEvent.ACTION_DOWN:updateImageRect();
            // Touches that start outside the photo or the edit area are not claimed.
            if(!inEditArea(x,y)||!imageRect.contains(x,y))return false;
            // Stops the parent from taking over the gesture, for example as a scroll, once the
            // touch belongs here.
            getParent().requestDisallowInterceptTouchEvent(true);
            float[] deleteTarget=deleteCenter();
            // The hit radius dp(28) is slightly larger than the drawn dp(24) disc.
            if(deleteTarget!=null&&Math.hypot(x-deleteTarget[0],y-deleteTarget[1])<=dp(28)){
                deleteGesture=true;deleteDone=false;deleteGuard.start(SystemClock.uptimeMillis());
                postDelayed(finishDeleteHold,HoldToDeleteGuard.HOLD_MS);invalidate();return true;
            }
            skipUntilUp=false;panning=false;oneFingerPanning=false;hedgeHeightDragging=false;startX=x;startY=y;dragged=false;rejectedShape=false;
            startedWithShape=hasSelection();moving=startedWithShape?nearestVertex(x,y):-1;
            // Priority at ACTION_DOWN is a vertex first, then a hedge body for a height drag, then
            // empty space for a one-finger pan. A touch inside a bed but away from its vertices is
            // none of these.
            hedgeHeightCandidate=startedWithShape&&!bed&&moving<0&&touchesSelection(x,y);
            if(hedgeHeightCandidate)initialHedgeHeight=hedgeHeightAtBase();
            oneFingerPanCandidate=startedWithShape&&moving<0&&!hedgeHeightCandidate
                    &&!touchesSelection(x,y);
            lastTouchX=x;lastTouchY=y;return true;
        // A second finger ends a delete hold; deleteGesture stays set, so later events are
        // swallowed until UP or CANCEL. A pinch starts only if both fingers are in the edit area,
        // and either way the rest of the gesture skips single-finger editing.
        case MotionEvent.ACTION_POINTER_DOWN:if(deleteGesture){cancelDeleteHold();return true;}oneFingerPanCandidate=false;oneFingerPanning=false;hedgeHeightCandidate=false;hedgeHeightDragging=false;
            if(e.getPointerCount()>=2&&inEditArea(e.getX(0),e.getY(0))
                    &&inEditArea(e.getX(1),e.getY(1))){
                panning=true;skipUntilUp=true;moving=-1;lastMidX=(e.getX(0)+e.getX(1))/2f;lastMidY=(e.getY(0)+e.getY(1))/2f;lastSpan=(float)Math.hypot(e.getX(1)-e.getX(0),e.getY(1)-e.getY(0));
            } else { skipUntilUp=true;moving=-1; } return true;
        // The hold is abandoned if more fingers appear, the control disappears, or the finger
        // strays beyond dp(28) from it.
        case MotionEvent.ACTION_MOVE:if(deleteGesture){
                float[] current=deleteCenter();
                if(e.getPointerCount()!=1||current==null||
                        Math.hypot(x-current[0],y-current[1])>dp(28))cancelDeleteHold();
                return true;
            }
            if(panning&&e.getPointerCount()>=2){
                if(inEditArea(e.getX(0),e.getY(0))&&inEditArea(e.getX(1),e.getY(1))){
                    float midX=(e.getX(0)+e.getX(1))/2f,midY=(e.getY(0)+e.getY(1))/2f;
                    float span=(float)Math.hypot(e.getX(1)-e.getX(0),e.getY(1)-e.getY(0));
                    float requested=PinchZoom.nextZoom(zoom,lastSpan,span);
                    // When the zoom changes, the pan is zeroed and the rectangle rebuilt, so
                    // PinchZoom can compute offsets that keep the pinch focus in place. Otherwise
                    // the midpoint's movement simply pans the image.
                    if(requested!=zoom){
                        RectF beforeImage=new RectF(imageRect);zoom=requested;panX=0;panY=0;
                        updateImageRect();
                        panX=PinchZoom.offsetToKeepFocus(lastMidX,midX,beforeImage.left,
                                beforeImage.width(),imageRect.left,imageRect.width());
                        panY=PinchZoom.offsetToKeepFocus(lastMidY,midY,beforeImage.top,
                                beforeImage.height(),imageRect.top,imageRect.height());
                    }else{panX+=midX-lastMidX;panY+=midY-lastMidY;}
                    lastMidX=midX;lastMidY=midY;lastSpan=span;updateImageRect();
                    invalidate();changed();return true;
                }
                // Fingers outside the edit area only refresh the reference values, so the view
                // does not jump when they return.
                lastMidX=(e.getX(0)+e.getX(1))/2f;lastMidY=(e.getY(0)+e.getY(1))/2f;
                lastSpan=(float)Math.hypot(e.getX(1)-e.getX(0),e.getY(1)-e.getY(0));return true;
            }
            if(skipUntilUp)return true;
            // Moves that wander outside the edit area are ignored but do not end the height drag.
            if(hedgeHeightCandidate){
                if(!inEditArea(x,y))return true;
                if(!hedgeHeightDragging&&Math.hypot(x-startX,y-startY)>dp(9))
                    hedgeHeightDragging=true;
                if(hedgeHeightDragging)resizeHedge(y);return true;
            }
            if(oneFingerPanCandidate){
                if(!inEditArea(x,y)){lastTouchX=x;lastTouchY=y;return true;}
                if(!oneFingerPanning&&Math.hypot(x-startX,y-startY)>dp(9))
                    oneFingerPanning=true;
                if(oneFingerPanning){
                    panX+=x-lastTouchX;panY+=y-lastTouchY;updateImageRect();invalidate();changed();
                }
                lastTouchX=x;lastTouchY=y;return true;
            }
            if(!inEditArea(x,y))return true;
            // Nothing is edited until the finger passes the dp(9) slop, so a tap is not mistaken
            // for a drag.
            if(Math.hypot(x-startX,y-startY)>dp(9))dragged=true;if(!dragged)return true;
            if(moving>=0)rejectedShape=!moveVertex(x,y);
            else if(!startedWithShape){if(bed)setBedRectangle(startX,startY,x,y);else{points.clear();points.add(norm(startX,startY));points.add(norm(x,y));}}
            invalidate();return true;
        // Lifting one of two fingers ends the pinch. The remaining finger is ignored until it
        // lifts.
        case MotionEvent.ACTION_POINTER_UP:if(deleteGesture){cancelDeleteHold();return true;}panning=false;oneFingerPanCandidate=false;oneFingerPanning=false;hedgeHeightCandidate=false;hedgeHeightDragging=false;skipUntilUp=true;changed();return true;
        // Deletes only if the timed runnable has not already done so and the guard reports the
        // hold as finished.
        case MotionEvent.ACTION_UP:if(deleteGesture){boolean completed=!deleteDone&&deleteGuard.complete(SystemClock.uptimeMillis());cancelDeleteHold();deleteGesture=false;if(completed)deleteSelectedShape();return true;}
            if(skipUntilUp){panning=false;skipUntilUp=false;moving=-1;hedgeHeightCandidate=false;changed();return true;}
            if(hedgeHeightCandidate){
                if(hedgeHeightDragging&&inEditArea(x,y))resizeHedge(y);hedgeHeightCandidate=false;
                hedgeHeightDragging=false;moving=-1;changed();return true;
            }
            if(oneFingerPanning){oneFingerPanning=false;oneFingerPanCandidate=false;moving=-1;changed();return true;}
            oneFingerPanCandidate=false;
            if(!inEditArea(x,y)){moving=-1;invalidate();changed();return true;}
            // A tap on a vertex of a bed with more than three points removes it, and a drag moves
            // it. A tap elsewhere on an existing bed inserts a point at the nearest edge. A new
            // bed needs a drag over dp(24) on both axes, or it is cleared. A new hedge needs only
            // a drag past the slop.
            if(moving>=0){if(!dragged&&bed&&points.size()>3)rejectedShape=!removeVertex(moving);else if(dragged)rejectedShape=!moveVertex(x,y);}
            else if(bed&&startedWithShape&&!dragged)rejectedShape=!addAtNearestEdge(x,y);
            else if(!startedWithShape&&dragged){if(bed){if(Math.abs(x-startX)>dp(24)&&Math.abs(y-startY)>dp(24))setBedRectangle(startX,startY,x,y);else points.clear();}else{points.clear();points.add(norm(startX,startY));points.add(norm(x,y));}}
            // A refused edit is reported once, when the finger lifts.
            moving=-1;invalidate();changed();if(rejectedShape)explainRejectedShape();return true;
        // Every gesture flag is reset so the next ACTION_DOWN starts clean; changed() lets
        // listeners read the final viewport.
        case MotionEvent.ACTION_CANCEL:if(deleteGesture){cancelDeleteHold();deleteGesture=false;return true;}panning=false;oneFingerPanCandidate=false;oneFingerPanning=false;hedgeHeightCandidate=false;hedgeHeightDragging=false;skipUntilUp=false;moving=-1;invalidate();changed();return true;
        }return true;
    }
}
