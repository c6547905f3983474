/*
 * Turns byte counts into short text, with one decimal from 1024 bytes up, and reads such text back
 * into a whole count of bytes.
 */
package com.nortetix.format;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Formats a count of bytes as bytes, KB, MB or GB, and parses that form back.
 */
public class ByteLengthFormat extends Format {
  private static final String[] UNITS = { "bytes", "KB", "MB", "GB" };

  @Override
  public StringBuffer format( Object number, StringBuffer toAppendTo, FieldPosition pos ) {
    double value = ( (Number)number ).doubleValue();
    int unit = 0;
    // Divides by 1024 until the value is below 1024 or the unit is GB: 1536 gives "1.5 KB", while
    // 500 stays "500 bytes".
    while( unit < UNITS.length - 1 && Math.abs( value ) >= 1024 ) {
      value /= 1024;
      unit++;
    }
    return toAppendTo.append( unit == 0 ? String.valueOf( (long)value ) : String.format( "%.1f", value ) ).append( ' ' ).append( UNITS[unit] );
  }

  @Override
  public Object parseObject( String source, ParsePosition pos ) {
    // Expects exactly a number and a unit with whitespace between them, and matches the unit
    // ignoring case: "2 mb" gives 2 × 1024² = 2097152.
    String[] parts = source.substring( pos.getIndex() ).trim().split( "\\s+" );
    for( int unit = 0; parts.length == 2 && unit < UNITS.length; unit++ ) {
      if( UNITS[unit].equalsIgnoreCase( parts[1] ) ) {
        try {
          long result = (long)( Double.parseDouble( parts[0] ) * Math.pow( 1024, unit ) );
          pos.setIndex( source.length() );
          return result;
        }
        catch( NumberFormatException e ) {
          break;
        }
      }
    }
    // Any other text leaves the index where it was and marks the error there.
    pos.setErrorIndex( pos.getIndex() );
    return null;
  }
}
