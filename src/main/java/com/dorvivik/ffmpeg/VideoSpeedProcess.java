/*
 * Builds one ffmpeg filter graph from the intent's extras, runs ffmpeg on a worker thread and
 * reports its progress through the progress file. convert cuts the timeline into up to three
 * parts, trims each one, rescales its timestamps and audio tempo, and joins them with concat.
 * ffmpeg's -progress lines become percents of the expected output length, and "done" or "failed"
 * is written after ffmpeg exits. The service stays in the foreground until convert returns, then
 * stops itself for that start id.
 */
package com.dorvivik.ffmpeg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Writes a new video at another speed with the ffmpeg program, in a process of its own. The
 * progress file holds the output path, then the share done in percent, "done" or "failed".
 */
public class VideoSpeedProcess extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        Notification.Builder notification = new Notification.Builder(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("VideoSpeed", "Video Speed", NotificationManager.IMPORTANCE_LOW));
            notification.setChannelId("VideoSpeed");
        }
        startForeground(1, notification.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Changing the video's speed").build());
        // convert blocks for the whole ffmpeg run, so it runs off the main thread; the service
        // stops only after the final state is written.
        new Thread(new Runnable() {
            @Override
            public void run() {
                convert(intent);
                stopForeground(true);
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    void convert(Intent intent) {
        String output = intent.getStringExtra("outputPath");
        String progressPath = intent.getStringExtra("progressPath");
        int start = intent.getIntExtra("startTime", 0), end = intent.getIntExtra("endTime", 0);
        float speed = intent.getFloatExtra("speed", 1);
        // How many times longer the chosen part plays: a slow code -n makes it n times longer.
        double stretch = speed < 0 ? -speed : 1 / speed;
        boolean audio = intent.getBooleanExtra("hasAudio", false) && !intent.getBooleanExtra("muteFlag", false);

        // Parts as {from ms, to ms, stretch}: the chosen part, between the rest before and after it.
        List<double[]> parts = new ArrayList<>();
        // trimedPart defaults to true, so only the chosen part is written; when it is false, the
        // parts before and after the chosen part are kept at stretch 1.
        if (!intent.getBooleanExtra("trimedPart", true)) {
            parts.add(new double[]{0, start, 1});
            parts.add(new double[]{end, intent.getIntExtra("duration", 0), 1});
        }
        parts.add(parts.size() / 2, new double[]{start, end, stretch});

        StringBuilder graph = new StringBuilder(), concat = new StringBuilder();
        double expected = 0;
        int count = 0;
        for (double[] part : parts) {
            // Empty or reversed parts are skipped, e.g. start 0 makes the before part 0..0 ms;
            // count numbers only the kept parts, so labels run v0, v1, ...
            if (part[1] <= part[0]) {
                continue;
            }
            // expected is the output length in ms: start 1000, end 2000 and duration 4000 at speed
            // -4 give 1000 + 4000 + 2000 = 7000.
            expected += (part[1] - part[0]) * part[2];
            String range = String.format(Locale.US, "trim=start=%.3f:end=%.3f,", part[0] / 1000, part[1] / 1000);
            // setpts scales the restarted timestamps by the stretch: 0.25 plays the part four
            // times faster and 4 plays it four times slower.
            graph.append(String.format(Locale.US, "[0:v]%ssetpts=%f*(PTS-STARTPTS)[v%d];", range, part[2], count));
            concat.append("[v").append(count).append(']');
            if (audio) {
                // The "a" prefix turns the range into an atrim; the tempo is the inverse of the
                // stretch, which keeps the sound in step with the picture.
                graph.append("[0:a]a").append(range).append("asetpts=PTS-STARTPTS").append(tempo(1 / part[2]))
                        .append("[a").append(count).append("];");
                concat.append("[a").append(count).append(']');
            }
            count++;
        }
        graph.append(concat).append("concat=n=").append(count).append(":v=1:a=").append(audio ? 1 : 0).append("[v]");
        if (audio) {
            graph.append("[a]");
        }

        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-loglevel", "error", "-nostats",
                "-progress", "pipe:1", "-i", intent.getStringExtra("inputPath"), "-filter_complex", graph.toString(),
                "-map", "[v]"));
        command.addAll(audio ? Arrays.asList("-map", "[a]") : Arrays.asList("-an"));
        command.add(output);
        boolean ended = false;
        try {
            // Standard error is merged in, and the stream is read to its end before waitFor, so
            // ffmpeg does not block on a full pipe.
            Process ffmpeg = new ProcessBuilder(command).redirectErrorStream(true).start();
            BufferedReader lines = new BufferedReader(new InputStreamReader(ffmpeg.getInputStream()));
            for (String line; (line = lines.readLine()) != null; ) {
                if (line.matches("out_time_us=\\d+")) {
                    // substring(12) drops "out_time_us="; microseconds / 10 / expected ms gives a
                    // percent, e.g. 3500000 / 10 / 7000 = 50. Math.max keeps the divisor at least
                    // 1 when every part was skipped.
                    long percent = Long.parseLong(line.substring(12)) / 10 / Math.max(1, (long) expected);
                    writeProgress(progressPath, output, String.valueOf(Math.min(100, percent)));
                }
            }
            // Only exit code 0 counts as done; a failed start, read or interrupt leaves ended
            // false.
            ended = ffmpeg.waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        writeProgress(progressPath, output, ended ? "done" : "failed");
    }

    /**
     * ffmpeg's atempo steps, each within 0.5 to 2.
     */
    private static String tempo(double rate) {
        StringBuilder steps = new StringBuilder();
        // Rates outside 0.5..2 are split into factors of 2 or 0.5 until the rest fits: 0.25 gives
        // ",atempo=0.5,atempo=0.500000" and 8 gives ",atempo=2,atempo=2,atempo=2.000000".
        for (; rate > 2; rate /= 2) {
            steps.append(",atempo=2");
        }
        for (; rate < 0.5; rate /= 0.5) {
            steps.append(",atempo=0.5");
        }
        return steps.append(String.format(Locale.US, ",atempo=%f", rate)).toString();
    }

    private static void writeProgress(String progressPath, String output, String state) {
        // Written beside it, then moved over it, so that a reader never sees half of it.
        File written = new File(progressPath + ".part");
        try (Writer writer = new FileWriter(written)) {
            // The output path comes first so that a reader can tell this run's state from an
            // earlier run's.
            writer.write(output + "\n" + state);
        } catch (IOException e) {
            e.printStackTrace();
        }
        written.renameTo(new File(progressPath));
    }
}
