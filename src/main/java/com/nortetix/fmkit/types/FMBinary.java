package com.nortetix.fmkit.types;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A container holding a file's bytes under a file name.
 */
public class FMBinary extends FMData {

  public FMBinary( String fileName, byte[] bytes ) {
    super( fileName, bytes );
  }

  /**
   * Reads the whole file at once, so the file may be deleted afterwards.
   */
  public static FMBinary fmBinaryForFile( File file ) throws IOException {
    return new FMBinary( file.getName(), Files.readAllBytes( file.toPath() ) );
  }

  public void setFileName( String fileName ) {
    this.fileName = fileName;
  }
}
