/*
 * Lays out widgets in Robolectric activities and checks how they size themselves. One part checks
 * the column grid's span count against the view's width and the orientation; the other checks that
 * the checkbox preference's title may take more than one line. Each test idles the main looper
 * before reading, so the layout pass has already run.
 */
package com.tortenia.alaza;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest
{
    /**
     * A grid twice as wide as the screen, asking for 3 columns.
     */
    private int spanCount()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        // The grid is given twice the screen width. In portrait the test expects the 3 requested
        // columns to double to 6; in landscape it expects them to stay at 3.
        activity.setContentView(grid, new ViewGroup.LayoutParams(2 * ScreenUtils.getScreenWidth(activity), ViewGroup.LayoutParams.MATCH_PARENT));
        // Layout runs on the main looper, so the span count is read only after that looper has
        // been idled.
        shadowOf(Looper.getMainLooper()).idle();
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    @Test
    public void gridFitsColumnsToWidthInPortrait()
    {
        assertEquals(6, spanCount());
    }

    @Test
    @Config(qualifiers = "land")
    public void gridKeepsRequestedColumnsInLandscape()
    {
        assertEquals(3, spanCount());
    }

    /**
     * A fragment class must be public and static with a no-argument constructor so the framework
     * can create it again.
     */
    public static class Screen extends PreferenceFragmentCompat
    {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
        {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getContext());
            CustomCheckboxPreference preference = new CustomCheckboxPreference(getContext());
            preference.setKey("wrap");
            // A title long enough to need more than one line at normal widths.
            preference.setTitle("Download every track of a playlist as soon as the playlist is loaded");
            screen.addPreference(preference);
            setPreferenceScreen(screen);
        }
    }

    @Test
    public void checkboxPreferenceTitleWraps()
    {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Screen screen = new Screen();
        // commitNow attaches the fragment at once; the idle after it lets the list lay out, so
        // child 0 exists.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = screen.getListView().getChildAt(0).findViewById(android.R.id.title);
        assertEquals("Download every track of a playlist as soon as the playlist is loaded", title.getText().toString());
        assertFalse(title.isSingleLine());
    }
}
