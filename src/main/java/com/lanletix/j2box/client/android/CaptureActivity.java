/*
 * Drives the scanner screen: each decode is parsed, given a product or text handler, and that
 * handler's title, code and buttons replace what was shown before. The handler is also kept in
 * resultHandler, and showReturn reads it later to decide whose page opener the page button uses.
 * The launch intent and every later intent go through showReturn, which fills the status line from
 * PDTEXT and shows the page button only when PDTEXT_URL is present.
 */
package com.lanletix.j2box.client.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.lanletix.j2box.Result;
import com.lanletix.j2box.client.android.result.ProductResultHandler;
import com.lanletix.j2box.client.android.result.ResultHandler;
import com.lanletix.j2box.client.android.result.TextResultHandler;
import com.lanletix.j2box.client.result.ParsedResult;
import com.lanletix.j2box.client.result.ProductParsedResult;
import com.lanletix.j2box.client.result.ResultParser;

/**
 * The scanner screen. The camera's decoder hands each scan to handleDecode, which shows it with a
 * result handler's buttons. The handlers start this activity again when they are done, with what
 * was sent as "PDTEXT" and the store's page as "PDTEXT_URL"; being singleTop, it keeps the
 * handler and gets them in onNewIntent.
 */
public final class CaptureActivity extends Activity {

  /** The app's versionName, sent to the store's server as "ver". */
  public static String Version;

  /**
   * Handler of the most recent decode, null until the first one.
   */
  private ResultHandler resultHandler;

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    setContentView(R.layout.capture);
    try {
      // Read once per creation; if the app's own package is not found, an unchecked exception
      // stops creation.
      Version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      throw new IllegalStateException(e);
    }
    // The handlers look nothing up unless a phone permission is granted.
    ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_PHONE_STATE}, 0);
    // The launch intent takes the same path as later returns, so a plain start with no extras
    // shows the scan prompt and hides the page button.
    showReturn(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces the stored intent so that getIntent reflects the latest return rather than the
    // launch intent.
    setIntent(intent);
    showReturn(intent);
  }

  /** Shows what a handler handed back: the summary of what was sent, and its page. */
  private void showReturn(Intent intent) {
    String text = intent.getStringExtra("PDTEXT");
    final String url = intent.getStringExtra("PDTEXT_URL");
    ((TextView) findViewById(R.id.status_view)).setText(text != null ? text : getString(R.string.msg_scan));
    Button pageButton = findViewById(R.id.open_page_button);
    pageButton.setVisibility(url != null ? View.VISIBLE : View.GONE);
    // Fixed when the return arrives and follows the handler of the last decode; before any decode
    // the field is null, so the text handler's method is used.
    final boolean product = resultHandler instanceof ProductResultHandler;
    pageButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (product) {
          ProductResultHandler.browserIntent(url);
        } else {
          TextResultHandler.browserIntent(url);
        }
      }
    });
  }

  /** The decoder's callback: shows the scan with its handler's title, code and buttons. */
  public void handleDecode(Result rawResult) {
    ParsedResult result = ResultParser.parseResult(rawResult);
    final ResultHandler handler = result instanceof ProductParsedResult
        ? new ProductResultHandler(this, result, rawResult)
        : new TextResultHandler(this, result);
    resultHandler = handler;
    ((TextView) findViewById(R.id.result_title)).setText(handler.getDisplayTitle());
    ((TextView) findViewById(R.id.contents_text_view)).setText(result.getDisplayResult());
    ViewGroup buttonView = findViewById(R.id.result_button_view);
    // Clears the previous scan's buttons; without this, each decode would append to the old row.
    buttonView.removeAllViews();
    for (int i = 0; i < handler.getButtonCount(); i++) {
      // Copied into a final local so that each listener keeps its own index, because the loop
      // variable itself cannot be captured.
      final int index = i;
      Button button = new Button(this);
      button.setText(handler.getButtonText(i));
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Uses the handler captured for this decode rather than the field, so a button stays
          // bound to the scan that created it.
          handler.handleButtonPress(index);
        }
      });
      buttonView.addView(button);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.capture, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Only the settings item is handled here; any other item goes to the default handling.
    if (item.getItemId() == R.id.menu_settings) {
      startActivity(new Intent(this, PreferencesActivity.class));
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
