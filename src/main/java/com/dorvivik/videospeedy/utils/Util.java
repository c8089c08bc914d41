package com.dorvivik.videospeedy.utils;

import android.os.Environment;

import java.io.File;
import java.util.Locale;

/**
 * Time labels and the files that a conversion writes.
 */
public class Util {

    /**
     * A track time: 65000 gives "01:05", from one hour on the hours lead ("1:01:05").
     */
    public static String getTimeForTrackFormat(int ms) {
        int s = ms / 1000;
        if (s >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        }
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    /**
     * The length of the selected part, in the same form as the track times.
     */
    public static String milliSecondToString(int ms) {
        return getTimeForTrackFormat(ms);
    }

    /**
     * A file in folder under the shared Movies folder, which is made when missing.
     */
    public static String getVideoFilePath(String folder, String name, String ext) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), folder);
        dir.mkdirs();
        return new File(dir, name + "." + ext).getPath();
    }

    /**
     * The file through which VideoSpeedProcess tells ProgressActivity how far it is.
     */
    public static String getVideoTextFilePath() {
        return getVideoFilePath("VideoSpeed", "progress", "txt");
    }
}
