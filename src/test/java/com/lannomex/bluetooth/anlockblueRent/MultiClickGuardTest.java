/*
 * Robolectric test of OnMultiClickListener: two clicks at the same paused-clock instant call
 * onMultiClick once, and a click after two seconds of looper time counts again.
 */
package com.lannomex.bluetooth.anlockblueRent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.lannomex.bluetooth.anlockblueRent.newversion.OnMultiClickListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** A button's second tap right after the first is dropped (no double send); a later tap counts again. */
@RunWith(RobolectricTestRunner.class)
public class MultiClickGuardTest {

    @Test
    public void quickRepeatTapIsIgnored() {
        // One-element array, so the anonymous listener can change the count.
        final int[] clicks = {0};
        View button = new View(RuntimeEnvironment.getApplication());
        button.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                clicks[0]++;
            }
        });

        button.performClick();
        button.performClick();
        assertEquals(1, clicks[0]);

        // Moving the paused clock on by two seconds is enough for the next click to count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        button.performClick();
        assertEquals(2, clicks[0]);
    }
}
