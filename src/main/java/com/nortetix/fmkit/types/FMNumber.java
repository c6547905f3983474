/*
 * Wraps a whole number; its text is the plain decimal form, such as "-5".
 */
package com.nortetix.fmkit.types;

public class FMNumber extends FMType {
  private final long value;

  public FMNumber( long value ) {
    this.value = value;
  }

  @Override
  public String toString() {
    return String.valueOf( value );
  }
}
