/*
 * Computes a file's MD5 digest and renders it as lowercase hex, the version string the updaters
 * compare with each listed crc.
 */
package com.zalmelin.patch;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public final class FileVersion {

  public byte[] getCrc(File file) throws Exception {
    FileInputStream fis = new FileInputStream(file);
    byte[] buffer = new byte[1024];
    MessageDigest complete = MessageDigest.getInstance("MD5");
    for (int numRead; (numRead = fis.read(buffer)) > 0;) {
      complete.update(buffer, 0, numRead);
    }
    fis.close();
    return complete.digest();
  }

  private static String asHex(byte buf[]) {
    StringBuffer strbuf = new StringBuffer(buf.length * 2);
    for (int i = 0; i < buf.length; i++) {
      // Pads bytes below 0x10, so 0x0a gives 0a and every byte takes exactly two characters.
      if ((buf[i] & 0xff) < 0x10) {
        strbuf.append('0');
      }
      strbuf.append(Long.toString(buf[i] & 0xff, 16));
    }
    return strbuf.toString();
  }

  /**
   * Any failure, such as a missing or unreadable file, yields an empty string instead of an
   * exception.
   */
  public String getVersion(File file) {
    String version;
    try {
      version = asHex(getCrc(file));
    } catch (Throwable t) {
      version = "";
    }
    return version;
  }
}
