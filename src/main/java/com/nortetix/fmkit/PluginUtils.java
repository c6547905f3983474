package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.InputStreamInfo;
import com.nortetix.shared.CaseInsensitiveMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Helpers for turning the host's values into what a plug-in works with.
 */
public class PluginUtils {
  private static final String[] PATH_PREFIXES = { "filemac:", "filewin:", "file:" };

  /**
   * Turns "key=value" entries into properties with lower case keys. Empty entries are skipped, and
   * an entry without '=' gets an empty value.
   */
  public static Properties convertKeyValuesToMap( String[] keyValues ) {
    Properties result = new Properties();
    if( keyValues != null ) {
      for( String each : keyValues ) {
        if( each != null && each.length() > 0 ) {
          int equals = each.indexOf( '=' );
          result.setProperty( ( equals < 0 ? each : each.substring( 0, equals ) ).toLowerCase(), equals < 0 ? "" : each.substring( equals + 1 ) );
        }
      }
    }
    return result;
  }

  public static CaseInsensitiveMap<String> convertKeyValuesToCaseInsensitiveMap( String[] keyValues, boolean trim ) {
    CaseInsensitiveMap<String> result = new CaseInsensitiveMap<String>();
    Properties properties = convertKeyValuesToMap( keyValues );
    for( String key : properties.stringPropertyNames() ) {
      String value = properties.getProperty( key );
      result.put( trim ? key.trim() : key, trim ? value.trim() : value );
    }
    return result;
  }

  public static InputStreamInfo getInputStreamInfo( FMData data, RegisterablePlugin context ) throws IOException {
    return new InputStreamInfo( data.getFileName(), data.getBytes().length, null, new ByteArrayInputStream( data.getBytes() ) );
  }

  /**
   * The stream of the file is opened only when it is asked for, so a folder can be refused first.
   */
  public static InputStreamInfo getInputStreamInfoForString( String path ) {
    File file = fileForFMPath( path );
    return new InputStreamInfo( file.getName(), file.length(), file, null );
  }

  /**
   * Drops a "file:", "filemac:" or "filewin:" prefix; null stays null.
   */
  public static File fileForFMPath( String path ) {
    if( path == null ) {
      return null;
    }
    for( String prefix : PATH_PREFIXES ) {
      if( path.startsWith( prefix ) ) {
        path = path.substring( prefix.length() );
        break;
      }
    }
    return new File( path );
  }

  public static void checkWrite( File file ) throws IOException {
    File folder = file.getAbsoluteFile().getParentFile();
    if( file.exists() ? !file.canWrite() || file.isDirectory() : folder == null || !folder.isDirectory() || !folder.canWrite() ) {
      throw new IOException( "Cannot write to " + file.getAbsolutePath() );
    }
  }

  public static boolean isMac() {
    return System.getProperty( "os.name" ).startsWith( "Mac" );
  }

  public static String convertLineBreaksToFileMaker( String text ) {
    return text == null ? null : text.replace( "\r\n", "\r" ).replace( '\n', '\r' );
  }

  public static void clearZeroLengthStrings( Properties properties ) {
    properties.values().removeIf( value -> "".equals( value ) );
  }

  public static boolean booleanForString( String text ) {
    return text != null && ( "1".equals( text.trim() ) || "true".equalsIgnoreCase( text.trim() ) );
  }
}
