package com.nortetix.fm;

import java.io.File;

public class FMFileUtils {

  /**
   * The file's path as FileMaker writes it, which PluginUtils.fileForFMPath reads back.
   */
  public static String convertToFileMaker( File file ) {
    return "file:" + file.getAbsolutePath().replace( File.separatorChar, '/' );
  }
}
