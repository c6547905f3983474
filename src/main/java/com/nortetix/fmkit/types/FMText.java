/*
 * Wraps text; a null text reads as the empty string through toString.
 */
package com.nortetix.fmkit.types;

public class FMText extends FMType {
  private final String text;

  public FMText( String text ) {
    this.text = text;
  }

  @Override
  public String toString() {
    return text == null ? "" : text;
  }
}
