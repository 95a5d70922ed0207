/*
 * Robolectric shadow for android.widget.Scroller, enabled per test class through @Config(shadows =
 * ...). Each computeScrollOffset call on a running scroll first moves the paused looper clock on
 * by one frame. It then hands over to the framework's own method, so a scroll that re-posts itself
 * reaches its end time.
 */
package com.lannomex.bluetooth.anlockblueRent;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.SystemClock;
import android.widget.Scroller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test host: on a phone a Scroller step runs once a frame, so time passes between steps. Robolectric's
 * paused clock stands still while a runnable re-posts itself, so the pull-to-refresh frame's scroll
 * (which steps by post(this) until the Scroller is done) would never end. Each step of an unfinished
 * scroll here takes one frame (16 ms) of the looper clock; the Scroller itself is the framework's.
 */
@Implements(Scroller.class)
public class FrameScrollerShadow {
    @RealObject
    private Scroller real;

    @Implementation
    protected boolean computeScrollOffset() {
        // A finished Scroller costs no time, so polling after the end leaves the clock alone.
        if (!real.isFinished()) {
            SystemClock.sleep(16);
        }
        // The @Direct reflector reaches the framework method behind the shadow; calling
        // real.computeScrollOffset() would land in this shadow again and recurse.
        return reflector(ScrollerReflector.class, real).computeScrollOffset();
    }

    @ForType(Scroller.class)
    interface ScrollerReflector {
        @Direct
        boolean computeScrollOffset();
    }
}
