/*
 * A Button that is always square, its height set to its measured width.
 */
package com.zalmevik.nextcharge;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SquareButton extends Button{
    
    public SquareButton(Context context){

        super(context);
    }

    public SquareButton(Context context, AttributeSet attributeSet){

        super(context, attributeSet);
    }

    public SquareButton(Context context, AttributeSet attributeSet, int defStyleAttr){

        super(context, attributeSet, defStyleAttr);
    }

    /**
     * The parent measures first; then both dimensions take the measured width, so the height given
     * by the layout is ignored.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {    
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);        
        int w = getMeasuredWidth();
        int h = getMeasuredWidth();
        setMeasuredDimension(w, h);    
    }
}
