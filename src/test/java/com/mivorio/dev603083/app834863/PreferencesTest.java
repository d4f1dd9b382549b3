/*
 * Follows the path a user takes to the play-mode setting. It opens the list screen and chooses
 * Preferences, then builds PodcastPreferences from the intent that was started. It changes
 * DEFAULT_PLAY_MODE through its list dialog and finally presses Up. The checks read the stored
 * mode through PodcastPreferences.getPlayMode and through the row's summary, which follows the
 * choice from "Stream" to "Download first".
 */
package com.mivorio.dev603083.app834863;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings screen as the user reaches it: the podcast list's Preferences item, the play-mode
 * list and its choice dialog, and Up.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void preferencesItemOpensPlayModeSettingsThatStoreTheChoice() {
        AppSystem system = new AppSystem();
        // Built without an intent; system.run then delivers what the screen started when it was
        // created.
        Podcast33400 list = Robolectric.buildActivity(Podcast33400.class).setup().get();
        system.run();
        shadowOf(list).clickMenuItem(R.id.preferences);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), intent.getComponent().getClassName());

        // The settings screen is built from the very intent the menu item started.
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
        // Lets the fragment and its preference list settle before the toolbar and rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertEquals(screen.getString(R.string.options_menu_preferences), toolbar.getTitle().toString());
        assertNotNull(toolbar.getNavigationIcon());
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // Before any choice, the summary shows the first mode, "Stream".
        assertEquals("Stream", playMode.getSummary().toString());

        // Tap the row, then the other mode in the list dialog.
        fragment.getListView().getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 and id 1 pick the second entry of the dialog's list, the download mode.
        dialog.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StreamMode.DOWNLOAD, PodcastPreferences.getPlayMode(screen));
        assertEquals("Download first", playMode.getSummary().toString());

        shadowOf(screen).clickMenuItem(android.R.id.home);
        // Up, sent as android.R.id.home, finishes the settings screen.
        assertTrue(screen.isFinishing());
    }
}
