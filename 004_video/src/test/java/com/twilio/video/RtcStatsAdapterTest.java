/*
 * Tests RtcStatsAdapter as a collector of delivered reports that hands them to one-shot listeners.
 * Reports from onStatsDelivered build up until raiseOnRtcStats, which posts each listener's call
 * to a looper, so nothing is seen until that looper runs; after that the listeners are forgotten
 * and the reports dropped. cleanup does the same with an empty list. Robolectric's paused loopers
 * let each test run posted calls explicitly with idle.
 */
package com.twilio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import tvi.webrtc.RTCStatsReport;

@RunWith(RobolectricTestRunner.class)
public class RtcStatsAdapterTest {
    private final RtcStatsAdapter adapter = new RtcStatsAdapter();
    private final RTCStatsReport first = new RTCStatsReport();
    private final RTCStatsReport second = new RTCStatsReport();

    /** Records every list it is given. */
    private static class Recorder implements RtcStatsListener {
        /**
         * Keeps each call's list by reference and in call order, so tests can compare identity.
         */
        final List<List<RTCStatsReport>> calls = new ArrayList<>();

        @Override
        public void onRtcStats(List<RTCStatsReport> statsReports) {
            calls.add(statsReports);
        }
    }

    private static void runMainLooper() {
        // Runs everything posted to the main looper so far; under Robolectric, posted calls wait
        // until this runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listenerGetsTheReportsDeliveredSinceTheLastRaiseOnce() {
        Recorder listener = new Recorder();
        adapter.addRtcStatsListener(listener);
        adapter.onStatsDelivered(first);
        adapter.onStatsDelivered(second);

        adapter.raiseOnRtcStats();
        // The raise only posts the call; the listener has not run yet.
        assertTrue(listener.calls.isEmpty());
        runMainLooper();
        assertEquals(Collections.singletonList(Arrays.asList(first, second)), listener.calls);

        adapter.onStatsDelivered(first);
        adapter.raiseOnRtcStats();
        runMainLooper();
        // The listener was dropped after its first call, so the later report reaches no one.
        assertEquals(1, listener.calls.size());
    }

    @Test
    public void eachListenerGetsItsOwnListAndReportsAreDroppedAfterARaise() {
        // This report is raised while no listener is registered and must not carry over to the
        // next raise.
        adapter.onStatsDelivered(first);
        adapter.raiseOnRtcStats();
        Recorder one = new Recorder();
        Recorder two = new Recorder();
        adapter.addRtcStatsListener(one);
        adapter.addRtcStatsListener(two);
        adapter.onStatsDelivered(second);

        adapter.raiseOnRtcStats();
        runMainLooper();

        assertEquals(Collections.singletonList(Collections.singletonList(second)), one.calls);
        assertEquals(one.calls, two.calls);
        // Equal contents but separate list objects, so one listener changing its list cannot
        // affect another.
        assertNotSame(one.calls.get(0), two.calls.get(0));
    }

    @Test
    public void cleanupGivesPendingListenersAnEmptyListAndDropsReports() {
        Recorder pending = new Recorder();
        adapter.addRtcStatsListener(pending);
        adapter.onStatsDelivered(first);

        adapter.cleanup();
        runMainLooper();
        // The pending listener gets an empty list, not the report delivered before cleanup.
        assertEquals(Collections.singletonList(Collections.emptyList()), pending.calls);

        Recorder later = new Recorder();
        adapter.addRtcStatsListener(later);
        adapter.raiseOnRtcStats();
        runMainLooper();
        // The report from before cleanup is gone, the later listener also gets an empty list, and
        // the first listener is not called a second time.
        assertEquals(Collections.singletonList(Collections.emptyList()), later.calls);
        assertEquals(1, pending.calls.size());
    }

    @Test
    public void listenerIsCalledOnTheThreadThatRegisteredIt() throws Exception {
        HandlerThread thread = new HandlerThread("registering");
        thread.start();
        CountDownLatch called = new CountDownLatch(1);
        Thread[] calledOn = new Thread[1];
        // Registration runs on the handler thread, so that thread is the one that registers.
        new android.os.Handler(thread.getLooper()).post(() -> adapter.addRtcStatsListener(reports -> {
            calledOn[0] = Thread.currentThread();
            called.countDown();
        }));
        shadowOf(thread.getLooper()).idle();

        adapter.raiseOnRtcStats();
        // The raise comes from the test thread, but the call runs only once the registering
        // thread's looper is idled.
        shadowOf(thread.getLooper()).idle();

        assertTrue(called.await(5, TimeUnit.SECONDS));
        assertSame(thread, calledOn[0]);
        thread.quit();
    }
}
