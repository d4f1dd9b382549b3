/*
 * Hosts the preferences screen by placing the preferences fragment in its layout. It makes the
 * toolbar the action bar, with an up button that closes the activity, and reports start and stop
 * to ActivityLifecycle. The static getPlayMode reads the DEFAULT_PLAY_MODE value, which the
 * fragment edits, from the default SharedPreferences.
 */
package com.mivorio.dev603083.app834863;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
  protected Toolbar toolbar;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.podcast_preferences_layout);
    // replace rather than add, so a recreated activity swaps out the restored fragment instead of
    // stacking a second one.
    getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

    // Find the toolbar view inside the activity layout
    toolbar = findViewById(R.id.toolbar);
    // Sets the Toolbar to act as the ActionBar for this Activity window.
    // Make sure the toolbar exists in the activity and is not null
    if (toolbar != null) {
      setSupportActionBar(toolbar);
    }

    // Taken after setSupportActionBar so it is the toolbar when one exists; null is tolerated.
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.show();
      actionBar.setDisplayShowCustomEnabled(false);
      actionBar.setDisplayShowTitleEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
      actionBar.setTitle(R.string.options_menu_preferences);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // Up closes the screen; the item is still passed on to super.
      finish();
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onStart() {
    super.onStart();
    ActivityLifecycle.onActivityStarted(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    ActivityLifecycle.onActivityStopped(this);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  public static StreamMode getPlayMode(Context context) {
    StreamMode ret = StreamMode.STREAM;
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    if (prefs != null) {
      // Falls back to STREAM when the key is unset; a stored string that is not a StreamMode name
      // makes valueOf throw.
      ret = StreamMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", StreamMode.STREAM.name()));
    }
    return ret;
  }
}
