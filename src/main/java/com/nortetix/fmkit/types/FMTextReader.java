package com.nortetix.fmkit.types;

import java.io.StringReader;

/**
 * Reads the text of a field, whose length in characters is known beforehand.
 */
public class FMTextReader extends StringReader {
  private final int length;

  public FMTextReader( String text ) {
    super( text );
    length = text.length();
  }

  public int getLength() {
    return length;
  }
}
