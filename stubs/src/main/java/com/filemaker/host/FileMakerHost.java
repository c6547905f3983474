/*
 * Stand-in for the FileMaker host, which is not part of this project: it loads the plug-in by name,
 * hands in the application type, starts it, lists its functions and evaluates one call a line
 * from standard input: the function's name and its values separated by '|', a value written
 * "@path" being a container holding that local file.
 */
package com.filemaker.host;

import com.nortetix.fmkit.RegisterablePlugin;
import com.nortetix.fmkit.StaticFunction;
import com.nortetix.fmkit.types.FMBinary;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMType;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileMakerHost {

  public static void main( String[] args ) throws Exception {
    short applicationType = args.length > 0 ? Short.parseShort( args[0] ) : 1;
    RegisterablePlugin plugin = (RegisterablePlugin)Class.forName( "com.nortetix.ftpeek.FTPeekPlugin" ).getDeclaredConstructor().newInstance();
    plugin.start( applicationType );
    System.out.println( plugin.getName() + " [" + plugin.getShortId() + "]" );
    System.out.println( plugin.getHelpText() );
    for( StaticFunction function : plugin.getFunctions() ) {
      String prototype = function.getPrototype().length() == 0 ? "" : "( " + function.getPrototype() + " )";
      System.out.println( function.getName() + prototype + ( function.isGuiFunction() ? " (gui)" : "" ) );
    }
    BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) );
    for( String line = in.readLine(); line != null; line = in.readLine() ) {
      if( line.trim().length() > 0 ) {
        FMType result = call( plugin, line.split( "\\|", -1 ) );
        // FileMaker separates lines with '\r'; a terminal shows them as lines.
        System.out.println( result == null ? "" : result.toString().replace( '\r', '\n' ) );
      }
    }
    System.exit( 0 );
  }

  private static FMType call( RegisterablePlugin plugin, String[] parts ) {
    FMType[] values = new FMType[parts.length - 1];
    for( int i = 1; i < parts.length; i++ ) {
      try {
        values[i - 1] = parts[i].startsWith( "@" ) ? FMBinary.fmBinaryForFile( new File( parts[i].substring( 1 ) ) ) : new FMText( parts[i] );
      }
      catch( IOException e ) {
        return new FMText( "Cannot read " + parts[i].substring( 1 ) + ": " + e );
      }
    }
    return plugin.call( parts[0], values );
  }
}
