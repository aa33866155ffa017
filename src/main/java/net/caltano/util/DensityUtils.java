package net.caltano.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Sizes of views and the screen, in pixels.
 */
public class DensityUtils {
    private static int screenWidth;

    /**
     * Keeps the screen width for getTargetWidth.
     */
    public static void init(Context context) {
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Inflates the layout with the parent's layout params, without adding it.
     */
    public static View inflate(ViewGroup parent, int layout) {
        return LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
    }

    /**
     * The laid-out width, 0 before layout.
     */
    public static int getViewWidth(View view) {
        return view.getWidth();
    }

    public static int getViewHeight(View view) {
        return view.getHeight();
    }

    /**
     * The laid-out width, or the measured one for a view that has not been laid out yet.
     */
    public static int getWidth(View view) {
        return view.getWidth() > 0 ? view.getWidth() : measureWidth(view);
    }

    public static int getHeight(View view) {
        if (view.getHeight() > 0)
            return view.getHeight();
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredHeight();
    }

    /**
     * The width the view wants for its content.
     */
    public static int measureWidth(View view) {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredWidth();
    }

    /**
     * The width an image loaded into the view needs: its laid-out width, else the fixed width of
     * its layout params, else the screen width.
     */
    public static int getTargetWidth(View view) {
        if (view.getWidth() > 0)
            return view.getWidth();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null && params.width > 0)
            return params.width;
        return screenWidth;
    }

    public static void setX(View view, int x) {
        view.setX(x);
    }

    public static void setY(View view, int y) {
        view.setY(y);
    }
}
