/*
 * Static helpers that read screen orientation and width from a Context's current resources; the
 * private constructor keeps the class from being instantiated.
 */
package com.tortenia.alaza;

import android.content.Context;
import android.content.res.Configuration;

public final class ScreenUtils
{
    private ScreenUtils()
    {
    }

    /**
     * Returns false for any orientation other than portrait, including landscape.
     */
    public static boolean isPortrait(Context context)
    {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * The width of the screen in pixels.
     */
    public static int getScreenWidth(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
