/*
 * Tests CaptureActivity under Robolectric by calling handleDecode directly, pressing the generated
 * buttons and popping the intents the activity started. No server is started, so these tests cover
 * only the local screen: the handlers' search and share intents, the settings link and the return
 * path through onNewIntent. Helpers read views by id and take started intents in the order they
 * were started.
 */
package com.lanletix.j2box.client.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.lanletix.j2box.BarcodeFormat;
import com.lanletix.j2box.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The scanner screen, the result handlers' buttons and the settings, with no lookup. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

  private ActivityController<CaptureActivity> controller;
  private CaptureActivity activity;

  @Before
  public void setUp() {
    // setup() runs create, start and resume, so the permission request and the first showReturn
    // have already happened when each test begins.
    controller = Robolectric.buildActivity(CaptureActivity.class).setup();
    activity = controller.get();
  }

  @Test
  public void startShowsTheScannerAndAsksForThePhonePermission() {
    // The expected value follows the versionName of the test build.
    assertEquals("1.0", CaptureActivity.Version);
    // The launch intent has no PDTEXT, so the status shows the scan prompt.
    assertEquals(activity.getString(R.string.msg_scan), text(R.id.status_view));
    assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);
  }

  @Test
  public void handleDecodeShowsAProductOrTextHandlerWithItsButtons() {
    // A digit-only EAN-13 is a product: it shows the product title, the code itself and two
    // buttons, because no custom search URL is set.
    activity.handleDecode(new Result("8801234567893", BarcodeFormat.EAN_13));
    assertEquals("Found product", text(R.id.result_title));
    assertEquals("8801234567893", text(R.id.contents_text_view));
    assertEquals(List.of("Web search", "Product search"), buttonLabels());

    // The X makes the digit check fail, so the same format yields a text handler; exactly three
    // labels shows that the old row was cleared.
    activity.handleDecode(new Result("88012345X", BarcodeFormat.EAN_13));
    assertEquals("Found text", text(R.id.result_title));
    assertEquals(List.of("Web search", "Share via email", "Share via SMS"), buttonLabels());
  }

  @Test
  public void productButtonsSearchTheNormalizedCodeAfterTheNotice() {
    // Set before decoding, so that the third product button, custom search, exists.
    setCustomSearch("https://search.example/?q=%s");
    // UPC-E 01234565 expands to 012345000065, and all three searches must use that code instead of
    // the scanned one.
    activity.handleDecode(new Result("01234565", BarcodeFormat.UPC_E));

    Intent web = pressProductButton(0);
    assertEquals(Intent.ACTION_WEB_SEARCH, web.getAction());
    assertEquals("012345000065", web.getStringExtra(SearchManager.QUERY));
    // Product search appends the normalized code to the fixed shopping search URL.
    assertEquals("https://www.google.com/search?tbm=shop&q=012345000065", pressProductButton(1).getDataString());
    assertEquals("https://search.example/?q=012345000065", pressProductButton(2).getDataString());
  }

  @Test
  public void textButtonsSearchAndShareTheText() {
    setCustomSearch("https://search.example/?q=%s");
    activity.handleDecode(new Result("hello world", BarcodeFormat.QR_CODE));

    // Text buttons start their intents directly, with no notice dialog, so press is enough; index
    // 3 is the custom search that follows the two share buttons.
    assertEquals("hello world", press(0).getStringExtra(SearchManager.QUERY));
    Intent mail = press(1);
    assertEquals("mailto:", mail.getDataString());
    assertEquals("hello world", mail.getStringExtra(Intent.EXTRA_TEXT));
    Intent sms = press(2);
    assertEquals("smsto:", sms.getDataString());
    assertEquals("hello world", sms.getStringExtra("sms_body"));
    // The space is encoded as %20 when the template is filled.
    assertEquals("https://search.example/?q=hello%20world", press(3).getDataString());
  }

  @Test
  public void settingsSetTheCustomSearchURL() {
    // The menu item must start the settings screen by explicit component.
    shadowOf(activity).clickMenuItem(R.id.menu_settings);
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(PreferencesActivity.class.getName(), settings.getComponent().getClassName());

    // The screen is built from the captured intent; the preference's text is stored under the key
    // the handler reads, so the next decode gains the custom search button.
    PreferencesActivity screen = Robolectric.buildActivity(PreferencesActivity.class, settings).setup().get();
    ((EditTextPreference) screen.findPreference(PreferencesActivity.KEY_CUSTOM_PRODUCT_SEARCH))
        .setText("https://search.example/?q=%s");

    activity.handleDecode(new Result("8801234567893", BarcodeFormat.EAN_13));
    assertEquals("Custom search", buttonLabels().get(2));
  }

  @Test
  public void returnShowsTheSummaryAndOpensThePageInTheBrowser() {
    String page = "https://pda-server.example/app/app_pda.php?m_item_code2=8801234567893";
    // Registers an activity for a VIEW of the page as HTML on the test package manager, so that
    // this intent resolves during the test.
    Intent browse = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(page), "text/html");
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = "org.example.browser";
    browser.activityInfo.name = "org.example.browser.Browse";
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(browse, browser);
    // A product decode comes first, so showReturn picks the product handler's page opener.
    activity.handleDecode(new Result("8801234567893", BarcodeFormat.EAN_13));

    // Delivered through onNewIntent, as the handlers' returns are, because the activity already
    // exists.
    controller.newIntent(new Intent(activity, CaptureActivity.class)
        .putExtra("PDTEXT", "demo-key - 8801234567893").putExtra("PDTEXT_URL", page));
    assertEquals("demo-key - 8801234567893", text(R.id.status_view));
    // The button is visible because PDTEXT_URL was set; clicking it must start a VIEW of the same
    // page.
    activity.findViewById(R.id.open_page_button).performClick();
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals(page, opened.getDataString());
  }

  private String text(int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private List<String> buttonLabels() {
    ViewGroup buttons = activity.findViewById(R.id.result_button_view);
    List<String> labels = new ArrayList<>();
    for (int i = 0; i < buttons.getChildCount(); i++) {
      labels.add(((Button) buttons.getChildAt(i)).getText().toString());
    }
    return labels;
  }

  /**
   * Clicks a result button and pops the intent it started, which is null if none was started.
   */
  private Intent press(int index) {
    ((ViewGroup) activity.findViewById(R.id.result_button_view)).getChildAt(index).performClick();
    return shadowOf(activity).getNextStartedActivity();
  }

  /** Presses a product button and acknowledges the notice that it shows first. */
  private Intent pressProductButton(int index) {
    ((ViewGroup) activity.findViewById(R.id.result_button_view)).getChildAt(index).performClick();
    // Confirms the notice; the dialog dispatches its listener through the main looper, so the
    // looper is idled before the started intent is read.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(activity).getNextStartedActivity();
  }

  private void setCustomSearch(String url) {
    // commit writes synchronously, so the next decode sees the value.
    PreferenceManager.getDefaultSharedPreferences(activity).edit()
        .putString(PreferencesActivity.KEY_CUSTOM_PRODUCT_SEARCH, url).commit();
  }
}
