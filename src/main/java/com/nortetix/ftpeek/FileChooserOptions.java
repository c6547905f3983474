package com.nortetix.ftpeek;

import java.io.File;

/**
 * What GenericFTPModel.chooseFile shows: the folder it opens at, a JFileChooser selection mode and
 * the title, and whether the platform's own dialog may be used.
 */
public class FileChooserOptions {
  final File initialDir;
  final int fileSelectionMode;
  final String title;
  boolean useNative;

  public FileChooserOptions( File initialDir, int fileSelectionMode, String title ) {
    this.initialDir = initialDir;
    this.fileSelectionMode = fileSelectionMode;
    this.title = title;
  }

  public void setUseNative( boolean useNative ) {
    this.useNative = useNative;
  }
}
