/*
 * Runs OperatorApi's access-point calls as a signed-in operator against a freshly reset
 * OperatorServer. It reads the catalog, checks that the first point's site is online, opens the
 * point and reads back the relay reason stored for that opening. Camera frames are then fetched by
 * stream id and checked by their first two bytes, the JPEG start-of-image marker. The reset in
 * setUp is what makes the catalog shape and the empty relay history predictable in each test.
 */
package ru.sytevio.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.OperatorServer;

/** Points: catalog, site status, opening a point and reading its last relay reason, camera frames. */
@RunWith(RobolectricTestRunner.class)
public class OperatorApiPointsTest {
    /**
     * Reset, init and login must run in this order: init binds OperatorApi to the Robolectric
     * application, and login leaves the session that every later call in the test relies on.
     */
    @Before
    public void setUp() throws Exception {
        OperatorServer.reset();
        OperatorApi.init(RuntimeEnvironment.getApplication());
        OperatorApi.login("operator", "operator-pass");
    }

    @Test
    public void openPointShowsAsLastRelayReasonAndFramesAreJpegs() throws Exception {
        List<OperatorApi.ObjectInfo> catalog = OperatorApi.loadCatalog();
        OperatorApi.PointInfo entry = catalog.get(0).points.get(0);
        assertEquals(2, catalog.get(0).points.size());
        assertTrue(OperatorApi.siteOnline(entry.siteId));
        // Nothing has opened this point since the reset, so there is no relay reason yet and the
        // call returns null rather than throwing.
        assertNull(OperatorApi.loadLastRelayReason(entry.id));

        assertTrue(OperatorApi.openPoint(entry.id));
        OperatorApi.RelayReason reason = OperatorApi.loadLastRelayReason(entry.id);
        assertEquals(entry.id, reason.pointId);
        assertEquals("Оператор КПП", reason.actorLabel);
        assertEquals(entry.callCameraStream, reason.streamId);

        byte[] jpeg = OperatorApi.previewFrame(entry.cameras.get(0).streamId);
        // Each byte is masked with 0xff because Java bytes are signed; without the mask the marker
        // byte would read as -1 and never equal 0xff.
        assertTrue(jpeg.length > 100 && (jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8);
        byte[] mobile = OperatorApi.mobileFrame(entry.callCameraStream);
        assertTrue((mobile[0] & 0xff) == 0xff && (mobile[1] & 0xff) == 0xd8);
        try {
            OperatorApi.previewFrame("no-such-stream");
            fail();
        } catch (IllegalStateException e) {
            // An unknown stream surfaces as an IllegalStateException whose message is the HTTP
            // status, not as an ApiException.
            assertEquals("HTTP 404", e.getMessage());
        }
    }
}
