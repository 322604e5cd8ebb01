/*
 * Holds the decoded text unchanged and shows it as is, for any scan that is not a digit-only
 * product code.
 */
package com.lanletix.j2box.client.result;

/**
 * Any code that is not a product code, taken as plain text.
 */
public final class TextParsedResult extends ParsedResult {

  private final String text;

  TextParsedResult(String text) {
    this.text = text;
  }

  @Override
  public String getDisplayResult() {
    return text;
  }
}
