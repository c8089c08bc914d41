/*
 * Polls the progress file on the main thread. showProgress reads the file, updates the bar and
 * text, and posts poll to run again 500 ms later until the state for this activity's outputPath is
 * done or failed. onDestroy drops the pending poll so that nothing runs after the screen is gone.
 */
package com.dorvivik.videospeedy;

import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvivik.videospeedy.utils.Util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Shows how far VideoSpeedProcess is, from the progress file that it writes in its own process.
 */
public class ProgressActivity extends AppCompatActivity {

    /**
     * Created while the activity is built on the main thread, so its posts run on the main looper.
     */
    private final Handler handler = new Handler();
    private ProgressBar progressBar;
    private TextView progressText;
    private String outputPath;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            showProgress();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress);
        progressBar = findViewById(R.id.progressBar);
        progressText = findViewById(R.id.progressText);
        outputPath = getIntent().getStringExtra("outputPath");
        showProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(poll);
    }

    private void showProgress() {
        // A file of an earlier run, or none yet, counts as nothing done.
        String state = "0";
        try (BufferedReader reader = new BufferedReader(new FileReader(Util.getVideoTextFilePath()))) {
            // String.valueOf turns a missing outputPath extra into "null" rather than throwing;
            // the state line is read only when the first line names this run's output.
            if (String.valueOf(outputPath).equals(reader.readLine())) {
                state = reader.readLine();
            }
        } catch (IOException e) {
            // not written yet
        }
        if ("done".equals(state)) {
            progressBar.setProgress(100);
            progressText.setText(getString(R.string.video_saved, outputPath));
        } else if ("failed".equals(state)) {
            progressText.setText(R.string.conversion_failed);
        } else {
            progressBar.setProgress(Integer.parseInt(state));
            progressText.setText(state + "%");
            // Only this branch reposts, so polling stops once done or failed is seen.
            handler.postDelayed(poll, 500);
        }
    }
}
