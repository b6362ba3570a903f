/*
 * A LinearLayout that, after drawing its children, paints four straight lines over them from its
 * centre: two down to the bottom edge a quarter width either side, and two out to the left and
 * right edges.
 */
package com.siemens.notifier.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.siemens.notifier.R;

public class LinesView extends LinearLayout {

    private Paint paint = new Paint();

    public LinesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(getResources().getColor(R.color.noticol_petrol, null));
        // Stroke width is in pixels, so the lines are 2 px thick at any screen density.
        paint.setStrokeWidth(2);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the lines end up on top of them.
        super.dispatchDraw(canvas);
        // For a 400 x 200 view the centre is (200, 100); the bottom lines end at (100, 200) and
        // (300, 200), and the middle lines end at (0, 100) and (400, 100).
        canvas.drawLine(getWidth() / 2.0F ,getHeight()/2.0F,getWidth() / 2.0F - getWidth()/4.0F,getHeight(),paint); // bottom left
        canvas.drawLine(getWidth() / 2.0F ,getHeight()/2.0F,getWidth() / 2.0F + getWidth()/4.0F,getHeight(),paint); // bottom right
        canvas.drawLine(getWidth() / 2.0F ,getHeight()/2.0F, 0,getHeight()/2.0F,paint); // middle left
        canvas.drawLine(getWidth() / 2.0F ,getHeight()/2.0F,getWidth(),getHeight()/2.0F,paint); // middle right
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

    }

    /**
     * No redraw is requested here, so the new colour shows at the next draw.
     */
    public void setPathColor(int color) {
        paint.setColor(color);
    }

}
