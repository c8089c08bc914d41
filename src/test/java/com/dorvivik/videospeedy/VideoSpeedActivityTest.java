/*
 * Drives VideoSpeedActivity under Robolectric with a real clip. The VideoView is handed a Player
 * whose length is the clip's probed length, and touches are sent to the speed bar and the range
 * bar at computed x positions. The tests check the labels, the preview's rate, volume and play
 * state, and the range rules. They also check the extras of the service and ProgressActivity
 * intents that the done button starts, including the dialog for a partial range.
 */
package com.dorvivik.videospeedy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.dorvivik.ffmpeg.VideoSpeedProcess;
import com.dorvivik.videospeedy.seekbar.RangePlaySeekBar;
import com.dorvivik.videospeedy.seekbar.RangeSeekBar;
import com.dorvivik.videospeedy.utils.Util;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoSpeedActivityTest {

    private static File clip;
    private static int length;

    private VideoSpeedActivity activity;
    private VideoView videoView;
    private final Player player = new Player();

    /** The media framework's player: it reports the clip's length and keeps the rate. */
    static class Player extends MediaPlayer {
        /**
         * Starts at 1 and holds whatever rate the activity sets, so tests can read it back.
         */
        PlaybackParams params = new PlaybackParams().setSpeed(1f);

        @Override
        public int getDuration() {
            // The length measured in makeClip, so the bar covers the whole clip.
            return length;
        }

        @Override
        public PlaybackParams getPlaybackParams() {
            return params;
        }

        @Override
        public void setPlaybackParams(PlaybackParams params) {
            this.params = params;
        }
    }

    @BeforeClass
    public static void makeClip() throws Exception {
        clip = Clips.make();
        // Milliseconds rounded from ffprobe's seconds; drag treats this as the range bar's
        // maximum.
        length = Clips.lengthMs(clip);
    }

    private void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoSpeedActivity.class)
                .putExtra("song_path", clip.getPath());
        // setup takes the activity through create, start and resume before prepare.
        activity = Robolectric.buildActivity(VideoSpeedActivity.class, intent).setup().get();
        videoView = activity.findViewById(R.id.video_view);
        prepare();
    }

    private void prepare() {
        // Calls the listener that the activity gave the VideoView with the fake player, then runs
        // the main-looper tasks that are already due.
        shadowOf(videoView).getOnPreparedListener().onPrepared(player);
        idle(0);
    }

    private static void idle(long ms) {
        // Robolectric's main looper stands still until told to move; this runs the tasks due
        // within ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void touch(View view, float x, int... actions) {
        for (int action : actions) {
            long now = SystemClock.uptimeMillis();
            // Each action is its own event at the view's vertical middle, stamped with the current
            // uptime.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
        }
    }

    /**
     * Touches the speed bar where it shows progress, and lets go.
     */
    private void releaseSpeedAt(int progress) {
        SeekBar bar = activity.findViewById(R.id.speed_seek);
        // The track lies between the paddings, so the x for progress p is the left padding plus p
        // percent of the track.
        int track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        touch(bar, bar.getPaddingLeft() + track * progress / 100f, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
    }

    /**
     * Drags the range bar's thumb from one time to another.
     */
    private void drag(int from, int to) {
        View bar = activity.rb;
        // The radius repeats RangeSeekBar's 12 dp thumb radius, so x = radius + track · time /
        // length inverts its valueAt with min 0 and max length. The down at from picks the nearer
        // thumb, and the move carries it to to.
        float radius = 12 * activity.getResources().getDisplayMetrics().density, track = bar.getWidth() - 2 * radius;
        touch(bar, radius + track * from / length, MotionEvent.ACTION_DOWN);
        touch(bar, radius + track * to / length, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
    }

    private void assertPlayButton(int drawable) {
        View button = activity.findViewById(R.id.videoplaybtn);
        // Compares the resource id that the button's background was created from.
        assertEquals(drawable, shadowOf(button.getBackground()).getCreatedFromResId());
    }

    @Test
    public void opensOnTheWholeVideo() {
        open();
        assertEquals("Video Speed", text(R.id.actionBarTitle));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.doneBtn).getVisibility());
        assertEquals("Start Time\n00:00", text(R.id.left_pointer));
        assertEquals("End Time\n00:04", text(R.id.right_pointer));
        assertEquals("00:04", text(R.id.mid_pointer));
        ViewGroup seekLayout = activity.findViewById(R.id.seekLayout);
        // The range bar comes first and the play bar sits over it, hidden until a preview starts.
        assertEquals(2, seekLayout.getChildCount());
        assertTrue(seekLayout.getChildAt(0) instanceof RangeSeekBar);
        assertTrue(seekLayout.getChildAt(1) instanceof RangePlaySeekBar);
        assertEquals(View.INVISIBLE, seekLayout.getChildAt(1).getVisibility());
    }

    @Test
    public void backClosesTheScreen() {
        open();
        activity.findViewById(R.id.backBtn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void speedSnapsAndSetsThePreviewRate() {
        open();
        SeekBar speed = activity.findViewById(R.id.speed_seek);
        videoView.start();
        // A release at 48 snaps to 50 and pauses playback; this gives speed 2, which the preview
        // also uses as its rate. A release at 12 snaps to 10, giving -2.5 with a preview rate of
        // 0.7.
        releaseSpeedAt(48);
        assertFalse(videoView.isPlaying());
        assertEquals(50, speed.getProgress());
        assertEquals(2f, activity.seekValue, 0.001);
        assertEquals(2f, player.params.getSpeed(), 0.001);
        releaseSpeedAt(12);
        assertEquals(10, speed.getProgress());
        assertEquals(-2.5f, activity.seekValue, 0.001);
        assertEquals(0.7f, player.params.getSpeed(), 0.001);
    }

    @Test
    public void rangeThumbsMoveKeepOneSecondApartAndSurviveAPrepare() {
        open();
        activity.findViewById(R.id.videoplaybtn).performClick();
        // At the start the thumbs sit at the two ends, so a touch at 0 takes the min thumb; the 20
        // ms tolerance allows for pixel rounding.
        drag(0, 2000);
        assertFalse(videoView.isPlaying());
        assertPlayButton(R.drawable.play);
        assertEquals(2000, activity.rb.getSelectedMinValue(), 20);
        assertEquals(activity.mintime, videoView.getCurrentPosition());
        assertEquals("00:02", text(R.id.left_pointer));
        // Dragging the max thumb to 2500 leaves it one second after the min instead, and the video
        // seeks to the new end.
        drag(length, 2500);
        assertEquals(activity.mintime + 1000, (int) activity.rb.getSelectedMaxValue());
        assertEquals(activity.maxtime, videoView.getCurrentPosition());
        assertEquals("00:03", text(R.id.right_pointer));
        // The third drag ends with the min one second below the max.
        drag(activity.maxtime, 0);
        assertEquals(activity.maxtime - 1000, (int) activity.rb.getSelectedMinValue());
        int min = activity.mintime, max = activity.maxtime;
        // A second prepare must not reset the selected range.
        prepare();
        assertEquals(min, (int) activity.rb.getSelectedMinValue());
        assertEquals(max, (int) activity.rb.getSelectedMaxValue());
    }

    @Test
    public void previewPlaysTheRangeAndStopsAtItsEnd() {
        open();
        drag(0, 1000);
        View play = activity.findViewById(R.id.videoplaybtn);
        play.performClick();
        assertTrue(videoView.isPlaying());
        assertEquals(activity.mintime, videoView.getCurrentPosition());
        assertEquals(View.VISIBLE, activity.rbs.getVisibility());
        assertPlayButton(R.drawable.ic_pause);
        // While playing, rbs's max follows the position after 50 ms of looper time; reaching
        // maxtime stops playback, returns to mintime and hides rbs.
        videoView.seekTo(2500);
        idle(50);
        assertEquals(2500, (int) activity.rbs.getSelectedMaxValue());
        assertEquals("00:02", text(R.id.left_pointer));
        videoView.seekTo(activity.maxtime);
        idle(50);
        assertFalse(videoView.isPlaying());
        assertEquals(activity.mintime, videoView.getCurrentPosition());
        assertEquals(View.INVISIBLE, activity.rbs.getVisibility());
        // Play, then pause, ending stopped.
        play.performClick();
        play.performClick();
        assertFalse(videoView.isPlaying());
    }

    @Test
    public void muteSilencesThePreviewAndTheOutput() {
        open();
        activity.findViewById(R.id.cb_mute).performClick();
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0);
        // A speed is set first, because at normal speed done only shows the "apply Speed" alert,
        // as the next test shows.
        releaseSpeedAt(50);
        activity.findViewById(R.id.doneBtn).performClick();
        assertTrue(shadowOf(activity).getNextStartedService().getBooleanExtra("muteFlag", false));
    }

    @Test
    public void applyAtNormalSpeedAsksForASpeed() {
        open();
        activity.findViewById(R.id.doneBtn).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Info", shadowOf(alert).getTitle().toString());
        assertEquals("Please apply Speed.", shadowOf(alert).getMessage().toString());
    }

    @Test
    public void applyOnTheWholeVideoStartsTheConversion() {
        open();
        // The right end of the speed bar gives speed 4.
        releaseSpeedAt(100);
        activity.findViewById(R.id.doneBtn).performClick();
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(VideoSpeedProcess.class.getName(), service.getComponent().getClassName());
        assertEquals(clip.getPath(), service.getStringExtra("inputPath"));
        // This is the path ProgressActivity reads, so both screens share the file.
        assertEquals(Util.getVideoTextFilePath(), service.getStringExtra("progressPath"));
        String output = service.getStringExtra("outputPath");
        assertTrue(output, output.matches(".*/Movies/VideoSpeed/VideoSpeed\\d+\\.mp4"));
        assertEquals(4f, service.getFloatExtra("speed", 0), 0.001);
        assertEquals(0, service.getIntExtra("startTime", -1));
        assertEquals(length, service.getIntExtra("endTime", -1));
        assertEquals(length, service.getIntExtra("duration", -1));
        assertTrue(service.getBooleanExtra("trimedPart", false));
        Intent progress = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProgressActivity.class.getName(), progress.getComponent().getClassName());
        assertEquals(output, progress.getStringExtra("outputPath"));
        assertEquals(length, progress.getIntExtra("totalTime", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void applyOnAPartAsksWhatToKeep() {
        open();
        drag(0, 1000);
        releaseSpeedAt(50);
        View done = activity.findViewById(R.id.doneBtn);
        done.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancel closes the dialog without starting the service.
        dialog.findViewById(R.id.txtCancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(null, shadowOf(activity).getNextStartedService());

        done.performClick();
        dialog = ShadowDialog.getLatestDialog();
        // Choosing the whole video sends trimedPart false, so the service keeps the parts around
        // the range.
        dialog.findViewById(R.id.radioSpeedSelected_whole).performClick();
        dialog.findViewById(R.id.txtSave).performClick();
        Intent service = shadowOf(activity).getNextStartedService();
        assertFalse(service.getBooleanExtra("trimedPart", true));
        assertEquals(activity.mintime, service.getIntExtra("startTime", -1));

        // Set straight on the field, bypassing the bar, to make an empty range that Save rejects
        // with a toast.
        activity.mintime = activity.maxtime;
        done.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txtSave).performClick();
        assertEquals(activity.getString(R.string.selected_duration_very_less), ShadowToast.getTextOfLatestToast());
    }
}
