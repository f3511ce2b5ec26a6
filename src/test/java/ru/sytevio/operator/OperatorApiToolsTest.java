/*
 * Checks operator tools in OperatorApi after an operator login on a reset OperatorServer:
 * assistant replies, listing and downloading call recordings, building playback URLs with tickets,
 * and streaming mobile frames. Downloaded audio is passed through RecordingWave.validate, so the
 * server's recordings must meet the WAV rules that RecordingWaveTest covers. Frame streaming
 * pushes each JPEG to a handler and keeps going only while the handler returns true.
 */
package ru.sytevio.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.OperatorServer;

/** The assistant, call recordings and live tickets through OperatorApi against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OperatorApiToolsTest {
    @Before
    public void setUp() throws Exception {
        OperatorServer.reset();
        OperatorApi.init(RuntimeEnvironment.getApplication());
        OperatorApi.login("operator", "operator-pass");
    }

    @Test
    public void assistantAnswersByRulesOrSuggestsAnOperator() throws Exception {
        // On point 2 the rules engine answers, naming the point, and suggests no transfer; a
        // breakdown question on point 1 does suggest one.
        OperatorApi.AiReply reply = OperatorApi.askAi(2, "Как открыть шлагбаум?");
        assertEquals("rules", reply.engine);
        assertTrue(reply.answer, reply.answer.contains("«Выезд»") && reply.answer.contains("Панель на связи"));
        assertFalse(reply.transferSuggested);
        assertTrue(OperatorApi.askAi(1, "Сломалась машина").transferSuggested);
    }

    @Test
    public void recordingsAreListedAndServedAsValidWav() throws Exception {
        OperatorApi.RecordingInfo recording = OperatorApi.loadRecordings().get(0);
        assertEquals("in|6101|Въезд", recording.direction + "|" + recording.extension + "|" + recording.pointName);
        byte[] audio = OperatorApi.recordingAudio(recording.id);
        // The downloaded byte count equals the size reported in the listing.
        assertEquals(recording.size, audio.length);
        RecordingWave.validate(audio);
        try {
            // A path-like id is refused with IllegalArgumentException rather than coming back as
            // an HTTP error.
            OperatorApi.recordingAudio("../x");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void liveTicketsAndFramesUntilTheHandlerStops() throws Exception {
        String live = OperatorApi.liveTicketUrl("north-entry");
        assertTrue(live, live.startsWith("https://operator.example/live/north-entry/index.m3u8?ticket="));
        assertTrue(OperatorApi.rtspTicketUrl("north-exit").startsWith("rtsp://operator.example:8554/live/north-exit?ticket="));
        List<byte[]> frames = new ArrayList<>();
        // The handler adds each frame and returns true only while fewer than two are held, so
        // streaming stops right after the second frame.
        OperatorApi.streamMobileFrames("north-entry", jpeg -> frames.add(jpeg) && frames.size() < 2);
        assertEquals(2, frames.size());
        assertEquals((byte) 0xd8, frames.get(1)[1]);
    }
}
