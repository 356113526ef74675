/*
 * Holds one static helper that sets a view's background drawable; the private constructor stops
 * instances.
 */
package amazon.fluid.util;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Helpers for view backgrounds.
 */
public final class BackgroundUtil {

    private BackgroundUtil() {
    }

    public static void setBackground(View view, Drawable background) {
        view.setBackground(background);
    }
}
