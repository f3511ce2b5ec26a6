/*
 * Checks, under Robolectric, how the SIP layer filters user-agent events. BaresipService.uaEvent
 * decides which events reach its listener and which call is current. SipManager.handleEvent turns
 * events into a call generation, a caller and a status. Both tests reach private state by
 * reflection: one backdates the current call, and the other invokes the static handler directly.
 */
package ru.sytevio.operator;

import static org.junit.Assert.assertEquals;

import com.telravia.baresip.BaresipService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SipRulesTest {
    @Test public void eventFilterKeepsOneCallAndReplacesStaleRinging() throws Exception {
        List<String> passed = new ArrayList<>();
        // The listener records each event the engine lets through, so the list asserted at the end
        // shows what was dropped or rewritten.
        BaresipService engine = new BaresipService(RuntimeEnvironment.getApplication(), new BaresipService.Listener() {
            @Override public void onNativeStarted() {}
            @Override public void onNativeStopped(String error) {}
            @Override public void onUaEvent(String event, long ua, long call) { passed.add(event); }
        });
        engine.uaEvent("call incoming sip:6101@pbx", 1, 11);
        // This is a second call (12) while 11 is current. According to the list asserted below,
        // all of its events reach the listener only as one "call secondary busy".
        engine.uaEvent("call ringing", 1, 12);
        engine.uaEvent("call incoming sip:6102@pbx", 1, 12);
        assertEquals(11, engine.getCurrentCall());

        Field updated = BaresipService.class.getDeclaredField("currentCallUpdatedAt");
        updated.setAccessible(true);
        // Backdates the current call by 76 s. The test expects that to make call 11 stale, so the
        // next incoming call replaces it.
        updated.setLong(engine, System.currentTimeMillis() - 76_000);
        engine.uaEvent("call incoming sip:6103@pbx", 1, 13);
        assertEquals(13, engine.getCurrentCall());
        engine.uaEvent("call established", 1, 13);
        // A repeated incoming event for the current call is not passed on again. Closing call 11,
        // which is no longer current, leaves call 13 current.
        engine.uaEvent("call incoming sip:6103@pbx", 1, 13);
        engine.uaEvent("call closed", 1, 11);
        assertEquals(13, engine.getCurrentCall());
        // Only closing the current call resets it to 0.
        engine.uaEvent("call closed", 1, 13);
        assertEquals(0, engine.getCurrentCall());
        assertEquals(Arrays.asList("call incoming sip:6101@pbx", "call secondary busy", "call incoming sip:6103@pbx",
                "call established", "call closed"), passed);
    }

    @Test public void callGenerationAndEndOfCall() throws Exception {
        SipManager.init(RuntimeEnvironment.getApplication());
        // handleEvent is private and static, so it is invoked with a null receiver.
        Method event = SipManager.class.getDeclaredMethod("handleEvent", String.class, long.class);
        event.setAccessible(true);
        // The generation is read first and only differences are asserted, because SipManager's
        // state is static.
        long generation = SipManager.getCallGeneration();
        event.invoke(null, "call incoming sip:6101@pbx", 21L);
        // A duplicate incoming event for call 21 must not start a second generation.
        event.invoke(null, "call incoming sip:6101@pbx", 21L);
        assertEquals(generation + 1, SipManager.getCallGeneration());
        // Closing another call (22) leaves call 21's caller in place.
        event.invoke(null, "call closed", 22L);
        assertEquals("6101", SipManager.getCaller());
        event.invoke(null, "call closed", 21L);
        assertEquals("Вызов завершён", SipManager.getCallStatus());
        assertEquals("", SipManager.getCaller());
        assertEquals("", SipManager.getRemoteExtension());

        // Outgoing calls also count as new generations, once per call id.
        event.invoke(null, "call outgoing sip:6101@pbx", 23L);
        event.invoke(null, "call outgoing sip:6101@pbx", 23L);
        assertEquals(generation + 2, SipManager.getCallGeneration());
        // A caller whose user part is "panel" is shown as a fixed label rather than as the raw
        // name.
        event.invoke(null, "call incoming sip:panel@pbx", 24L);
        assertEquals(generation + 3, SipManager.getCallGeneration());
        assertEquals("КПП", SipManager.getCaller());
        SipManager.shutdown();
    }
}
