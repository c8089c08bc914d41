/*
 * Runs ffmpeg and ffprobe from the test machine's path. When one of them exits nonzero, the test
 * fails with the tool's output as the message.
 */
package com.dorvivik.videospeedy;

import static org.junit.Assert.assertEquals;

import java.io.File;

/**
 * Makes a short clip with Debian's ffmpeg, and reads clips with ffprobe.
 */
public class Clips {

    /**
     * A 4 s clip, a test picture with a sine tone.
     */
    public static File make() throws Exception {
        File clip = File.createTempFile("clip", ".mp4");
        // Two generated inputs give one video stream and one audio stream, at 160x120 and 25
        // frames per second.
        run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=4:size=160x120:rate=25",
                "-f", "lavfi", "-i", "sine=duration=4", "-pix_fmt", "yuv420p", clip.getPath());
        return clip;
    }

    public static String probe(File clip, String entries) throws Exception {
        // csv=p=0 prints only the values, one per line, e.g. "video" then "audio".
        return run("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0", clip.getPath());
    }

    public static int lengthMs(File clip) throws Exception {
        return (int) Math.round(Double.parseDouble(probe(clip, "format=duration")) * 1000);
    }

    private static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes()).trim();
        assertEquals(out, 0, process.waitFor());
        return out;
    }
}
