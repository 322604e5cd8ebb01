/*
 * Pairs a decoded barcode's text with its format, both fixed at construction, and toString gives
 * the text alone.
 */
package com.lanletix.j2box;

/**
 * One decoded barcode: the text it encodes and its format, as the camera's decoder hands it over.
 */
public final class Result {

  private final String text;
  private final BarcodeFormat format;

  public Result(String text, BarcodeFormat format) {
    this.text = text;
    this.format = format;
  }

  public String getText() {
    return text;
  }

  public BarcodeFormat getBarcodeFormat() {
    return format;
  }

  @Override
  public String toString() {
    return text;
  }
}
