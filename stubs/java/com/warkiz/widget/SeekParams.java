/* Stand-in for the IndicatorSeekBar library (see IndicatorSeekBar): what onSeeking receives. */
package com.warkiz.widget;

public class SeekParams {
    SeekParams() {
    }
}
