/*
 * Tests CountDownTimer in real time, with sleeps long enough for its callbacks: tick counts and
 * remaining time in one-shot mode, repeated timeouts until stop, and stop cancelling a pending
 * timeout.
 */
package com.dortarel.jia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CountDownTimerTest {
    /**
     * Thread-safe list, as the timer calls its handler from its own thread.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    private CountDownTimer timer(int millis, int tickMillis, boolean repeat) {
        CountDownTimer timer = new CountDownTimer(millis, tickMillis, repeat);
        timer.setEventHandler(new CountDownTimer.CountDownTimerEventHandler() {
            @Override
            public void onTick(int millisUntilFinished, int tickCount) {
                calls.add("tick " + millisUntilFinished + " " + tickCount);
            }

            @Override
            public void onTimeout() {
                calls.add("timeout");
            }

            @Override
            public void onStart() {
                calls.add("start");
            }

            @Override
            public void onStop() {
                calls.add("stop");
            }
        });
        return timer;
    }

    @Test
    public void oneShotTicksThenTimesOutOnce() throws Exception {
        timer(300, 100, false).start();
        Thread.sleep(700);
        // 300 ms with 100 ms ticks: after 100 ms tick 1 with 200 left, after 200 ms tick 2 with
        // 100 left, then at 300 ms a timeout and no tick with 0 left; the 700 ms sleep also shows
        // the timeout fires only once.
        assertEquals(List.of("start", "tick 200 1", "tick 100 2", "timeout"), calls);
    }

    @Test
    public void repeatingTimerFiresUntilStopped() throws Exception {
        CountDownTimer timer = timer(100, 100, true);
        timer.start();
        Thread.sleep(450);
        timer.stop();
        // With a 100 ms period, 450 ms gives several timeouts; a first index below the last proves
        // at least two.
        int timeouts = calls.lastIndexOf("timeout");
        assertTrue(calls.toString(), calls.indexOf("timeout") < timeouts);
        assertEquals("stop", calls.get(calls.size() - 1));
        // A further wait with stop still last proves no callback runs after stop.
        Thread.sleep(250);
        assertEquals("stop", calls.get(calls.size() - 1));
    }

    @Test
    public void stopBeforeTimeoutPreventsIt() throws Exception {
        CountDownTimer timer = timer(200, 100, false);
        timer.start();
        // Stop right after start: the handler sees only start and stop, with no ticks and no
        // timeout.
        timer.stop();
        Thread.sleep(400);
        assertEquals(List.of("start", "stop"), calls);
    }
}
