/*
 * Stand-in for the IndicatorSeekBar library (not served by a registry here): a SeekBar with tick
 * texts from the layout (isb_tick_texts_array) and an indicator text built from a format in which
 * ${TICK_TEXT} stands for the current tick's text.
 */
package com.warkiz.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.zalmevik.nextcharge.R;

public class IndicatorSeekBar extends SeekBar {
    private CharSequence[] tickTexts;
    private String indicatorTextFormat = "${TICK_TEXT}";

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IndicatorSeekBar);
        setMax((int) a.getFloat(R.styleable.IndicatorSeekBar_isb_max, 100));
        tickTexts = a.getTextArray(R.styleable.IndicatorSeekBar_isb_tick_texts_array);
        a.recycle();
    }

    public void setIndicatorTextFormat(String format) {
        indicatorTextFormat = format;
        showIndicator();
    }

    public void setProgress(float progress) {
        setProgress(Math.round(progress));
        showIndicator();
    }

    /** The indicator text for the current tick, e.g. "≥ 50 kW". */
    public String getIndicatorText() {
        String tick = tickTexts != null && getProgress() < tickTexts.length ? tickTexts[getProgress()].toString() : String.valueOf(getProgress());
        return indicatorTextFormat.replace("${TICK_TEXT}", tick);
    }

    private void showIndicator() {
        setContentDescription(getIndicatorText());
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showIndicator();
                listener.onSeeking(new SeekParams());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.onStartTrackingTouch(IndicatorSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onStopTrackingTouch(IndicatorSeekBar.this);
            }
        });
    }
}
