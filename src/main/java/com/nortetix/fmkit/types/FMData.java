/*
 * Holds a container's file name and bytes in protected fields, so FMBinary can rename one. Null
 * bytes count as empty and are shown as 0 bytes by toString.
 */
package com.nortetix.fmkit.types;

/**
 * A container value: a file's name and its bytes.
 */
public class FMData extends FMType {
  protected String fileName;
  protected byte[] bytes;

  protected FMData( String fileName, byte[] bytes ) {
    this.fileName = fileName;
    this.bytes = bytes;
  }

  public boolean isEmpty() {
    return bytes == null || bytes.length == 0;
  }

  public String getFileName() {
    return fileName;
  }

  public byte[] getBytes() {
    return bytes;
  }

  @Override
  public String toString() {
    return "<container " + fileName + ", " + ( bytes == null ? 0 : bytes.length ) + " bytes>";
  }
}
