/*
 * Writes the shared progress file by hand in the service's format and opens ProgressActivity with
 * a fixed output path. It then advances the main looper 500 ms so that the next poll reads the
 * changed file.
 */
package com.dorvivik.videospeedy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvivik.videospeedy.utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ProgressActivityTest {

    /**
     * Each written file must carry this path on its first line to count as this run.
     */
    private static final String OUTPUT = "/sdcard/Movies/VideoSpeed/VideoSpeed1.mp4";

    private static void write(String content) throws IOException {
        try (FileWriter writer = new FileWriter(Util.getVideoTextFilePath())) {
            writer.write(content);
        }
    }

    private ProgressActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProgressActivity.class)
                .putExtra("totalTime", 4000).putExtra("outputPath", OUTPUT);
        return Robolectric.buildActivity(ProgressActivity.class, intent).setup().get();
    }

    private static void poll() {
        // Exactly the poll's delay, so one posted showProgress runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static String text(ProgressActivity activity) {
        return ((TextView) activity.findViewById(R.id.progressText)).getText().toString();
    }

    @Test
    public void showsTheProgressThenTheSavedPath() throws IOException {
        write(OUTPUT + "\n42");
        ProgressActivity activity = open();
        // Read once in onCreate, before any looper time passes.
        assertEquals("42%", text(activity));
        assertEquals(42, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
        write(OUTPUT + "\ndone");
        poll();
        assertEquals("Video saved to " + OUTPUT, text(activity));
    }

    @Test
    public void ignoresAnEarlierRunAndShowsAFailure() throws IOException {
        // An earlier run's path with done is ignored: the screen shows 0% and keeps polling, so
        // the later failed is picked up.
        write("/sdcard/Movies/VideoSpeed/VideoSpeed0.mp4\ndone");
        ProgressActivity activity = open();
        assertEquals("0%", text(activity));
        write(OUTPUT + "\nfailed");
        poll();
        assertEquals("The conversion failed.", text(activity));
    }
}
