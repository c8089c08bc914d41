/*
 * Checks that track times print as minutes:seconds below one hour and as hours:minutes:seconds
 * from one hour on.
 */
package com.dorvivik.videospeedy.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilTest {

    @Test
    public void trackTimesShowHoursFromOneHourOn() {
        // One millisecond under an hour; the leftover 999 ms are dropped, not rounded up to
        // 1:00:00.
        assertEquals("59:59", Util.getTimeForTrackFormat(3599999));
        assertEquals("1:01:05", Util.getTimeForTrackFormat(3665000));
    }
}
