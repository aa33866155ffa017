/*
 * Draws outlined text by running TextView's own drawing twice when strokeSize is positive: first a
 * fake-bold, stroked pass in the outer colour, then a plain pass in the inner colour on top. Each
 * pass's colour is written into TextView's mCurTextColor field through reflection, which
 * super.onDraw applies to the paint.
 */
package net.caltano.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;

import net.caltano.util.ReflectUtils;
import net.caltano.game.R;

public class StrokeTextView extends AppCompatTextView {
    private int strokeSize;
    private int outerColor;
    private int innerColor;

    private TextPaint paint;

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = getPaint();

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.StrokeTextView);
        // Without the attribute, 0xFFFFFF has zero alpha, so that colour is transparent.
        innerColor = array.getColor(R.styleable.StrokeTextView_innerColor, 0xFFFFFF);
        outerColor = array.getColor(R.styleable.StrokeTextView_outerColor, 0xFFFFFF);
        strokeSize = array.getDimensionPixelSize(R.styleable.StrokeTextView_strokeSize, 0);
        array.recycle();
    }

    private void setTextColorUseReflection(int color) {
        ReflectUtils.setField(this, "mCurTextColor", color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (strokeSize > 0) {
            setTextColorUseReflection(outerColor);
            //用描边样式绘制外层字体
            paint.setStrokeWidth(strokeSize);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setFakeBoldText(true);
            paint.setShadowLayer(1, 0, 0, 0);
            super.onDraw(canvas);

            setTextColorUseReflection(innerColor);
            //实心样式绘制字体
            paint.setStrokeWidth(0);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setFakeBoldText(false);
            paint.setShadowLayer(0, 0, 0, 0);
        }
        super.onDraw(canvas);
    }
}
