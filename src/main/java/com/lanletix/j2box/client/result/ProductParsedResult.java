/*
 * Keeps the code as scanned for display, alongside the form that searches use. The constructor is
 * package-private, so ResultParser in this package creates these objects.
 */
package com.lanletix.j2box.client.result;

/**
 * A UPC or EAN product code. The normalized ID is the code as searched for: a UPC-E code is
 * expanded to its UPC-A form, any other is the code itself.
 */
public final class ProductParsedResult extends ParsedResult {

  private final String productID;
  private final String normalizedProductID;

  ProductParsedResult(String productID, String normalizedProductID) {
    this.productID = productID;
    this.normalizedProductID = normalizedProductID;
  }

  public String getNormalizedProductID() {
    return normalizedProductID;
  }

  @Override
  public String getDisplayResult() {
    return productID;
  }
}
