package com.mivorio.dev603083.app834863;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Shows the podcast settings and keeps each list preference's summary set to its chosen entry
 * while the fragment is resumed.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
                                     implements SharedPreferences.OnSharedPreferenceChangeListener  {
  private ListPreference playModePreference;

  // OVERRIDES
  @Override
  public final void a() {
    if (!(this.a_4 != null)) {
      throw new RuntimeException("This should be called after super.onCreate.");
    } else {
      PreferenceScreen preferenceScreen = this.a_4.a(d_3, this.b());
      PreferenceManager preferenceManager = this.a_4;
      boolean rebind = true;
      // Only a new screen is installed; the old screen is released first, and an unchanged screen
      // skips rebinding.
      if (preferenceScreen != preferenceManager.c) {
        if (preferenceManager.c != null) {
          preferenceManager.c.l();
        }
        preferenceManager.c = preferenceScreen;
      } else {
        rebind = false;
      }

      if (rebind && preferenceScreen != null) {
        this.b = true;
        if (this.c && !this.e.hasMessages(1)) {
          this.e.obtainMessage(1).sendToTarget();
        }
      }
      // Must come after the screen is installed, because onResume dereferences playModePreference
      // without a null check.
      playModePreference = (ListPreference) this.b().c("DEFAULT_PLAY_MODE");
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    Preference connectionPref = a(key);
    if (connectionPref instanceof ListPreference) {
      connectionPref.a(((ListPreference) connectionPref).f());
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Sets the initial summary here, since the change listener only covers later edits.
    playModePreference.a((CharSequence) playModePreference.f().toString());
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (prefs != null) {
      prefs.registerOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Unregistered in onPause to match the registration in onResume, so no callbacks arrive while
    // the fragment is paused.
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (prefs != null) {
      prefs.unregisterOnSharedPreferenceChangeListener(this);
    }
  }
}
