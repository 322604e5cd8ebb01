/*
 * Gives an interactive run from the command line: it starts the server, builds the activity,
 * grants the phone permission and feeds each scan entry to handleDecode in order. After each scan
 * it polls until a new dialog or a started intent appears, because the handlers' lookups finish on
 * other threads and post back to the main looper. The key answers only the first password prompt.
 * handBack then replays the returns into the activity, so the next scan begins from the screen the
 * previous one left.
 */
package com.lanletix.j2box.client.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanletix.j2box.BarcodeFormat;
import com.lanletix.j2box.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import store.StoreServer;

/**
 * The start: runs the app in Robolectric, its host, against the store server stand-in. The host's
 * part only: it hands each code of -Dscan (FORMAT:TEXT,...) to handleDecode as the camera's
 * decoder would, answers the password dialog with -Dkey, hands the intents that the handlers start
 * back to the scanner, and prints what the screen shows. Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

  private ActivityController<CaptureActivity> controller;
  private CaptureActivity activity;
  /**
   * Counts the toasts already printed, so that each toast is printed once across scans.
   */
  private int toasts;

  @Test
  public void run() throws Exception {
    StoreServer server = StoreServer.start();
    controller = Robolectric.buildActivity(CaptureActivity.class).setup();
    activity = controller.get();
    // Robolectric's media player asks this provider for every source; matching against the three
    // raw resources prints which sound played, and every source gets an empty MediaInfo.
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      for (int raw : new int[] {R.raw.error_mp, R.raw.box_mp, R.raw.xx_mp}) {
        if (source.equals(DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/" + raw))) {
          System.out.println("  (sound " + activity.getResources().getResourceEntryName(raw) + ")");
        }
      }
      return new ShadowMediaPlayer.MediaInfo();
    });
    // The request is printed as allowed, but only the grant below actually grants the permission.
    System.out.println("Scanner started, asks for " + String.join(", ",
        shadowOf(activity).getLastRequestedPermission().requestedPermissions) + ": allowed");
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    String key = System.getProperty("key");
    // Defaults to one EAN-13 scan when -Dscan is unset; entries are split at commas, so a code
    // cannot contain one.
    for (String scan : System.getProperty("scan", "EAN_13:8801234567893").split(",")) {
      // The limit of 2 keeps any later colons in the text; the part before the first colon must
      // name a BarcodeFormat constant, or valueOf throws.
      String[] code = scan.split(":", 2);
      System.out.println("\n> scan " + scan);
      // Remembered so that a dialog counts as new only if it differs from the latest one before
      // this scan.
      AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
      activity.handleDecode(new Result(code[1], BarcodeFormat.valueOf(code[0])));
      printResult();
      // Waits at most 500 rounds of 20 ms, about ten seconds, idling the main looper so that work
      // posted from lookup threads runs.
      for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == before
          && shadowOf(activity).peekNextStartedActivity() == null; i++) {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
      }
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      if (dialog != before) {
        System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n  " + shadowOf(dialog).getMessage());
        // Only a dialog whose view is an EditText, such as the password prompt, gets the key;
        // clearing key leaves later dialogs printed but unanswered.
        if (key != null && shadowOf(dialog).getView() instanceof EditText) {
          ((EditText) shadowOf(dialog).getView()).setText(key);
          dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
          System.out.println("  typed the key, OK");
          key = null;
        }
      }
      handBack();
    }
    server.stop();
  }

  private void printResult() {
    System.out.println(((TextView) activity.findViewById(R.id.result_title)).getText() + ": "
        + ((TextView) activity.findViewById(R.id.contents_text_view)).getText());
    ViewGroup buttons = activity.findViewById(R.id.result_button_view);
    for (int i = 0; i < buttons.getChildCount(); i++) {
      System.out.println("  [" + ((Button) buttons.getChildAt(i)).getText() + "]");
    }
  }

  /** Delivers the handlers' returns to the scanner, then prints new toasts and the status line. */
  private void handBack() {
    shadowOf(Looper.getMainLooper()).idle();
    Intent intent;
    // Drains every started intent; those not aimed at CaptureActivity, such as a browser view, are
    // dropped.
    while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
      if (intent.getComponent() != null && intent.getComponent().getClassName().equals(CaptureActivity.class.getName())) {
        // Goes through onNewIntent, so the status printed next is the one showReturn just set.
        controller.newIntent(intent);
        System.out.println("Back to the scanner: " + ((TextView) activity.findViewById(R.id.status_view)).getText()
            + (intent.hasExtra("BOX") ? " (BOX)" : "")
            + (intent.hasExtra("PDTEXT_URL") ? "\n  [Open page] " + intent.getStringExtra("PDTEXT_URL") : ""));
      }
    }
    // Prints only toasts shown since the last call, using the latest toast's text.
    for (; toasts < ShadowToast.shownToastCount(); toasts++) {
      System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }
  }
}
