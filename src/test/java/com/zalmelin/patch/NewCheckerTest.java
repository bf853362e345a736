/*
 * Runs the whole client flow in separate processes. A bash script starts an update server that
 * serves a temporary folder. NewChecker is then launched with this test's Java and class path
 * inside a temporary client folder, and it must fetch lib/splash.jar and start Splash with the
 * arguments it was given.
 */
package com.zalmelin.patch;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class NewCheckerTest {
  @Test
  public void fetchesAndStartsTheApplicationWithItsArguments() throws Exception {
    int port = CheckerTest.freePort();
    File served = Files.createTempDirectory("served").toFile();
    File client = Files.createTempDirectory("client").toFile();
    CheckerTest.clientProperties(client, port);
    File output = new File(client, "output.txt");
    // The server's standard output is dropped and its errors go to the test log.
    Process server = new ProcessBuilder("bash", new File(System.getProperty("basedir"), "stubs/update-server").getPath(),
        served.getPath(), String.valueOf(port)).redirectOutput(ProcessBuilder.Redirect.DISCARD)
        .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    Process newChecker = null;
    try {
      // Starting in the client folder makes NewChecker read that folder's Client.properties and
      // write lib/ and output.txt there.
      newChecker = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
          System.getProperty("java.class.path"), NewChecker.class.getName(), "force", "second")
          .directory(client).redirectErrorStream(true).redirectOutput(output).start();
      // waitFor returns false on timeout, so a hang fails the test instead of blocking it.
      assertTrue(newChecker.waitFor(60, TimeUnit.SECONDS));
      assertTrue(new File(client, "lib/splash.jar").isFile());
      String printed = new String(Files.readAllBytes(output.toPath()));
      assertTrue(printed, printed.contains("Splash started with [force, second]"));
    } finally {
      // Done in finally so that neither process outlives a failed assertion.
      server.destroy();
      if (null != newChecker) {
        newChecker.destroy();
      }
    }
  }
}
