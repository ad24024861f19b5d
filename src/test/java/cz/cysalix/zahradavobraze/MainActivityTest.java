/*
 * Drives MainActivity and its MarkupView with hand-built touch events and Robolectric shadows,
 * then reads the results through the view's getters, its serialized points and a recording Canvas.
 * Before each test, start() builds a fresh activity, finds the row and the markup view by position
 * and records the view's size. Most tests pick a photo of exactly that size, so a view pixel x,y
 * is photo point x/w,y/h at zoom 1. Timed behaviour is reached by advancing the paused main looper
 * with idle.
 */
package cz.cysalix.zahradavobraze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The jobs of shared/JOBS.md, through MainActivity as the app joins MarkupView. The screen is mdpi,
 * so one dp is one pixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Toast text expected when an edit would make the bed's edges cross.
     */
    private static final String CROSSED = "Hrany záhonu se nesmí křížit. Posuň bod jinam.";
    private MainActivity activity;
    private ViewGroup row;
    private MarkupView markup;
    /**
     * The markup view's size right after setup, used to turn view pixels into 0..1 photo units.
     */
    private int w, h;

    @Before public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0);
        // Indexes follow MainActivity.onCreate: the row is first and the markup view second; in
        // the row, 0 is the picker, 1 the switch and 2 the metres field.
        row = (ViewGroup) root.getChildAt(0);
        markup = (MarkupView) root.getChildAt(1);
        w = markup.getWidth();
        h = markup.getHeight();
    }

    /** Answers the activity's photo picker with the given file. */
    private void pick(byte[] file) {
        // A fixed content URI whose stream is registered next, so the activity's openInputStream
        // returns these bytes.
        Uri uri = Uri.parse("content://test/photo");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(file));
        row.getChildAt(0).performClick();
        // The click only records the picker intent; its action and type are checked before the
        // answer is fed back.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals("image/*", request.getType());
        // receiveResult delivers OK and the URI to onActivityResult under the request code of that
        // intent.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * Encodes a solid blue bitmap as PNG bytes, so the pick goes through the same decode path as a
     * real file.
     */
    private static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A photo of the view's own size, so that at zoom 1 a point x,y of the view is x/w,y/h. */
    private void pickPhoto() { pick(png(w, h)); }

    /**
     * One finger per x,y pair, with pointer ids 0, 1 and so on in order; the down time and event
     * time are both the current uptime.
     */
    private static MotionEvent event(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, n, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    /**
     * Returns whether the view consumed the event, which the test on ignored touches checks.
     */
    private boolean touch(int action, float... xy) { return markup.dispatchTouchEvent(event(action, xy)); }

    /**
     * Second finger down, with pointer index 1 packed above the action bits, as a two-finger
     * gesture reports it.
     */
    private static final int SECOND_DOWN =
            MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    private static final int SECOND_UP =
            MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    /**
     * The midpoint move means the view sees the drag as two movement steps, not one jump.
     */
    private void drag(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        touch(MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
        touch(MotionEvent.ACTION_MOVE, x2, y2);
        touch(MotionEvent.ACTION_UP, x2, y2);
    }

    /**
     * Down and up at one point, with no move between them.
     */
    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /**
     * Moves the paused main looper's clock forward and runs any delayed work that falls due in
     * that time.
     */
    private static void idle(long millis) { ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS); }

    /** Draws the view and keeps its texts, the last arc's sweep and the pixels. */
    private static final class Screen extends Canvas {
        /**
         * Every string drawn through this drawText overload, in drawing order, so labels can be
         * compared as a list.
         */
        final List<String> texts = new ArrayList<>();
        final Bitmap bitmap;
        /**
         * Stays -1 until an arc is drawn; after that it holds the sweep of the last drawArc call,
         * which reflects the hold's progress.
         */
        float sweep = -1f;

        Screen(View view) { this(view, Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)); }

        private Screen(View view, Bitmap bitmap) {
            super(bitmap);
            this.bitmap = bitmap;
            // Drawing happens in the constructor, so each Screen is a snapshot of the view at the
            // moment it is made.
            view.draw(this);
        }

        @Override public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            super.drawText(text, x, y, paint);
        }

        @Override public void drawArc(float left, float top, float right, float bottom,
                                      float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
            // Records the sweep and still draws the arc into the bitmap.
            sweep = sweepAngle;
            super.drawArc(left, top, right, bottom, startAngle, sweepAngle, useCenter, paint);
        }
    }

    /**
     * performClick toggles the switch, so one call turns bed mode on from the default off.
     */
    private void bedMode() { row.getChildAt(1).performClick(); }

    /**
     * Formats points the way serializePoints is expected to: five decimals with a decimal point
     * under Locale.US, a comma inside each pair and a bar between pairs, so that 0.1, 0.9 gives
     * 0.10000,0.90000.
     */
    private static String points(float... xy) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < xy.length; i += 2) {
            if (sb.length() > 0) sb.append('|');
            sb.append(String.format(Locale.US, "%.5f,%.5f", xy[i], xy[i + 1]));
        }
        return sb.toString();
    }

    @Test public void startShowsPlaceholder() {
        assertTrue(new Screen(markup).texts.contains("Tady uvidíš svoji zahradu"));
    }

    @Test public void pickedPhotoFillsTheView() {
        // A 2w by h/2 photo has a cover scale of max(w/2w, h/(h/2)) = 2, so at zoom 1 it fills the
        // view and every corner shows blue.
        pick(png(2 * w, h / 2));
        assertEquals(1f, markup.getZoom(), 0f);
        Bitmap screen = new Screen(markup).bitmap;
        for (int[] corner : new int[][]{{1, 1}, {w - 2, 1}, {1, h - 2}, {w - 2, h - 2}})
            assertEquals(Color.BLUE, screen.getPixel(corner[0], corner[1]));

        // Bytes that fail to decode give the failure toast and leave the earlier photo on screen.
        pick("not a photo".getBytes());
        assertEquals("Fotku se nepodařilo načíst.", ShadowToast.getTextOfLatestToast());
        assertEquals(Color.BLUE, new Screen(markup).bitmap.getPixel(w / 2, h / 2));
    }

    @Test public void pinchZoomsAboutTheFingersAndPansStopAtTheEdge() {
        pickPhoto();
        touch(MotionEvent.ACTION_DOWN, 70, 100);
        touch(SECOND_DOWN, 70, 100, 90, 100);
        // The span grows from 20 px (70 to 90) to 40 px (60 to 100), so the zoom doubles to 2
        // while the midpoint stays at x 80.
        touch(MotionEvent.ACTION_MOVE, 60, 100, 100, 100);
        assertEquals(2f, markup.getZoom(), 1e-6f);
        // The photo point under the fingers, x 80 and y 100 of the old image, stays under them.
        assertEquals(w / 2f - 80, markup.getPanX(), 1e-3f);
        // The same rule for y: the 2h-tall zoom-2 image starts at -h/2 when unpanned, so the pan
        // is 100 - (-h/2 + 100/h × 2h) = h/2 - 100.
        assertEquals(h / 2f - 100, markup.getPanY(), 1e-3f);
        // Both fingers move 100 px right with the span unchanged, so the pan would become w/2 +
        // 20; it stops at w/2, where the image's left edge meets the view's left edge.
        touch(MotionEvent.ACTION_MOVE, 160, 100, 200, 100);
        assertEquals(2f, markup.getZoom(), 1e-6f);
        assertEquals(w / 2f, markup.getPanX(), 1e-3f);
        // A span going from 40 to 400 px would give 2 × 10 = 20; the zoom is held at 3.
        touch(MotionEvent.ACTION_MOVE, 0, 100, 400, 100);
        touch(SECOND_UP, 0, 100, 400, 100);
        touch(MotionEvent.ACTION_UP, 0, 100);
        assertEquals(3f, markup.getZoom(), 0f);

        // A zoom far below the least allowed comes back raised, and the x pan of 50 is not kept at
        // that zoom.
        markup.setViewport(0.1f, 50f, 50f);
        assertEquals(0.7f, markup.getZoom(), 0f);
        assertEquals(0f, markup.getPanX(), 0f);
        markup.setZoom(2f);
        assertEquals(2f, markup.getZoom(), 0f);

        markup.restorePoints(points(0.1f, 0.9f, 0.2f, 0.9f));
        int[] changes = {0};
        markup.setOnChanged(() -> changes[0]++);
        // This drag starts away from the restored hedge and moves 50 px left and 20 px down; the
        // pan follows it one to one from 0,0, and the change listener fires.
        drag(200, 100, 150, 120);
        assertEquals(-50f, markup.getPanX(), 1e-3f);
        assertEquals(20f, markup.getPanY(), 1e-3f);
        assertTrue(changes[0] > 0);
    }

    @Test public void hedgeDrawnByDragIsLabelledWithTheLength() {
        pickPhoto();
        // A flat 200 px drag at y 250 becomes a two-point hedge, labelled with the field's 5 m as
        // "5,0 m", with a decimal comma.
        drag(60, 250, 260, 250);
        assertEquals(points(60f / w, 250f / h, 260f / w, 250f / h), markup.serializePoints());
        assertTrue(new Screen(markup).texts.contains("5,0 m"));
    }

    @Test public void draggingTheHedgeBodyChangesItsHeightWithinLimits() {
        pickPhoto();
        drag(60, 250, 260, 250);
        // The default height is 0.3 of the 200 px base: 60 px.
        drag(90, 230, 90, 180);
        assertEquals(110f / 60f, markup.getHedgeHeightFactor(), 1e-4f);
        // A further 195 px upward drag would give 305 px; the height stops at 200 px, a factor of
        // 200/60.
        drag(90, 200, 90, 5);
        assertEquals(200f / 60f, markup.getHedgeHeightFactor(), 1e-4f);
        // A long downward drag from 200 px would go below zero; the floor is 30 px, half of the
        // default.
        drag(90, 100, 90, h - 5);
        assertEquals(30f / 60f, markup.getHedgeHeightFactor(), 1e-4f);

        // When set directly, the factor is kept within 0.2 to 5, and NaN falls back to 1.
        markup.setHedgeHeightFactor(10f);
        assertEquals(5f, markup.getHedgeHeightFactor(), 0f);
        markup.setHedgeHeightFactor(0.01f);
        assertEquals(0.2f, markup.getHedgeHeightFactor(), 0f);
        markup.setHedgeHeightFactor(Float.NaN);
        assertEquals(1f, markup.getHedgeHeightFactor(), 0f);
    }

    @Test public void bedDrawnByDragHasEveryEdgeLabelled() {
        bedMode();
        pickPhoto();
        // A 20 by 150 px drag leaves no bed. A 200 by 100 px drag makes a rectangle whose corners
        // start at the drag's start and go next to the corner reached along x.
        drag(60, 100, 80, 250);
        assertEquals("", markup.serializePoints());
        drag(60, 100, 260, 200);
        assertEquals(points(60f / w, 100f / h, 260f / w, 100f / h, 260f / w, 200f / h, 60f / w, 200f / h),
                markup.serializePoints());
        // With 5 m across the 200 px width, the 100 px sides read 2,5 m, and the labels are drawn
        // in vertex order.
        assertEquals(Arrays.asList("5,0 m", "2,5 m", "5,0 m", "2,5 m"), new Screen(markup).texts);
    }

    @Test public void bedEditsInsertMoveAndRemoveVerticesButNeverCrossEdges() {
        bedMode();
        pickPhoto();
        drag(60, 100, 260, 200);
        // A tap on the top edge inserts a vertex there, between the first two corners.
        tap(160, 105);
        String five = points(60f / w, 100f / h, 160f / w, 105f / h, 260f / w, 100f / h,
                260f / w, 200f / h, 60f / w, 200f / h);
        assertEquals(five, markup.serializePoints());

        int toasts = ShadowToast.shownToastCount();
        // Moving the new vertex down to y 250, below the bottom edge, would cross edges: no toast
        // appears during the move, and on release the shape is put back and the toast is shown
        // once.
        touch(MotionEvent.ACTION_DOWN, 160, 105);
        touch(MotionEvent.ACTION_MOVE, 160, 250);
        assertEquals(toasts, ShadowToast.shownToastCount());
        touch(MotionEvent.ACTION_UP, 160, 250);
        assertEquals(five, markup.serializePoints());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(CROSSED, ShadowToast.getTextOfLatestToast());

        // A small move that keeps the outline simple is applied.
        drag(160, 105, 160, 120);
        assertEquals(points(60f / w, 100f / h, 160f / w, 120f / h, 260f / w, 100f / h,
                260f / w, 200f / h, 60f / w, 200f / h), markup.serializePoints());
        // A tap on a vertex removes it: first the inserted vertex, then the first corner.
        tap(160, 120);
        tap(60, 100);
        assertEquals(points(260f / w, 100f / h, 260f / w, 200f / h, 60f / w, 200f / h),
                markup.serializePoints());
        // A tap on a corner of the three-vertex bed removes nothing; two bars still mean three
        // vertices.
        tap(260, 100);
        assertEquals(2, markup.serializePoints().split("\\|").length - 1);

        // 24 vertices at most: vertices around an ellipse, a tap beyond its top edge.
        float[] ring = new float[48];
        // Vertices sit at 7.5°, 22.5° and so on, with angle 0 pointing up, so vertex 0 lies at y
        // 0.5 - 0.3 cos 7.5° ≈ 0.203, close to the top.
        for (int i = 0; i < 24; i++) {
            double angle = Math.toRadians((i + 0.5) * 15);
            ring[2 * i] = (float) (0.5 + 0.3 * Math.sin(angle));
            ring[2 * i + 1] = (float) (0.5 - 0.3 * Math.cos(angle));
        }
        markup.restorePoints(points(ring));
        String full = markup.serializePoints();
        // The tap lands 25 px above the top of the ring; with 24 vertices already, nothing is
        // inserted.
        tap(w / 2f, 0.2f * h - 25);
        assertEquals(full, markup.serializePoints());
    }

    @Test public void holdingTheDeleteControlThreeSecondsDeletesTheShape() {
        bedMode();
        pickPhoto();
        drag(60, 100, 260, 200);
        int[] deleted = {0};
        markup.setOnShapeDeleted(() -> deleted[0]++);

        // A press inside the selected bed starts the hold; after 1500 of 3000 ms, the progress arc
        // sweeps half of 360, which is 180 degrees.
        touch(MotionEvent.ACTION_DOWN, 160, 150);
        idle(1500);
        assertEquals(180f, new Screen(markup).sweep, 1f);
        // An early release cancels the hold, so the 3000 ms that follow delete nothing.
        touch(MotionEvent.ACTION_UP, 160, 150);
        idle(3000);
        assertTrue(markup.hasSelection());

        touch(MotionEvent.ACTION_DOWN, 160, 150);
        // Moving the finger 40 px ends the hold, so the full wait afterwards deletes nothing.
        touch(MotionEvent.ACTION_MOVE, 160, 190);
        idle(3000);
        touch(MotionEvent.ACTION_UP, 160, 190);
        assertTrue(markup.hasSelection());

        touch(MotionEvent.ACTION_DOWN, 160, 150);
        // A second finger going down also ends the hold.
        touch(SECOND_DOWN, 160, 150, 300, 300);
        idle(3000);
        touch(SECOND_UP, 160, 150, 300, 300);
        touch(MotionEvent.ACTION_UP, 160, 150);
        assertTrue(markup.hasSelection());
        assertEquals(0, deleted[0]);

        // A hold that the hidden overlay cut short leaves the next gesture free to edit.
        touch(MotionEvent.ACTION_DOWN, 160, 150);
        markup.setOverlay(false);
        markup.setOverlay(true);
        // The press at 160,150 above gets no release of its own; this drag starts a new gesture
        // and moves the first corner from 60,100 to 70,110.
        drag(60, 100, 70, 110);
        assertTrue(markup.serializePoints().startsWith(points(70f / w, 110f / h)));

        touch(MotionEvent.ACTION_DOWN, 160, 150);
        // At 2999 ms the shape is still there; one more millisecond reaches the full 3000, and the
        // shape is deleted while the finger is still down.
        idle(2999);
        assertTrue(markup.hasSelection());
        idle(1);
        assertFalse(markup.hasSelection());
        touch(MotionEvent.ACTION_UP, 160, 150);
        // Of all the holds in this test, only the last one called the delete callback.
        assertEquals(1, deleted[0]);
    }

    @Test public void switchAndMetresFieldReachTheView() {
        pickPhoto();
        EditText field = (EditText) row.getChildAt(2);
        drag(60, 250, 260, 250);
        // The hedge spans the photo's full 200 px bounds width, which maps to the field's 5 m.
        assertEquals(5.0, markup.getBoundsWidthMeters(), 1e-4);
        // setText fires the watcher, and "2,5" parses as 2.5.
        field.setText("2,5");
        assertEquals(2.5, markup.getBoundsWidthMeters(), 1e-4);
        // A flat hedge has zero height in metres.
        assertEquals(0.0, markup.getBoundsHeightMeters(), 1e-4);
        assertTrue(new Screen(markup).texts.contains("2,5 m"));
        // Neither "" nor "-" parses, so 2.5 stays.
        field.setText("");
        field.setText("-");
        assertEquals(2.5, markup.getBoundsWidthMeters(), 1e-4);

        bedMode();
        // Switching the mode drops the selection.
        assertFalse(markup.hasSelection());
        drag(60, 100, 260, 200);
        assertEquals(2.5, markup.getBoundsWidthMeters(), 1e-4);
        // The 200 by 100 px bed is 2.5 m wide and, in proportion, 1.25 m high.
        assertEquals(1.25, markup.getBoundsHeightMeters(), 1e-4);
    }

    @Test public void savedPointsRestoreAndBadOnesAreSkipped() {
        bedMode();
        pickPhoto();
        String bed = points(0.1f, 0.1f, 0.9f, 0.1f, 0.9f, 0.8f, 0.1f, 0.8f);
        markup.restorePoints(bed);
        assertEquals(bed, markup.serializePoints());
        // Entries that fail to parse ("x,0.2", and "0.5" with one number) and one outside 0..1
        // (1.5,0.5) are dropped, leaving the same rectangle.
        markup.restorePoints("0.1,0.1|x,0.2|0.9,0.1|1.5,0.5|0.9,0.8|0.5|0.1,0.8");
        assertEquals(bed, markup.serializePoints());
        // The same corners in a crossed, bow-tie order come back as the rectangle, with a toast.
        markup.restorePoints(points(0.1f, 0.1f, 0.9f, 0.8f, 0.9f, 0.1f, 0.1f, 0.8f));
        assertEquals(bed, markup.serializePoints());
        assertEquals("Starší překřížený záhon jsme narovnali. Uprav jeho rohy.",
                ShadowToast.getTextOfLatestToast());
        // Two points in bed mode make no bed, so nothing is kept.
        markup.restorePoints(points(0.1f, 0.1f, 0.9f, 0.1f));
        assertEquals("", markup.serializePoints());
        markup.restorePoints(bed);
        markup.clearPoints();
        assertEquals("", markup.serializePoints());
    }

    @Test public void handoffCropsTheVisiblePartGrownToHoldTheHedge() {
        // No handoff without a photo, without a shape, or with a hedge whose base has zero length.
        assertNull(markup.prepareHandoff());
        pickPhoto();
        assertNull(markup.prepareHandoff());
        markup.restorePoints(points(0.5f, 0.5f, 0.5f, 0.5f));
        assertNull(markup.prepareHandoff());

        markup.restorePoints(points(0.1f, 0.6f, 0.4f, 0.6f));
        // Zoom 2 shows the photo's lower left quarter. The hedge's base (0.3 w = 96 px at zoom 1)
        // gets the least default height, 42 px, which reaches above that quarter.
        markup.setViewport(2f, w / 2f, -h / 2f);
        MarkupView.Handoff handoff = markup.prepareHandoff();
        assertNotNull(handoff);
        assertEquals(42f / (0.3f * w), handoff.hedgeHeightRatio, 1e-3f);
        // The crop keeps the visible width: w/2 photo pixels at zoom 2.
        assertEquals(w / 2, handoff.image.getWidth(), 1);
        // The visible part runs from 0.5h to h and grows upwards to the hedge's top at 0.6h - 42,
        // giving 0.4h + 42 pixels.
        assertEquals(0.4f * h + 42, handoff.image.getHeight(), 1.5f);
        String[] remapped = handoff.points.split("[|,]");
        // x 0.1w and 0.4w become 0.2 and 0.8 of the crop, which is w/2 wide.
        assertEquals(0.2f, Float.parseFloat(remapped[0]), 0.01f);
        assertEquals(0.8f, Float.parseFloat(remapped[2]), 0.01f);
        // The base lies 42 px below the crop's top, and both ends share that y.
        assertEquals(42f, Float.parseFloat(remapped[1]) * handoff.image.getHeight(), 1f);
        assertEquals(remapped[1], remapped[3]);
    }

    @Test public void touchesOutsideTheEditAreaOrWithTheOverlayHiddenAreIgnored() {
        pickPhoto();
        int[] changes = {0};
        markup.setOnChanged(() -> changes[0]++);
        // Edits are allowed only in the top half, except for a blocked 50 px strip along the top.
        markup.setEditArea(0, 0, w, h / 2f);
        markup.setBlockedEditAreas(Collections.singletonList(new RectF(0, 0, w, 50)));
        // Both presses are refused: one falls below the area and one in the blocked strip, and
        // neither reports a change.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 60, h - 20));
        assertFalse(touch(MotionEvent.ACTION_DOWN, 60, 20));
        assertEquals(0, changes[0]);
        // A drag inside the allowed band draws a hedge, selects it and reports one change.
        drag(60, 100, 260, 100);
        assertTrue(markup.hasSelection());
        assertEquals(1, changes[0]);

        markup.setOverlay(false);
        // With the overlay hidden, touches are refused and the length label is not drawn.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 60, 100));
        assertFalse(new Screen(markup).texts.contains("5,0 m"));
        // Laying the view out 10 px shorter reports a second change.
        markup.layout(markup.getLeft(), markup.getTop(), markup.getRight(), markup.getBottom() - 10);
        assertEquals(2, changes[0]);
    }
}
