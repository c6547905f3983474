package com.nortetix.ftpeek;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FTPUtils {

  /**
   * The files and folders in a folder, sorted by name, each folder followed by its content when
   * recursive. An empty array when there are none.
   */
  public static File[] scanDirectoryFiles( File dir, boolean recursive ) {
    List<File> result = new ArrayList<File>();
    File[] files = dir.listFiles();
    if( files != null ) {
      Arrays.sort( files );
      for( File file : files ) {
        result.add( file );
        if( recursive && file.isDirectory() ) {
          result.addAll( Arrays.asList( scanDirectoryFiles( file, true ) ) );
        }
      }
    }
    return result.toArray( new File[0] );
  }

  /**
   * One line for each entry: its path relative to the folder, with '/' after a folder.
   */
  public static String scanDirectory( File dir, Boolean recursive ) {
    StringBuilder result = new StringBuilder();
    for( File file : scanDirectoryFiles( dir, recursive ) ) {
      result.append( dir.toPath().relativize( file.toPath() ).toString().replace( File.separatorChar, '/' ) );
      result.append( file.isDirectory() ? "/\n" : "\n" );
    }
    return result.toString();
  }
}
