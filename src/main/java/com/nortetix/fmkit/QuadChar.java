package com.nortetix.fmkit;

/**
 * The four-character id by which the host knows a plug-in.
 */
public class QuadChar {
  private final String id;

  public QuadChar( String id ) {
    if( id == null || id.length() != 4 ) {
      throw new IllegalArgumentException( "A plug-in id must be four characters: " + id );
    }
    this.id = id;
  }

  @Override
  public String toString() {
    return id;
  }
}
