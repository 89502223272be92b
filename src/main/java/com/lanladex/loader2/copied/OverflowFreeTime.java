package com.lanladex.loader2.copied;

import java.nio.ByteBuffer;

public class OverflowFreeTime {

    /**
     * Times count from class load, so milliTime starts near zero and overflow is about 292 years
     * away.
     */
    private static long base = System.nanoTime();

    public static long nanoTime() {
        return System.nanoTime() - base;
    }

    public static long milliTime() {
        return nanoTime() / 1000000;
    }

    // 2^63 nanoseconds = 292 years
    // This should be good for awhile
    public static void writePersistentMillis(long time, ByteBuffer buffer) {
        // Local millis only mean something within this process, so they are stored as wall-clock
        // time.
        buffer.putLong(toSystemTime(time));
    }

    // 2^63 nanoseconds = 292 years
    // This should be good for awhile
    public static long readPersistedMillis(ByteBuffer buffer) {

        // Read the time, and add _now_ as system time.
        // This is the time the key was persisted
        long now = System.currentTimeMillis();
        long savedTime = buffer.getLong();
        // Example: saved 10,000 ms ago with milliTime() at 3,000 gives -7,000, a point before this
        // process started.
        long passedTime = now - savedTime;

        // milliTime is zero the startup time of the process
        // if we compensate for this we get the milliTime the key was edited
        return milliTime() - passedTime;
    }

    public static long toSystemTime(long time) {
        // Convert from local millis to system time
        long now = milliTime();
        // Example: time 5,000 at milliTime() 3,000 maps to the wall clock plus 2,000 ms.
        long future = time - now;
        return System.currentTimeMillis() + future;
    }
}
