package com.nortetix.fmkit;

/**
 * The four-character id by which the host knows a plug-in.
 */
public class QuadChar {
  private final String id;

  public QuadChar( String id ) {
    this.id = id;
  }

  @Override
  public String toString() {
    return id;
  }
}
