/*
 * Runs the whole store flow under Robolectric against a local StoreServer. Each test scans by
 * calling handleDecode, waits for the handlers' background work by idling the main looper, and
 * then checks the dialog, the return intent, toasts, sounds and the lookups and updates the server
 * recorded. setUp stores a key under Reg_key and grants the phone permission, so a scan normally
 * reaches the lookup; tests remove or change these to reach the other paths.
 */
package com.lanletix.j2box.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.lanletix.j2box.BarcodeFormat;
import com.lanletix.j2box.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import store.StoreServer;

/** Scan, lookup, stock dialog and update, through the store server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoreFlowTest {

  private static final String MILK = "8801234567893";

  /**
   * Every media source the handlers prepare, added from whatever thread plays the sound; the
   * copy-on-write list lets waitFor read it while entries are being added.
   */
  private final List<DataSource> sounds = new CopyOnWriteArrayList<>();
  private StoreServer server;
  private ActivityController<CaptureActivity> controller;
  private CaptureActivity activity;
  private SharedPreferences prefs;

  @Before
  public void setUp() throws Exception {
    controller = Robolectric.buildActivity(CaptureActivity.class).setup();
    activity = controller.get();
    shadowOf(activity).getNextStartedActivity(); // the permission request
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    prefs.edit().putString("Reg_key", "demo-key").commit();
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      sounds.add(source);
      return new ShadowMediaPlayer.MediaInfo();
    });
    // A new server for each test, stopped in tearDown unless a test already stopped it and set the
    // field to null.
    server = StoreServer.start();
  }

  @After
  public void tearDown() {
    if (server != null) {
      server.stop();
    }
  }

  @Test
  public void firstScanAsksForTheKeyAndLooksNothingUp() {
    // Without a stored key, the first scan shows the password prompt instead of a lookup.
    prefs.edit().remove("Reg_key").commit();
    scan(MILK);
    assertEquals("접속 비밀번호를 입력하세요.", shadowOf(dialog()).getTitle().toString());
    // Cancel stores nothing, so the key stays absent.
    click(dialog(), AlertDialog.BUTTON_NEGATIVE);
    assertNull(prefs.getString("Reg_key", null));

    scan(MILK);
    // OK with the field left empty stores an empty key, yet this scan still looks nothing up.
    click(dialog(), AlertDialog.BUTTON_POSITIVE);
    assertEquals("", prefs.getString("Reg_key", null));
    assertTrue(server.lookups.isEmpty());

    // Once any key is stored, even an empty one, the next scan is looked up and sends it as at.
    scan(MILK);
    returned();
    assertEquals("", server.lookups.get(0).get("at"));
  }

  @Test
  public void withoutAPhonePermissionNothingIsLookedUp() {
    // With the phone-state permission denied, the scan is not looked up.
    shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
    scan(MILK);
    // Granting the SMS permission instead is enough: the next scan is the only lookup the server
    // records.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
    scan("8809999999997");
    returned();
    assertEquals(1, server.lookups.size());
    assertEquals("8809999999997", server.lookups.get(0).get("b_code"));
  }

  @Test
  public void knownCodeOpensTheStockDialogWithTheSavedMode() {
    // The saved mode preselects the matching radio button in the stock dialog.
    prefs.edit().putInt("RadioG", 2).commit();
    scan(MILK);
    AlertDialog stock = stockDialog();
    assertEquals("Demo Mart\n - " + MILK, shadowOf(stock).getTitle().toString());
    assertTrue(shadowOf(stock).getMessage().toString().startsWith("우유 1L\n1EA\n12\n"));
    assertEquals(2, radioGroup(stock).getCheckedRadioButtonId());
    Map<String, String> lookup = server.lookups.get(0);
    // One lookup request carries the code, the key, the mode, the app version and a fixed ar
    // value.
    assertEquals(MILK + " demo-key PDA 1.0 AR", lookup.get("b_code") + " " + lookup.get("at") + " "
        + lookup.get("mode") + " " + lookup.get("ver") + " " + lookup.get("ar"));
  }

  @Test
  public void blankPriceWithNoBuyPriceOnRecordIsSentBlank() {
    // For a key with no store name on the server, the title is the key and the code instead of the
    // store name.
    prefs.edit().putString("Reg_key", "nameless-key").commit();
    scan("8801234567923");
    AlertDialog stock = stockDialog();
    assertEquals("nameless-key - 8801234567923", shadowOf(stock).getTitle().toString());
    // Confirming with the price field empty and no buy price on record leaves the price blank in
    // the summary.
    click(stock, AlertDialog.BUTTON_POSITIVE);
    assertTrue(returned().getStringExtra("PDTEXT").contains("매입단가: \n규격:1EA"));
    // The same holds for a text code.
    activity.handleDecode(new Result("SHOP-0004", BarcodeFormat.CODE_128));
    click(stockDialog(), AlertDialog.BUTTON_POSITIVE);
    assertTrue(returned().getStringExtra("PDTEXT").contains("Barley tea\n매입 입력수량: 매입단가: \n"));
    // Joining both sent prices gives an empty string only if each one was sent blank.
    assertEquals("", server.updates.get(0).get("value_buy") + server.updates.get(1).get("value_buy"));
  }

  @Test
  public void okPostsTheEntryOnceAndTheScannerShowsIt() {
    scan(MILK);
    AlertDialog stock = stockDialog();
    // Checking a radio button saves its id to RadioG at once, before OK is pressed.
    radioGroup(stock).check(1);
    assertEquals(1, prefs.getInt("RadioG", -1));
    // Fields 1 and 3 are quantity and note; the price field stays empty, so the price on record,
    // 1500, is sent and shown.
    field(stock, 1).setText("5");
    field(stock, 3).setText("220131");
    click(stock, AlertDialog.BUTTON_POSITIVE);

    Intent back = returned();
    assertEquals("demo-key - " + MILK + "\n우유 1L\n반품 입력수량: 5매입단가: 1500\n규격:1EA\n비고|유통기한: 220131",
        back.getStringExtra("PDTEXT"));
    Map<String, String> update = server.updates.get(0);
    assertEquals("1 5 1500 220131 demo-key", update.get("radiog") + " " + update.get("it_gego") + " "
        + update.get("value_buy") + " " + update.get("it_etc") + " " + update.get("mart_id"));
    // Feeding the return back shows the same summary in the status line.
    controller.newIntent(back);
    assertEquals(back.getStringExtra("PDTEXT"), ((TextView) activity.findViewById(R.id.status_view)).getText().toString());

    // A second OK on the same dialog does not post again: it shows the failure toast and plays the
    // error sound, and the server still holds one update.
    click(stock, AlertDialog.BUTTON_POSITIVE);
    assertEquals("우유 1L\n등록실패", ShadowToast.getTextOfLatestToast());
    assertSound(R.raw.error_mp);
    assertEquals(1, server.updates.size());
  }

  @Test
  public void failedUpdateIsShownAsAFailure() throws Exception {
    scan(MILK);
    AlertDialog stock = stockDialog();
    // Stopping the server after the lookup makes the update fail: no summary comes back, a failure
    // toast shows and the error sound plays.
    server.stop();
    click(stock, AlertDialog.BUTTON_POSITIVE);
    assertNull(returned().getStringExtra("PDTEXT"));
    assertEquals("우유 1L\n등록실패", ShadowToast.getTextOfLatestToast());
    assertSound(R.raw.error_mp);

    server = StoreServer.start();
    // A QR text code gets the same failure handling, and its return carries no page either.
    activity.handleDecode(new Result("SHOP-0001", BarcodeFormat.QR_CODE));
    stock = stockDialog();
    server.stop();
    server = null;
    click(stock, AlertDialog.BUTTON_POSITIVE);
    Intent back = returned();
    assertNull(back.getStringExtra("PDTEXT"));
    assertNull(back.getStringExtra("PDTEXT_URL"));
    assertEquals("Green tea\n등록실패", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void enterSubmitsOnce() {
    scan(MILK);
    AlertDialog stock = stockDialog();
    field(stock, 2).setText("1700");
    // Both halves of an ENTER key press are sent, yet the entry must be posted only once, with the
    // typed price.
    stock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    stock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    assertTrue(returned().getStringExtra("PDTEXT").contains("매입 입력수량: 매입단가: 1700"));
    assertEquals(1, server.updates.size());
    assertEquals("1700", server.updates.get(0).get("value_buy"));
  }

  @Test
  public void cancelReturnsWithThePage() {
    scan(MILK);
    // Cancel returns with the page URL but no summary, and posts nothing.
    click(stockDialog(), AlertDialog.BUTTON_NEGATIVE);
    Intent back = returned();
    assertNull(back.getStringExtra("PDTEXT"));
    assertTrue(back.getStringExtra("PDTEXT_URL").startsWith("https://pda-server.example/app/app_pda.php?"));
    assertTrue(server.updates.isEmpty());
  }

  @Test
  public void boxItemPlaysTheBoxSoundAndReturns() {
    // For this code the lookup marks a box item: no dialog appears, the return carries a BOX extra
    // and the box sound plays.
    scan("8801234567909");
    Intent back = returned();
    assertEquals("Coffee 24 pack 상품입니다.", back.getStringExtra("PDTEXT"));
    assertEquals("BOX", back.getStringExtra("BOX"));
    assertSound(R.raw.box_mp);
  }

  @Test
  public void missesReturnWithoutADialog() {
    // A code the server does not know comes back with no summary.
    scan("8809999999997");
    assertNull(returned().getStringExtra("PDTEXT"));
    // A wrong key is still looked up, and the scan returns without a dialog.
    prefs.edit().putString("Reg_key", "wrong-key").commit();
    scan(MILK);
    returned();
    prefs.edit().putString("Reg_key", "demo-key").commit();
    // This code's result plays the xx sound.
    scan("8801234567916");
    returned();
    assertSound(R.raw.xx_mp);
    server.stop();
    server = null;
    // With no server, the return has no page URL, and no dialog was shown at any point in the
    // test.
    scan(MILK);
    assertNull(returned().getStringExtra("PDTEXT_URL"));
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void textCodesGoThroughTheShopServer() {
    // Text codes are looked up too; their dialog title joins the store name and the code.
    activity.handleDecode(new Result("SHOP-0001", BarcodeFormat.QR_CODE));
    AlertDialog stock = stockDialog();
    assertEquals("Demo Mart\n - SHOP-0001", shadowOf(stock).getTitle().toString());
    field(stock, 1).setText("3");
    click(stock, AlertDialog.BUTTON_POSITIVE);
    Intent back = returned();
    assertTrue(back.getStringExtra("PDTEXT").contains("Green tea\n매입 입력수량: 3매입단가: 900"));
    // The toast shows the text of the server's reply to the update.
    assertEquals("recorded #1 Demo Mart: SHOP-0001 Green tea mode 0 qty 3 price 900 note \n",
        ShadowToast.getTextOfLatestToast());
    // Text-code updates are sent with a different Host header than product codes.
    assertEquals("shop.example", server.updates.get(0).get("Host"));

    // Text codes reach the box, xx-sound and unknown results just as product codes do.
    activity.handleDecode(new Result("SHOP-0002", BarcodeFormat.CODE_128));
    assertEquals("BOX", returned().getStringExtra("BOX"));
    assertSound(R.raw.box_mp);
    activity.handleDecode(new Result("SHOP-0003", BarcodeFormat.CODE_128));
    returned();
    assertSound(R.raw.xx_mp);
    activity.handleDecode(new Result("SHOP-9999", BarcodeFormat.CODE_128));
    assertNull(returned().getStringExtra("PDTEXT"));
    // Every text scan was looked up, including the unknown one: four in all.
    assertEquals(4, server.lookups.size());
    server.stop();
    server = null;
    activity.handleDecode(new Result("SHOP-0001", BarcodeFormat.QR_CODE));
    assertNull(returned().getStringExtra("PDTEXT_URL"));
  }

  private void scan(String code) {
    // Always EAN_13, so digit-only codes take the product path; a code with letters passed here
    // would be parsed as text.
    activity.handleDecode(new Result(code, BarcodeFormat.EAN_13));
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until the condition holds, as the handlers' lookups run on their own threads. */
  private static void waitFor(BooleanSupplier condition) {
    // About ten seconds at most; the assertion after the loop fails the test if the condition
    // never held.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      idle();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    assertTrue(condition.getAsBoolean());
  }

  /** The handler's return to the scanner. */
  private Intent returned() {
    // Waits for a started intent, then pops it, so the next call sees the one after it.
    waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
    Intent back = shadowOf(activity).getNextStartedActivity();
    assertEquals(CaptureActivity.class.getName(), back.getComponent().getClassName());
    // Every return must go back to the existing scanner instead of stacking a new one.
    assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    return back;
  }

  private static void click(AlertDialog dialog, int button) {
    // Idles after the click because the dialog dispatches button listeners through the main
    // looper.
    dialog.getButton(button).performClick();
    idle();
  }

  private static AlertDialog dialog() {
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private static AlertDialog stockDialog() {
    // Waits for a showing dialog, because the stock dialog appears only after the background
    // lookup.
    waitFor(() -> dialog() != null && dialog().isShowing());
    return dialog();
  }

  private static RadioGroup radioGroup(AlertDialog stock) {
    // Child 0 of the dialog's custom view is the mode radio group.
    return (RadioGroup) ((ViewGroup) shadowOf(stock).getView()).getChildAt(0);
  }

  /** The dialog's fields: 1 quantity, 2 price, 3 note. */
  private static EditText field(AlertDialog stock, int index) {
    return (EditText) ((ViewGroup) shadowOf(stock).getView()).getChildAt(index);
  }

  private void assertSound(int raw) {
    // Builds the same resource-id URI form that the media provider records.
    DataSource expected = DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/" + raw);
    waitFor(() -> sounds.contains(expected));
  }
}
