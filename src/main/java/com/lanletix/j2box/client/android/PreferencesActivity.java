/*
 * Shows the settings screen built from the preferences XML. The key constant ties the stored
 * custom search URL to the reader in ResultHandler, which treats a blank value as no custom
 * search.
 */
package com.lanletix.j2box.client.android;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: the custom search URL that the result handlers' custom search button
 * opens.
 */
public final class PreferencesActivity extends PreferenceActivity {

  public static final String KEY_CUSTOM_PRODUCT_SEARCH = "preferences_custom_product_search";

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    addPreferencesFromResource(R.xml.preferences);
  }
}
