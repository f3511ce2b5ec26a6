/*
 * Drives a CameraCalibrationView with synthetic touch strokes and reads its arrow and barrier back
 * as pairs of fractional points. It then gives JournalThumbnails a counting fetcher in which id 2
 * blocks on a latch and id 3 fails once. This checks that fetches are shared, that recycled views
 * keep their latest id and that failures are retried. Both parts poll or lay out on the test
 * thread, so the assertions follow the order of the calls.
 */
package ru.sytevio.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of CameraCalibrationView's strokes and of JournalThumbnails' fetches. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationAndThumbnailRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void strokesAreNormalisedClampedAndShortOnesIgnoredAndTheArrowReverses() throws Exception {
        // The view is attached to a parent and laid out at 200 by 100 before any stroke, so pixel
        // positions have a size to be read against: x 20 of 200 gives 0.10 and y 10 of 100 gives
        // 0.10.
        CameraCalibrationView view = new CameraCalibrationView(context);
        new FrameLayout(context).addView(view);
        view.layout(0, 0, 200, 100);
        // Out of the view on both ends: pinned to its edges.
        stroke(view, -40, 50, 300, 150);
        assertEquals("0.00,0.50 1.00,1.00", line(view.getArrow()));
        // A tap-sized stroke replaces nothing, for either tool.
        stroke(view, 100, 50, 104, 53);
        // The same tap with the barrier tool leaves the barrier unset, so getBarrier stays null.
        view.setTool(CameraCalibrationView.TOOL_BARRIER);
        stroke(view, 100, 50, 104, 53);
        assertEquals("0.00,0.50 1.00,1.00", line(view.getArrow()));
        assertNull(view.getBarrier());
        stroke(view, 20, 10, 180, 10);
        // Traced: 20/200 = 0.10, 10/100 = 0.10, 180/200 = 0.90, 10/100 = 0.10.
        assertEquals("0.10,0.10 0.90,0.10", line(view.getBarrier()));
        view.reverseArrow();
        // Reversing swaps the two endpoints and changes no values.
        assertEquals("1.00,1.00 0.00,0.50", line(view.getArrow()));
        // An array with a single point is not a line, and setting it leaves getArrow returning
        // null.
        view.setArrow(new JSONArray("[[0.5,0.5]]"));
        assertNull(view.getArrow());
    }

    @Test
    public void oneFetchPerIdRecycledViewsKeepTheirIdAndFailuresAreRetried() throws Exception {
        byte[] jpeg = jpeg();
        AtomicInteger fetches = new AtomicInteger(), failures = new AtomicInteger();
        CountDownLatch release = new CountDownLatch(1);
        // The fetcher counts every call. Id 2 waits on the latch so that its result arrives after
        // the view is rebound. Id 3 throws only on its first call, because getAndIncrement sees 0
        // only once.
        JournalThumbnails thumbnails = new JournalThumbnails(id -> {
            fetches.incrementAndGet();
            if (id == 2) release.await();
            if (id == 3 && failures.getAndIncrement() == 0) throw new IllegalStateException("HTTP 500");
            return jpeg;
        });
        ImageView first = new ImageView(context), second = new ImageView(context), recycled = new ImageView(context);
        thumbnails.load(1, first);
        // Whether this second load joins the running fetch or hits the cache, the count must stay
        // at one and both views share one Bitmap instance.
        thumbnails.load(1, second);
        AdminNativeActivityTest.waitFor(() -> second.getDrawable() != null);
        assertEquals(1, fetches.get());
        Bitmap one = bitmap(first);
        assertSame(one, bitmap(second));
        // The view asked for 2, then was recycled for 1 (cached): 2 arriving later leaves it alone.
        ImageView witness = new ImageView(context);
        thumbnails.load(2, witness);
        // The witness and the recycled view both wait on the single blocked fetch for id 2. The
        // recycled view is then rebound to id 1, which is served from the cache.
        thumbnails.load(2, recycled);
        thumbnails.load(1, recycled);
        release.countDown();
        // Waiting on the witness makes sure the result for 2 has been delivered before the
        // recycled view is checked.
        AdminNativeActivityTest.waitFor(() -> witness.getDrawable() != null);
        assertSame(one, bitmap(recycled));
        // A failed fetch is not cached: loading again fetches again, until it succeeds.
        ImageView failed = new ImageView(context);
        // Load is called again on every poll. The first fetch for 3 fails, and a later load starts
        // a new fetch because nothing was cached.
        AdminNativeActivityTest.waitFor(() -> {
            thumbnails.load(3, failed);
            return failed.getDrawable() != null;
        });
        // The four fetches are one for id 1, one shared for id 2, and the failed and successful
        // calls for id 3.
        assertEquals(4, fetches.get());
        thumbnails.close();
    }

    /**
     * Sends down, move and up events at 0, 10 and 20 ms, with the up at the move's end point, as
     * one stroke.
     */
    private static void stroke(CameraCalibrationView view, float x1, float y1, float x2, float y2) {
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x2, y2, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    private static String line(JSONArray line) throws Exception {
        // Locale.ROOT keeps the decimal separator a dot whatever the default locale is, so the
        // expected strings compare as written.
        return String.format(java.util.Locale.ROOT, "%.2f,%.2f %.2f,%.2f", line.getJSONArray(0).getDouble(0),
                line.getJSONArray(0).getDouble(1), line.getJSONArray(1).getDouble(0), line.getJSONArray(1).getDouble(1));
    }

    private static Bitmap bitmap(ImageView view) { return ((BitmapDrawable) view.getDrawable()).getBitmap(); }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Real JPEG bytes of a 16 by 9 bitmap, for the fetcher to return.
        Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }
}
