/*
 * Holds the activity and parsed scan that every result handler shares, and turns button presses
 * into activity starts. Subclasses report their buttons through the abstract methods, which
 * CaptureActivity uses to build the button row. They then call the package-private helpers to
 * search, open a URL or share. The custom search URL is read from the default shared preferences
 * on every call, so a changed setting counts from the next decode or press.
 */
package com.lanletix.j2box.client.android.result;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import com.lanletix.j2box.Result;
import com.lanletix.j2box.client.android.PreferencesActivity;
import com.lanletix.j2box.client.android.R;
import com.lanletix.j2box.client.result.ParsedResult;

/**
 * The base of the result handlers: it holds the parsed scan and starts the actions that the
 * handlers' buttons offer. Each subclass names its buttons and what they do.
 */
public abstract class ResultHandler {

  /**
   * The scanned code is URL-encoded and appended; a digit-only code such as 012345000065 goes in
   * unchanged.
   */
  private static final String PRODUCT_SEARCH_URL = "https://www.google.com/search?tbm=shop&q=";

  private final Activity activity;
  private final ParsedResult result;

  ResultHandler(Activity activity, ParsedResult result) {
    this(activity, result, null);
  }

  ResultHandler(Activity activity, ParsedResult result, Result rawResult) {
    this.activity = activity;
    this.result = result;
  }

  public ParsedResult getResult() {
    return result;
  }

  public abstract int getButtonCount();

  public abstract int getButtonText(int index);

  public abstract void handleButtonPress(int index);

  public abstract int getDisplayTitle();

  /** The custom search URL set in the settings, "" when none is set. */
  private String getCustomSearchURL() {
    // Trimmed, so a value of only spaces counts as unset, just like a missing one.
    return PreferenceManager.getDefaultSharedPreferences(activity)
        .getString(PreferencesActivity.KEY_CUSTOM_PRODUCT_SEARCH, "").trim();
  }

  boolean hasCustomProductSearch() {
    return !getCustomSearchURL().isEmpty();
  }

  /** The custom search URL with each %s replaced by the encoded text. */
  String fillInCustomSearchURL(String text) {
    // Every %s is replaced, and a template without one is returned unchanged; for example, ?q=%s
    // with hello world becomes ?q=hello%20world, since Uri.encode writes a space as %20.
    return getCustomSearchURL().replace("%s", Uri.encode(text));
  }

  /**
   * Tells the user that what the button shows comes from outside the store's server; the action
   * runs when the notice is acknowledged.
   */
  void showNotOurResults(int index, DialogInterface.OnClickListener proceedListener) {
    // Only a positive button is set, so the action runs only when OK is pressed; leaving the
    // dialog any other way starts nothing.
    new AlertDialog.Builder(activity)
        .setMessage(R.string.msg_not_our_results)
        .setPositiveButton(android.R.string.ok, proceedListener)
        .show();
  }

  final void webSearch(String query) {
    // Hands the query to whatever handles web searches instead of building a URL.
    Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
    intent.putExtra(SearchManager.QUERY, query);
    activity.startActivity(intent);
  }

  final void openProductSearch(String upc) {
    openURL(PRODUCT_SEARCH_URL + Uri.encode(upc));
  }

  final void openURL(String url) {
    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }

  final void shareByEmail(String contents) {
    // The mailto: URI carries no address, so the user picks the recipient; the text goes in the
    // body extra.
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
    intent.putExtra(Intent.EXTRA_TEXT, contents);
    activity.startActivity(intent);
  }

  final void shareBySMS(String contents) {
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
    // SMS apps read the message body from this extra, and smsto: leaves the recipient open.
    intent.putExtra("sms_body", contents);
    activity.startActivity(intent);
  }
}
