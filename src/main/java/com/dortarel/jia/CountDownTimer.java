/*
 * start makes a fresh thread, records it in mThread, calls onStart and then starts the thread.
 * That thread sleeps in tick-sized steps and, after each sleep, checks that mThread still refers
 * to it. stop (which clears the field and interrupts) or a later start therefore ends it without
 * further ticks. onTick and onTimeout come from the counting thread, and a handler must be set
 * before start or stop is called.
 */
package com.dortarel.jia;

/**
 * Counts down on its own thread: onTick every tickMillis, then onTimeout after millis. A repeating
 * timer starts the count again after each timeout until stop(), which calls onStop.
 */
public class CountDownTimer {
    public interface CountDownTimerEventHandler {
        void onTick(int millisUntilFinished, int tickCount);

        void onTimeout();

        void onStart();

        void onStop();
    }

    private final int mMillis;
    private final int mTickMillis;
    private final boolean mRepeat;
    private CountDownTimerEventHandler mEventHandler;
    private volatile Thread mThread;

    public CountDownTimer(int millis, int tickMillis) {
        this(millis, tickMillis, false);
    }

    public CountDownTimer(int millis, int tickMillis, boolean repeat) {
        mMillis = millis;
        mTickMillis = tickMillis;
        mRepeat = repeat;
    }

    public void setEventHandler(CountDownTimerEventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public void start() {
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                count(Thread.currentThread());
            }
        }, "CountDownTimer");
        mThread = thread;
        mEventHandler.onStart();
        thread.start();
    }

    public void stop() {
        Thread thread = mThread;
        mThread = null;
        if (thread != null) {
            thread.interrupt();
        }
        mEventHandler.onStop();
    }

    private void count(Thread self) {
        try {
            do {
                int remaining = mMillis;
                int tickCount = 0;
                while (remaining > 0) {
                    // The last step may be shorter: 1000 ms with 300 ms ticks sleeps 300, 300, 300
                    // and 100, calls onTick with 700, 400 and 100 and counts 1 to 3, then calls
                    // onTimeout.
                    int wait = Math.min(mTickMillis, remaining);
                    Thread.sleep(wait);
                    remaining -= wait;
                    // A thread replaced by stop or a later start leaves here without a tick or
                    // timeout, even if its sleep was not interrupted.
                    if (mThread != self) {
                        return;
                    }
                    // No tick at zero remaining; onTimeout takes its place.
                    if (remaining > 0) {
                        mEventHandler.onTick(remaining, ++tickCount);
                    }
                }
                mEventHandler.onTimeout();
            } while (mRepeat && mThread == self);
        } catch (InterruptedException e) {
            // stopped
        }
    }
}
