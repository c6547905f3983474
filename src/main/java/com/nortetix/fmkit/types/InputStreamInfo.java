package com.nortetix.fmkit.types;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream with its name and length. A stream of a file is opened only when it is asked for.
 */
public class InputStreamInfo {
  private final String name;
  private final long length;
  private final File file;
  private InputStream stream;

  public InputStreamInfo( String name, long length, File file, InputStream stream ) {
    this.name = name;
    this.length = length;
    this.file = file;
    this.stream = stream;
  }

  public String getName() {
    return name;
  }

  public long getLength() {
    return length;
  }

  public File getFile() {
    return file;
  }

  public InputStream getStream() throws IOException {
    if( stream == null ) {
      stream = new FileInputStream( file );
    }
    return stream;
  }
}
