package com.dorvivik.videospeedy.seekbar;

import android.content.Context;
import android.graphics.Color;

/**
 * The read-only bar drawn over a RangeSeekBar during preview: it shows the played part, from its
 * selected min to its selected max.
 */
public class RangePlaySeekBar<T extends Number> extends RangeSeekBar<T> {

    public RangePlaySeekBar(T absoluteMin, T absoluteMax, Context context) {
        super(absoluteMin, absoluteMax, context);
        lineColor = Color.TRANSPARENT;
        selectedColor = Color.rgb(255, 152, 0);
        thumbColor = Color.TRANSPARENT;
    }
}
