/*
 * Lets the user pick a time range of a video, choose a playback speed, preview it, and then start
 * a background conversion. onCreate reads the "song_path" extra and calls loadVideo. Each time the
 * VideoView prepares, the listener keeps its MediaPlayer, applies the current speed and mute
 * state, and rebuilds the range bars through seekLayout. While a preview plays, StateObserver
 * polls the position and stops at the selected end. The done button checks the speed and may ask,
 * through a dialog, whether to convert only the trimmed part. doneButton then starts
 * VideoSpeedProcess with the shared range, speed and mute fields, opens ProgressActivity and
 * finishes.
 */
package com.dorvivik.videospeedy;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;

import com.dorvivik.ffmpeg.VideoSpeedProcess;
import com.dorvivik.videospeedy.seekbar.RangePlaySeekBar;
import com.dorvivik.videospeedy.seekbar.RangeSeekBar;
import com.dorvivik.videospeedy.utils.Util;

import java.util.List;

public class VideoSpeedActivity extends AppCompatActivity {

    /**
     * The seek bar.
     */
    RangeSeekBar<Integer> rb;
    /**
     * Display-only bar: its max thumb follows the playback position during a preview, and it is
     * hidden and disabled otherwise.
     */
    RangePlaySeekBar<Integer> rbs;

    VideoView mvideoView;
    String videoSource;
    Uri myUri;

    /**
     * Full length in milliseconds, read from the player on the first prepare; it is the upper
     * bound of both range bars.
     */
    public int videoDuration;

    /**
     * Selected range in milliseconds. It is written by the range bar listener, restored on a later
     * prepare, and sent to the service as startTime and endTime.
     */
    int mintime, maxtime;
    ViewGroup layout;

    TextView txtStartTime, txtEndTime, txtMidTime;

    AppCompatCheckBox checkBox_mute;
    Button videoPlayBtn;
    /**
     * Set true in onCreate just before loadVideo, and cleared by the first onPrepared, so only
     * that first prepare resets the range to the whole video.
     */
    boolean activityStarted = false;
    SeekBar seekbarVidspeedvalue;
    TextView tvPreviewMsg;

    /**
     * For slider progress of 25 and above this is the speed-up factor, progress times 0.04 (for
     * example 50 gives 2.0). Below 25 it holds a negative value that is passed to the service as
     * "speed", while seekValueSlow gives the preview rate.
     */
    float seekValue = 1;
    /**
     * Only assigned when progress is below 25; it is the preview rate whenever seekValue is below
     * 1.
     */
    float seekValueSlow;

    boolean isMute = false;

    private AppCompatImageView backBtn, doneBtn;
    private TextView actionBarTitle;

    private StateObserver videoStateObserver = new StateObserver();
    /**
     * Sent to the service as "trimedPart"; showSpeedDialog resets it to true and its radio group
     * updates it.
     */
    private boolean trimedPart = true;

    /**
     * Player handed over by the VideoView on prepare; it stays null until then, and the speed,
     * volume and track-info code checks for that.
     */
    MediaPlayer speedPlayer;

    /**
     * Polling loop for the preview, running as messages on this handler. Each handled message
     * either schedules the next check after 50 ms or ends the preview.
     */
    public class StateObserver extends Handler {
        /**
         * True while a message is pending, so a second start call cannot queue a parallel polling
         * chain.
         */
        private boolean alreadyStarted = false;

        private Runnable observerWork = new Runnable() {
            @Override
            public void run() {
                startVideoProgressObserving();
            }
        };

        private void startVideoProgressObserving() {
            if (!alreadyStarted) {
                alreadyStarted = true;
                sendEmptyMessage(0);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Cleared first so that the postDelayed below can schedule the next tick through
            // startVideoProgressObserving.
            alreadyStarted = false;

            rbs.setSelectedMaxValue(mvideoView.getCurrentPosition());
            // Keeps polling only while playing and before the selected end. Otherwise the preview
            // ends at the range end, rewinds to the range start and resets the controls.
            if (mvideoView.isPlaying() && mvideoView.getCurrentPosition() < rb.getSelectedMaxValue()) {
                txtStartTime.setText(Util.getTimeForTrackFormat(mvideoView.getCurrentPosition()));
                rbs.setVisibility(View.VISIBLE);
                postDelayed(observerWork, 50);
            } else {
                // The playhead reached or passed the selected end while still playing.
                if (mvideoView.isPlaying()) {
                    mvideoView.pause();
                    videoPlayBtn.setBackgroundResource(R.drawable.play);
                    mvideoView.seekTo(rb.getSelectedMinValue());
                    rbs.setSelectedMinValue(rb.getSelectedMinValue());
                    txtStartTime.setText(Util.getTimeForTrackFormat(rb.getSelectedMinValue()));
                    rbs.setVisibility(View.INVISIBLE);
                }
                // Runs after the pause above, or when playback had already stopped, so the button,
                // bar and label are reset in both cases.
                if (!mvideoView.isPlaying()) {
                    videoPlayBtn.setBackgroundResource(R.drawable.play);
                    rbs.setVisibility(View.INVISIBLE);
                    txtStartTime.setText(Util.getTimeForTrackFormat(rb.getSelectedMinValue()));
                }
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for the lifetime of this window, including during previews.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_vidspeed);


        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        backBtn = findViewById(R.id.backBtn);
        doneBtn = findViewById(R.id.doneBtn);
        actionBarTitle = findViewById(R.id.actionBarTitle);
        actionBarTitle.setText("Video Speed");
        doneBtn.setVisibility(View.VISIBLE);

        isMute = false;

        mvideoView = findViewById(R.id.video_view);
        videoPlayBtn = findViewById(R.id.videoplaybtn);
        tvPreviewMsg = findViewById(R.id.previewMsg);
        // Previewing at a changed speed uses MediaPlayer.setPlaybackParams, which exists from API
        // 23 (M) on. Older devices get a message in place of the play button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            videoPlayBtn.setVisibility(View.VISIBLE);
            tvPreviewMsg.setVisibility(View.GONE);
        } else {
            videoPlayBtn.setVisibility(View.GONE);
            tvPreviewMsg.setVisibility(View.VISIBLE);
        }
        txtStartTime = findViewById(R.id.left_pointer);
        txtMidTime = findViewById(R.id.mid_pointer);
        txtEndTime = findViewById(R.id.right_pointer);

        checkBox_mute = findViewById(R.id.cb_mute);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Progress 25 maps to a factor of 25 * 0.04 = 1.0, which leaves the speed
                // unchanged, so the user is asked to pick another value first.
                if (seekbarVidspeedvalue == null || seekbarVidspeedvalue.getProgress() == 25) {
                    alertDialog();
                } else {
                    // When the whole video is selected, conversion starts at once. Any trimmed
                    // range first asks whether to speed up only the selected part.
                    if (videoDuration == maxtime - mintime) {
                        doneButton();
                    } else {
                        showSpeedDialog(VideoSpeedActivity.this);
                    }
                }
            }
        });

        checkBox_mute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is read by later prepares and sent to the service as "muteFlag". The
                // volume changes right away only if a player is already prepared.
                if (buttonView.isChecked()) {
                    isMute = true;
                    if (speedPlayer != null)
                        speedPlayer.setVolume(0f, 0f);
                } else {
                    isMute = false;
                    if (speedPlayer != null)
                        speedPlayer.setVolume(1f, 1f);
                }

            }
        });

        activityStarted = true;

        // A missing extra leaves myUri null, and that null is handed to setVideoURI.
        videoSource = getIntent().getStringExtra("song_path");
        myUri = (videoSource != null) ? Uri.parse(videoSource) : null;

        loadVideo();

        seekbarVidspeedvalue = findViewById(R.id.speed_seek);
        seekbarVidspeedvalue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Both branches stop a running preview through performVideoViewClick, which also
                // rewinds to the range start.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (seekValue >= 1) {
                        if (mvideoView.isPlaying()) {
                            performVideoViewClick();
                        }
                    } else {
                        if (mvideoView.isPlaying()) {
                            performVideoViewClick();
                        }
                    }

                }

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                // Rounds to a multiple of 5: 23 has remainder 3 and becomes 25, while 22 has
                // remainder 2 and becomes 20.
                int remainder = progress % 5;
                // snap to the nearest multiple of 5
                if (remainder >= 3)
                    seekbarVidspeedvalue.setProgress(progress - remainder + 5);
                else
                    seekbarVidspeedvalue.setProgress(progress - remainder);
                // Reads the snapped value back so the bands below see it.
                progress = seekBar.getProgress();

                if (progress >= 25) {
                    seekValue = progress * 0.04f;
                }
                // Each band of 5 below 25 maps to a fixed negative code and a preview rate. For
                // example, 12 falls in the 10 to 14 band and gives -2.5 and 0.7.
                if (progress < 25 && progress >= 20) {
                    seekValue = -1.5f;
                    seekValueSlow = 0.9f;
                }
                if (progress < 20 && progress >= 15) {
                    seekValue = -2f;
                    seekValueSlow = 0.8f;
                }
                if (progress < 15 && progress >= 10) {
                    seekValue = -2.5f;
                    seekValueSlow = 0.7f;
                }
                if (progress < 10 && progress >= 5) {
                    seekValue = -3f;
                    seekValueSlow = 0.6f;
                }
                if (progress < 5 && progress >= 0) {
                    seekValue = -4f;
                    seekValueSlow = 0.5f;
                }

                // Playback is paused before the rate change, so the new speed is heard only on the
                // next preview.
                if (mvideoView.isPlaying()) {
                    mvideoView.pause();
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        if (speedPlayer != null) {
                            // Negative codes cannot be used as a player speed, so the preview uses
                            // seekValueSlow instead. Failures are only logged.
                            if (seekValue >= 1) {
                                speedPlayer.setPlaybackParams(speedPlayer.getPlaybackParams().setSpeed(
                                        seekValue));
                            } else {
                                speedPlayer.setPlaybackParams(speedPlayer.getPlaybackParams().setSpeed(
                                        seekValueSlow));
                            }
                            // Keeps the view paused after the rate has been changed.
                            mvideoView.pause();

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Toggles the preview. Both stopping and starting seek to the selected start, so each preview
     * plays from the start of the range.
     */
    private void performVideoViewClick() {
        if (mvideoView.isPlaying()) {
            mvideoView.pause();
            mvideoView.seekTo(rb.getSelectedMinValue());
            videoPlayBtn.setBackgroundResource(R.drawable.play);
            rbs.setVisibility(View.INVISIBLE);
            txtStartTime.setText(Util.getTimeForTrackFormat(rb.getSelectedMinValue()));
        } else {

            try {
                mvideoView.seekTo(rb.getSelectedMinValue());
                mvideoView.start();
                // Places the playback bar at the current position and starts the polling chain
                // that stops playback at the range end.
                rbs.setSelectedMaxValue(mvideoView.getCurrentPosition());
                videoStateObserver.startVideoProgressObserving();
                videoPlayBtn.setBackgroundResource(R.drawable.ic_pause);
                rbs.setVisibility(View.VISIBLE);
                txtStartTime.setText(Util.getTimeForTrackFormat(rb.getSelectedMinValue()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the source and the listeners. All range and player setup waits for onPrepared, because
     * the duration and the MediaPlayer are only known then.
     */
    public void loadVideo() {
        mvideoView.setVideoURI(myUri);
        mvideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

                // Kept for later speed, volume and track queries; the prepared player gets the
                // current mute state and rate applied here.
                speedPlayer = mp;
                if (isMute)
                    speedPlayer.setVolume(0f, 0f);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (speedPlayer != null) {
                        if (seekValue >= 1) {
                            try {
                                speedPlayer.setPlaybackParams(speedPlayer.getPlaybackParams().setSpeed(seekValue));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                speedPlayer.setPlaybackParams(speedPlayer.getPlaybackParams().setSpeed(seekValueSlow));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // First prepare: the range covers the whole video. Start, pause and seek to 600 ms
                // show a still frame before the bars are built with the full range.
                if (activityStarted) {
                    mintime = 0;
                    activityStarted = false;
                    maxtime = mp.getDuration();
                    videoDuration = mp.getDuration();
                    mvideoView.start();
                    mvideoView.pause();
                    mvideoView.seekTo(600);
                    seekLayout(0, videoDuration);
                } else {
                    // Later prepares rebuild the bars from the saved range and show its first
                    // frame.
                    seekLayout(mintime, maxtime);
                    mvideoView.start();
                    mvideoView.pause();
                    mvideoView.seekTo(mintime);
                }

            }
        });
        mvideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning false marks the error as not handled, so the VideoView's default error
                // handling runs.
                return false;
            }
        });
        videoPlayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performVideoViewClick();
            }
        });

        mvideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Only the icon is reset here; the polling chain stops on its own once playback is
                // no longer running.
                videoPlayBtn.setBackgroundResource(R.drawable.play);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void alertDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(VideoSpeedActivity.this);
        alert.setTitle("Info");
        alert.setMessage("Please apply Speed.");
        alert.setCancelable(false);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alert.create().show();
    }

    /**
     * Builds new range bars on each call and removes the previous ones from the container first.
     * videoDuration must already be set, because both bars use it as their maximum.
     */
    public void seekLayout(int startTime, int endTime) {
        // The first labels carry captions, and the listener below later replaces them with plain
        // times.
        txtStartTime.setText("Start Time" + "\n" + Util.getTimeForTrackFormat(startTime));
        txtEndTime.setText("End Time" + "\n" + Util.getTimeForTrackFormat(endTime));
        txtMidTime.setText(Util.milliSecondToString(endTime - startTime));
        if (layout != null) {
            layout.removeAllViews();
            layout = null;
            rb = null;
            rbs = null;
        }

        layout = findViewById(R.id.seekLayout);

        rb = new RangeSeekBar<>(0, videoDuration, this);
        rbs = new RangePlaySeekBar<>(0, videoDuration, this);
        rb.setSelectedMinValue(startTime);
        rb.setSelectedMaxValue(endTime);
        rbs.setSelectedMinValue(startTime);
        rb.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue, boolean fromDrawingRect) {
                // Any thumb drag pauses a running preview, so the polling chain stops at its next
                // tick.
                if (mvideoView.isPlaying()) {
                    mvideoView.pause();
                    videoPlayBtn.setBackgroundResource(R.drawable.play);
                }
                // keep at least one second between the two thumbs
                if (maxtime == maxValue) {
                    // If the max is unchanged, the min thumb moved, and it is pushed back to keep
                    // the gap. For example, max 5000 and min 4500 give min 4000. The branch below
                    // does the same for the max thumb.
                    if (maxValue - minValue <= 1000) {
                        minValue = maxValue - 1000;
                    }
                    // Shows the frame at the thumb that was moved.
                    mvideoView.seekTo(minValue);
                } else if (mintime == minValue) {
                    if (maxValue - minValue <= 1000) {
                        maxValue = minValue + 1000;
                    }
                    mvideoView.seekTo(maxValue);
                }

                // Writes the adjusted values back so the thumbs show the enforced gap.
                rb.setSelectedMaxValue(maxValue);
                rb.setSelectedMinValue(minValue);
                txtStartTime.setText(Util.getTimeForTrackFormat(minValue));
                txtEndTime.setText(Util.getTimeForTrackFormat(maxValue));
                txtMidTime.setText(Util.getTimeForTrackFormat(maxValue - minValue));

                rbs.setSelectedMinValue(minValue);
                rbs.setSelectedMaxValue(maxValue);

                // Saved so a later prepare and doneButton use the same range.
                mintime = minValue;
                maxtime = maxValue;
            }
        });

        layout.addView(rb);
        layout.addView(rbs);

        // The playback bar only displays the position; it becomes visible during a preview.
        rbs.setEnabled(false);
        rbs.setVisibility(View.INVISIBLE);
    }

    void doneButton() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // The list is capped at 1000 entries.
        List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(1000);

        // stop a still running conversion before starting a new one
        for (int i = 0; i < runningServices.size(); i++) {
            // Matches on a substring of the process name and kills only the first match.
            if (runningServices.get(i).process.contains("VideoSpeedProcess")) {
                android.os.Process.killProcess(runningServices.get(i).pid);
                break;
            }
        }

        // The timestamp in the name gives each run its own output file.
        final String progressPath = Util.getVideoTextFilePath();
        final String finalPath = Util.getVideoFilePath("VideoSpeed", "VideoSpeed" + System.currentTimeMillis(), "mp4");
        boolean hasAudio = false;
        // hasAudio becomes true if any track is audio. It stays false if no player was prepared or
        // if getTrackInfo throws.
        if (speedPlayer != null) {
            MediaPlayer.TrackInfo[] trackInfo;
            try {
                trackInfo = speedPlayer.getTrackInfo();
                for (int i = 0; i < trackInfo.length; i++) {
                    if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                        hasAudio = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Times are in milliseconds. "speed" carries seekValue, either a factor of 1 or more or
        // one of the negative codes, and "duration" is the length of the whole video.
        Intent videoSpeedProcess = new Intent(this, VideoSpeedProcess.class);
        videoSpeedProcess.putExtra("startTime", mintime);
        videoSpeedProcess.putExtra("progressPath", progressPath);
        videoSpeedProcess.putExtra("inputPath", videoSource);
        videoSpeedProcess.putExtra("endTime", maxtime);
        videoSpeedProcess.putExtra("outputPath", finalPath);
        videoSpeedProcess.putExtra("trimedPart", trimedPart);
        videoSpeedProcess.putExtra("muteFlag", isMute);
        videoSpeedProcess.putExtra("hasAudio", hasAudio);
        videoSpeedProcess.putExtra("speed", seekValue);
        videoSpeedProcess.putExtra("duration", videoDuration);
        // From API 26 (O) on, a service started while the app may go to the background must be
        // started as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(videoSpeedProcess);
        } else {
            startService(videoSpeedProcess);
        }

        // The progress screen gets the full duration and the output path, and this activity
        // finishes, so back does not return to the editor.
        Intent progressIntent = new Intent(this, ProgressActivity.class);
        progressIntent.putExtra("totalTime", videoDuration);
        progressIntent.putExtra("outputPath", finalPath);
        startActivity(progressIntent);
        finish();
    }

    /**
     * The dialog is shown before its views are looked up. Each opening resets the choice to the
     * trimmed option and trimedPart to true.
     */
    void showSpeedDialog(Context c) {
        final Dialog dialog = new Dialog(c);
        dialog.setContentView(R.layout.mute_dialog);
        dialog.show();

        TextView txtCancel = dialog.findViewById(R.id.txtCancel);
        TextView txtSave = dialog.findViewById(R.id.txtSave);
        RadioGroup radioGroup = dialog.findViewById(R.id.radioGroup);
        RadioButton radioSpeedSelected = dialog.findViewById(R.id.radioSpeedSelected_with_trim);
        radioSpeedSelected.setChecked(true);
        trimedPart = true;
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radioSpeedSelected_with_trim) {
                    trimedPart = true;
                } else {
                    trimedPart = false;
                }
            }
        });

        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        txtSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Converts only when the range has a positive length; otherwise a toast is shown.
                // Cancel closes the dialog and leaves the choice as it was.
                if (maxtime > mintime)
                    doneButton();
                else
                    Toast.makeText(VideoSpeedActivity.this, R.string.selected_duration_very_less, Toast.LENGTH_LONG).show();
            }
        });


    }
}
