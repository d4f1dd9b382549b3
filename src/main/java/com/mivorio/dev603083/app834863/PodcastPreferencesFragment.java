/*
 * Shows the preferences from the podcast_preferences XML and keeps each list preference's summary
 * equal to its chosen entry. It listens for changes only between onResume and onPause, registering
 * on the default SharedPreferences and unregistering again.
 */
package com.mivorio.dev603083.app834863;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
                                     implements SharedPreferences.OnSharedPreferenceChangeListener  {
  private ListPreference playModePreference;

  // OVERRIDES
  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    addPreferencesFromResource(R.xml.podcast_preferences);
    // Kept so onResume can fill in its summary before any change arrives.
    playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    Preference preference = findPreference(key);
    if (preference instanceof ListPreference) {
      // The summary becomes the label of the chosen entry; preferences that are not lists are left
      // as they are.
      preference.setSummary(((ListPreference) preference).getEntry());
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Set once on resume because the listener fires only on later changes.
    playModePreference.setSummary(playModePreference.getEntry().toString());
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (prefs != null) {
      prefs.registerOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (prefs != null) {
      prefs.unregisterOnSharedPreferenceChangeListener(this);
    }
  }
}
