// Replacement for the level meter library's bar view (com.google.speech.levelmeter), which can't be
// had here: it fills its width up to the level, from 0 (empty) to 1 (full).
package com.google.speech.levelmeter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class BarLevelDrawable extends View {
    private final Paint paint = new Paint();
    private double level;

    public BarLevelDrawable(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GREEN);
    }

    public void setLevel(double level) {
        this.level = Math.max(0, Math.min(1, level));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, (float) (getWidth() * level), getHeight(), paint);
    }
}
