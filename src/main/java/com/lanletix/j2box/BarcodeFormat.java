/*
 * Lists the barcode formats a decoded scan can carry; ResultParser treats four of them as product
 * codes.
 */
package com.lanletix.j2box;

/**
 * The kinds of barcode that the camera's decoder reports.
 */
public enum BarcodeFormat {
  EAN_8,
  EAN_13,
  UPC_A,
  UPC_E,
  CODE_128,
  QR_CODE
}
