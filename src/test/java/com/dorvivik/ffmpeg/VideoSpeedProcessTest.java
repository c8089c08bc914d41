/*
 * Runs VideoSpeedProcess under Robolectric against the real ffmpeg on a 4 s clip made once per
 * class. Each run polls its progress file until a final state appears, then ffprobe checks the
 * output's length and stream kinds. Each case picks a speed, range, trimming and mute, and states
 * the length that follows from them.
 */
package com.dorvivik.ffmpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorvivik.videospeedy.Clips;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VideoSpeedProcessTest {

    private static File clip;

    @BeforeClass
    public static void makeClip() throws Exception {
        clip = Clips.make();
    }

    /**
     * Runs the service as doneButton starts it and returns the progress file's last state.
     */
    private static String convert(String input, File output, float speed, int start, int end, boolean trimed,
                                  boolean mute) throws Exception {
        // A fresh, empty temp file per run, so no earlier state is read.
        File progress = File.createTempFile("progress", ".txt");
        Intent intent = new Intent().putExtra("inputPath", input).putExtra("outputPath", output.getPath())
                .putExtra("progressPath", progress.getPath()).putExtra("startTime", start).putExtra("endTime", end)
                .putExtra("duration", 4000).putExtra("trimedPart", trimed).putExtra("muteFlag", mute)
                .putExtra("hasAudio", true).putExtra("speed", speed);
        VideoSpeedProcess service = Robolectric.buildService(VideoSpeedProcess.class, intent).create().get();
        // onStartCommand returns at once while convert runs on its own thread, hence the polling
        // below.
        service.onStartCommand(intent, 0, 1);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Up to 1200 checks 50 ms apart, about 60 s; percent lines and the still-empty file do not
        // match and are waited out.
        for (int i = 0; i < 1200; i++) {
            String[] lines = new String(Files.readAllBytes(progress.toPath())).split("\n");
            if (lines.length == 2 && lines[1].matches("done|failed")) {
                assertEquals(output.getPath(), lines[0]);
                return lines[1];
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no end in the progress file");
    }

    private static void assertVideo(File output, double seconds, String streams) throws Exception {
        // Lengths may differ by 0.15 s; stream kinds come joined, e.g. "video,audio".
        assertEquals(seconds, Double.parseDouble(Clips.probe(output, "format=duration")), 0.15);
        assertEquals(streams, Clips.probe(output, "stream=codec_type").replace("\n", ","));
    }

    @Test
    public void fastTrimmedRunKeepsThePartFourTimesFaster() throws Exception {
        File output = File.createTempFile("fast", ".mp4");
        // 1000..3000 ms at 4x, trimmed, gives 2000 / 4 = 500 ms.
        assertEquals("done", convert(clip.getPath(), output, 4f, 1000, 3000, true, false));
        assertVideo(output, 0.5, "video,audio");
    }

    @Test
    public void slowRunKeepsTheRestAtNormalSpeed() throws Exception {
        File output = File.createTempFile("slow", ".mp4");
        // Untrimmed at -4: 1 s before at normal speed, then the 1 s part four times longer, then
        // the 2 s after it.
        assertEquals("done", convert(clip.getPath(), output, -4f, 1000, 2000, false, false));
        assertVideo(output, 1 + 4 + 2, "video,audio");
    }

    @Test
    public void mutedRunHasNoAudio() throws Exception {
        File output = File.createTempFile("muted", ".mp4");
        // The whole 4 s at 2x gives 2 s, with no audio stream because mute is on.
        assertEquals("done", convert(clip.getPath(), output, 2f, 0, 4000, true, true));
        assertVideo(output, 2, "video");
    }

    @Test
    public void missingInputFails() throws Exception {
        // ffmpeg cannot open the path and exits nonzero, so the state is failed.
        assertEquals("failed", convert("/no/such/clip.mp4", File.createTempFile("none", ".mp4"), 2f, 0, 4000,
                true, false));
    }
}
