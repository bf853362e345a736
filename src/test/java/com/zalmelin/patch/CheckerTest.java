/*
 * Checks that Checker, run in the working folder, brings lib/ in line with the files an
 * UpdateServer serves over RMI. One server starts for the whole class on a free port. Before each
 * test, Client.properties is pointed at that server, and lib/ and served/ are emptied and refilled
 * so that one jar matches, one differs and one is absent from lib/. The matching jar gets an old
 * timestamp, so a test can tell whether Checker rewrote it.
 */
package com.zalmelin.patch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/* Runs in Surefire's working folder (target/work), as Checker reads Client.properties and writes lib/ there. */
public class CheckerTest {
  private static final File LIB = new File("lib");
  private static final File SERVED = new File("served");
  /**
   * A fixed past time in milliseconds; a file written during the test gets the current time, which
   * differs from it.
   */
  private static final long OLD = 1000000000000L;
  /**
   * Set once by startServer and read by prepare, so every test talks to the same registry unless
   * it writes its own Client.properties.
   */
  private static int port;

  @BeforeClass
  public static void startServer() throws Exception {
    port = freePort();
    // UpdateServer.main creates the registry inside this JVM and returns, so the server keeps
    // answering while the tests run.
    UpdateServer.main(new String[] { SERVED.getPath(), String.valueOf(port) });
  }

  @Before
  public void prepare() throws Exception {
    // Rewritten for each test because refusesNamesOutsideLib points it at another port.
    clientProperties(new File("."), port);
    for (File dir : new File[] { LIB, SERVED }) {
      dir.mkdirs();
      for (File file : dir.listFiles()) {
        file.delete();
      }
    }
    write(SERVED, "same.jar", "same");
    write(SERVED, "changed.jar", "new");
    write(SERVED, "missing.zip", "missing");
    // Same content as the served copy, so a run that is not forced must leave it alone, timestamp
    // included.
    write(LIB, "same.jar", "same").setLastModified(OLD);
    write(LIB, "changed.jar", "old");
  }

  @Test
  public void fetchesMissingAndChangedFiles() throws Exception {
    new Checker(false).updateFiles();
    assertLibHoldsServedFiles();
    assertEquals(OLD, new File(LIB, "same.jar").lastModified());
  }

  @Test
  public void forceFetchesEveryFile() throws Exception {
    new Checker(true).updateFiles();
    assertLibHoldsServedFiles();
    // When forced, even the matching jar is written anew, so its time moves off OLD.
    assertNotEquals(OLD, new File(LIB, "same.jar").lastModified());
  }

  @Test
  public void refusesNamesOutsideLib() throws Exception {
    int outsidePort = freePort();
    // A second registry lists a name that climbs out of lib/, and readFile returns bytes for any
    // name, so only Checker's own check keeps the file out.
    LocateRegistry.createRegistry(outsidePort).rebind(UpdateProvider.RMI_NAME, new UpdateServer(SERVED) {
      public String getXmlLibs() {
        return "<libs><file name=\"../outside.jar\" crc=\"\"/></libs>";
      }

      public byte[] readFile(String fileToGet) {
        return "outside".getBytes();
      }
    });
    clientProperties(new File("."), outsidePort);
    new Checker(true).updateFiles();
    // Resolved against lib/, ../outside.jar lands in the working folder.
    assertFalse(new File("outside.jar").exists());
  }

  private static void assertLibHoldsServedFiles() throws Exception {
    // Three, because served/ holds three files and lib/ starts with two of them.
    assertEquals(3, LIB.list().length);
    for (File served : SERVED.listFiles()) {
      assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(new File(LIB, served.getName()).toPath()));
    }
  }

  private static File write(File dir, String name, String content) throws Exception {
    File file = new File(dir, name);
    Files.write(file.toPath(), content.getBytes());
    return file;
  }

  static void clientProperties(File dir, int registryPort) throws Exception {
    write(dir, "Client.properties", "Server=localhost\nRmiRegistryPort=" + registryPort + "\n");
  }

  static int freePort() throws Exception {
    // Port 0 asks the system for any free port; the socket closes before returning, so the port is
    // likely but not certain to stay free.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}
