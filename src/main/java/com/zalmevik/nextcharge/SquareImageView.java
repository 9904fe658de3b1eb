/*
 * An ImageView whose height always follows its measured width at a two-to-one ratio.
 */
package com.zalmevik.nextcharge;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView{
    
    public SquareImageView(Context context){

        super(context);
    }

    public SquareImageView(Context context, AttributeSet attributeSet){

        super(context, attributeSet);
    }

    public SquareImageView(Context context, AttributeSet attributeSet, int defStyleAttr){

        super(context, attributeSet, defStyleAttr);
    }

    /**
     * The parent measures first and the height is then derived from the width; integer division
     * rounds down, so a width of 301 gives a height of 150.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {    
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);        
        int w = getMeasuredWidth();
        // height is half the width
        setMeasuredDimension(w, w / 2);    
    }
}
