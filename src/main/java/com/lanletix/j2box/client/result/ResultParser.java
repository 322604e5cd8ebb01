/*
 * Sorts a decoded barcode by format and content, and computes the expanded UPC-A code that product
 * searches use for 8-digit UPC-E codes.
 */
package com.lanletix.j2box.client.result;

import com.lanletix.j2box.BarcodeFormat;
import com.lanletix.j2box.Result;

/**
 * Turns a decoded barcode into a ParsedResult: EAN-13, EAN-8, UPC-A and UPC-E codes made of
 * digits are products, anything else is text.
 */
public final class ResultParser {

  private ResultParser() {
  }

  public static ParsedResult parseResult(Result result) {
    String text = result.getText();
    switch (result.getBarcodeFormat()) {
      case EAN_13:
      case EAN_8:
      case UPC_A:
      case UPC_E:
        // Requires one or more digits and nothing else, so an EAN-13 such as 88012345X, or an
        // empty text, becomes text.
        if (text.matches("[0-9]+")) {
          // Only an 8-digit UPC-E is expanded; every other product code is its own normalized ID.
          boolean upce = result.getBarcodeFormat() == BarcodeFormat.UPC_E && text.length() == 8;
          return new ProductParsedResult(text, upce ? expandUPCE(text) : text);
        }
        break;
      default:
        break;
    }
    return new TextParsedResult(text);
  }

  /**
   * Expands an 8-digit UPC-E code (number system, six digits, check digit) to its 12-digit UPC-A
   * form. The last of the six digits says where the manufacturer's zeros go.
   */
  static String expandUPCE(String upce) {
    // For 01234565, d is 123456 and the last digit 6 picks the final branch: 12345 + 0000 + 6.
    // Adding number system 0 and check digit 5 gives 012345000065. Every branch builds ten middle
    // digits, so the result always has twelve.
    String d = upce.substring(1, 7);
    char last = d.charAt(5);
    String body;
    if (last <= '2') {
      body = d.substring(0, 2) + last + "0000" + d.substring(2, 5);
    } else if (last == '3') {
      body = d.substring(0, 3) + "00000" + d.substring(3, 5);
    } else if (last == '4') {
      body = d.substring(0, 4) + "00000" + d.charAt(4);
    } else {
      body = d.substring(0, 5) + "0000" + last;
    }
    return upce.charAt(0) + body + upce.charAt(7);
  }
}
