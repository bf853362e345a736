/*
 * Launches the application after refreshing its libraries. The constructor reads Server and
 * RmiRegistryPort from Client.properties and builds a JarUpdate. main then runs the update, which
 * also installs the new context class loader, and only afterwards loads the splash class through
 * that loader and calls its main with the same arguments. After a successful launch the calling
 * thread sleeps forever, so System.exit in main is reached only when a step fails.
 */
package com.zalmelin.patch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;

import org.xml.sax.SAXException;

public final class NewChecker {
  private static final String CONFIG_FILE = "Client.properties";
  /**
   * Loaded by name through the context class loader, so the class can come from an archive
   * downloaded into lib.
   */
  private static final String SPLASH = "com.zalmelin.splash.Splash";

  private final JarUpdate jarUpdater;

  /**
   * A missing configuration file fails construction with IOException, and a missing or non-numeric
   * port with NumberFormatException; no connection is made yet.
   */
  public NewChecker(boolean forceUpdate) throws IOException {
    Map map = readPropertiesFile(new File(CONFIG_FILE));
    String serverHost = (String) map.get("Server");
    int serverPort = Integer.parseInt((String) map.get("RmiRegistryPort"));
    this.jarUpdater = new JarUpdate(serverHost, serverPort, forceUpdate);
  }

  public void update() throws IOException, SAXException {
    this.jarUpdater.update();
  }

  /**
   * Give all properties in a file.
   * @param propertiesFile
   * @return a SortedMap of all properties
   * @exception IOException if the properties file doesn't exist
   */
  private static TreeMap readPropertiesFile(File propertiesFile) throws IOException {
    TreeMap map = new TreeMap();
    BufferedReader br = null;
    try {
      br = new BufferedReader(new FileReader(propertiesFile));
      for (String sLine; null != (sLine = br.readLine());) {
        String sProperty = removeLeadingSpaces(sLine);
        if (!sProperty.startsWith("#")) {
          int n = sProperty.indexOf('=');
          if (-1 != n) {
            map.put(sProperty.substring(0, n).trim(), loadConvert(sProperty.substring(1 + n)));
          }
        }
      }
    } finally {
      if (null != br) {
        br.close();
      }
    }
    return map;
  }

  private static String removeLeadingSpaces(String input) {
    int pos = 0, length = input.length();
    while (pos < length && input.charAt(pos) == ' ') {
      pos++;
    }
    return pos > 0 ? input.substring(pos, length) : input;
  }

  /*
   * Decodes the escape sequences of a property value (unicode escapes,
   * \t, \r, \n and \f); any other escaped character is kept as is.
   */
  private static String loadConvert(String input) {
    int len = input.length();
    char aChar;
    StringBuffer outBuffer = new StringBuffer(len);

    // A value of a, backslash, t, b becomes a, tab, b; a trailing lone backslash is kept.
    for (int x = 0; x < len;) {
      aChar = input.charAt(x++);
      if (aChar == '\\' && x < len) {
        aChar = input.charAt(x++);
        if (aChar == 'u') {
          // Read the xxxx
          if (x + 4 > len) {
            throw new IllegalArgumentException(
                "Malformed \\uxxxx encoding.");
          }
          int value = 0;
          // Accumulates four hex digits, so 00e9 gives 0xe9; any other character throws.
          for (int i = 0; i < 4; i++) {
            aChar = input.charAt(x++);
            switch (aChar) {
              case '0':
              case '1':
              case '2':
              case '3':
              case '4':
              case '5':
              case '6':
              case '7':
              case '8':
              case '9':
                value = (value << 4) + aChar - '0';
                break;
              case 'a':
              case 'b':
              case 'c':
              case 'd':
              case 'e':
              case 'f':
                value = (value << 4) + 10 + aChar - 'a';
                break;
              case 'A':
              case 'B':
              case 'C':
              case 'D':
              case 'E':
              case 'F':
                value = (value << 4) + 10 + aChar - 'A';
                break;
              default:
                throw new IllegalArgumentException(
                    "Malformed \\uxxxx encoding.");
            }
          }
          outBuffer.append((char) value);
          continue;
        }

        if (aChar == 't') {
          aChar = '\t';
        } else if (aChar == 'r') {
          aChar = '\r';
        } else if (aChar == 'n') {
          aChar = '\n';
        } else if (aChar == 'f') {
          aChar = '\f';
        }
        outBuffer.append(aChar);
      } else {
        outBuffer.append(aChar);
      }
    }
    return outBuffer.toString();
  }

  private void startApplication(String[] arg) {
    try {
      // The true argument initialises the class, running its static initialisers before main is
      // looked up.
      Class clazz = Class.forName(SPLASH, true, Thread.currentThread().getContextClassLoader());
      Method meth = clazz.getMethod("main", new Class[] { String[].class });
      // Passes the launcher's own arguments, including a leading force, to the application's main.
      meth.invoke(null, new Object[] { arg });
      // Keeps this thread from returning to main, whose System.exit would end the application just
      // started; any interruption is ignored and the wait resumes.
      for (;;) {
        synchronized (this) { // wait forever
          try {
            Thread.sleep(24 * 3600 * 1000);
          } catch (Throwable t) {
            ;
          }
        }
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  public static void main(String[] arg) {
    try {
      boolean forceUpdate = false;
      if ((null != arg) && (arg.length > 0)) {
        forceUpdate = "force".equalsIgnoreCase(arg[0]);
      }
      NewChecker checker = new NewChecker(forceUpdate);
      checker.update();
      checker.startApplication(arg);
    } catch (Throwable t) {
      t.printStackTrace();
    }
    System.exit(0);
  }
}
