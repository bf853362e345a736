/*
 * Checks that FileVersion.getVersion gives the MD5 digest of a file's bytes as lowercase hex, and
 * an empty string once the file is gone.
 */
package com.zalmelin.patch;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class FileVersionTest {
  @Test
  public void versionIsMd5HexOrEmptyWithoutFile() throws Exception {
    File file = File.createTempFile("version", ".jar");
    Files.write(file.toPath(), "abc".getBytes());
    assertEquals("900150983cd24fb0d6963f7d28e17f72", new FileVersion().getVersion(file));
    file.delete();
    assertEquals("", new FileVersion().getVersion(file));
  }
}
