/*
 * Gives each scan one display string; toString is final, so it always equals getDisplayResult.
 */
package com.lanletix.j2box.client.result;

/**
 * A scan as the result handlers see it. toString() gives the scanned code, which the handlers
 * send to the store's server as b_code.
 */
public abstract class ParsedResult {

  public abstract String getDisplayResult();

  @Override
  public final String toString() {
    return getDisplayResult();
  }
}
