/*
 * A preference fragment whose setup callback adds no preferences, so it shows an empty screen.
 */
package com.mivorio.dev842139.app993482;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }
}
