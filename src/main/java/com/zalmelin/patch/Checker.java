/*
 * Keeps the local lib folder in step with a remote update provider reached over RMI. Host and
 * registry port come from Client.properties, and the looked-up reference is cached after its first
 * use. updateFiles fetches an XML file list and SAX-parses it with this object as handler. Each
 * file element is downloaded when the local copy is missing, when its MD5 hex differs from the
 * listed crc, or always in force mode. A progress window opens with the first message and is
 * disposed when parsing ends or fails.
 */
package com.zalmelin.patch;

import com.dautelle.xml.sax.XMLReaderImpl;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.Remote;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.JProgressBar;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public final class Checker extends DefaultHandler {
  private static final String CONFIG_FILE = "Client.properties";

  /**
   * A full failure makes MAX_TRY lookups with a TIMEOUT-millisecond sleep after each one, the last
   * included, so it waits about 15 seconds before throwing.
   */
  private static final int MAX_TRY = 3;
  private static final int TIMEOUT = 5000;

  private static final int HEIGHT = 50;
  private static final int WIDTH = 550;

  private final boolean forceUpdate;
  private UpdateProvider server;
  private final FileVersion versions;
  /**
   * Both stay null until the first message is shown; updateFiles disposes the frame only if one
   * was created.
   */
  private JProgressBar progressBar;
  private JFrame frame;

  public Checker(boolean forceUpdate) {
    this.forceUpdate = forceUpdate;
    this.versions = new FileVersion();
  }

  private boolean isForceUpdate() {
    return this.forceUpdate;
  }

  /**
   * Reads the configuration only on the first call. A missing or non-numeric RmiRegistryPort makes
   * Integer.parseInt throw NumberFormatException, and a failed lookup surfaces as the
   * RuntimeException thrown by the static getServer.
   */
  private UpdateProvider getServer() throws IOException {
    if (null == this.server) {
      Map map = readPropertiesFile(new File(CONFIG_FILE));
      this.server = (UpdateProvider) getServer((String) map.get("Server"), UpdateProvider.RMI_NAME, Integer.parseInt((String) map.get("RmiRegistryPort")));
    }
    return this.server;
  }

  /**
   * The path is checked against lib before the server is contacted. A null reply writes nothing
   * and leaves any local copy as it was; mkdirs creates subfolders named in the path.
   */
  private void getServerFile(String fileToGet) throws IOException {
    File localFile = new File("lib" + File.separator + fileToGet);
    checkInLib(localFile);
    byte[] byteFile = getServer().readFile(fileToGet);

    if (null != byteFile) {
      localFile.getParentFile().mkdirs();
      BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(localFile));
      try {
        bos.write(byteFile);
        bos.flush();
      } finally {
        bos.close();
      }
    }
  }

  private static void checkInLib(File file) throws IOException {
    // The appended separator stops a sibling such as lib2 from passing the prefix test. With base
    // /app/lib/, the name ../x.jar resolves to /app/x.jar and is rejected.
    String base = new File("lib").getCanonicalPath() + File.separator;
    if (!file.getCanonicalPath().startsWith(base)) {
      throw new IOException("File outside of lib folder: " + file);
    }
  }

  private String getVersions() throws IOException {
    return getServer().getXmlLibs();
  }

  public void updateFiles() throws IOException, SAXException {
    try {
      check(getVersions());
    } finally {
      if (null != this.frame) {
        this.frame.dispose();
      }
    }
  }

  private void check(String xml) throws IOException, SAXException {
    XMLReader parser = new XMLReaderImpl();

    parser.setContentHandler(this);
    parser.setErrorHandler(this);
    // With namespace processing off, the qualified name passed to startElement is the raw tag,
    // which the comparison with "file" relies on.
    parser.setFeature("http://xml.org/sax/features/validation", false);
    parser.setFeature("http://xml.org/sax/features/namespaces", false);
    parser.setFeature("http://xml.org/sax/features/namespace-prefixes", true);

    InputSource source = new InputSource(new StringReader(xml));
    source.setEncoding("UTF-8");
    parser.parse(source);
  }

  /**
   * Bring the reference on a server
   * @param host the hostname
   * @param name the name the server is bound to in the RMI registry
   * @param port the port number
   * @return the server if it exist
   * @exception RuntimeException if the connection cannot be done
   */
  private static Object getServer(String host, String name, int port) {
    Throwable thr = null;
    Remote ref = null;
    String serverName = "rmi://" + host + ':' + port + '/' + name;
    for (int i = MAX_TRY; i > 0; i--) {
      try {
        ref = Naming.lookup(serverName);
      } catch (MalformedURLException e) {
        throw new RuntimeException("Unknown url : " + host);
      } catch (Throwable ex) {
        if (null == thr) {
          thr = ex; // keep the first one
        }
      }
      if (null != ref) {
        return ref; // all was Ok, exit
      }
      try {
        Thread.sleep(TIMEOUT);
      } catch (Throwable ex) {
        ; // ignore
      }
    }
    // here the connection was not possible
    if (null != thr) {
      throw new RuntimeException("Connection to (" + serverName + ") impossible. Error : '" + thr.getMessage() + '\'');
    } else {
      throw new RuntimeException("Unable to get " + serverName);
    }
  }

  @Override
  public void startElement(String sUri, String sLocalName, String sQName, Attributes attributes) {
    // Handles file elements only. A missing crc becomes empty, which also equals the empty version
    // FileVersion gives for a file it cannot read, so such a file is left in place. An error for
    // one file is printed and the parse moves on to the next element.
    if ("file".equals(sQName)) {
      String fileToGet = attributes.getValue("name");
      String version = attributes.getValue("crc");
      if (null == version) {
        version = "";
      }
      try {
        boolean fileToUpdate = false;
        if (isForceUpdate()) {
          showMessage("Get latest jar: " + fileToGet + " (force mode)");
          fileToUpdate = true;
        } else {
          File currentFile = new File("lib" + File.separator + fileToGet);
          if (!currentFile.exists()) {
            showMessage("Get jar: " + fileToGet);
            fileToUpdate = true;
          } else {
            // The comparison is case-sensitive and FileVersion produces lowercase hex, so a crc
            // listed in uppercase makes the file download every time.
            String currentVersion = this.versions.getVersion(currentFile);
            if (!version.equals(currentVersion)) {
              showMessage("Get latest jar: " + fileToGet);
              fileToUpdate = true;
            }
          }
        }
        if (fileToUpdate) {
          getServerFile(fileToGet);
        }
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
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
      for (String sLine; null != (sLine = br.readLine()); ) {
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

    for (int x = 0; x < len;) {
      aChar = input.charAt(x++);
      // A backslash as the last character has nothing to escape and is kept as a plain character.
      if (aChar == '\\' && x < len) {
        aChar = input.charAt(x++);
        if (aChar == 'u') {
          // Read the xxxx
          if (x + 4 > len) {
            throw new IllegalArgumentException(
                "Malformed \\uxxxx encoding.");
          }
          int value = 0;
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
                // Each digit shifts the value by four bits: the digits 0041 build 0, 0, 4, then
                // 0x41, which is A.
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
        // Any other escaped character, such as a doubled backslash or an escaped =, is written
        // without its backslash.
        outBuffer.append(aChar);
      } else {
        outBuffer.append(aChar);
      }
    }
    return outBuffer.toString();
  }

  private void showMessage(String message) {
    System.out.println(message);
    if (null == this.progressBar) {
      showWaitingDialog();
    }
    if (null != this.progressBar) {
      this.progressBar.setString(message);
    }
  }

  private void showWaitingDialog() {
    this.progressBar = new JProgressBar();
    this.progressBar.setIndeterminate(true);
    this.progressBar.setStringPainted(true);
    this.progressBar.setBorderPainted(true);

    this.frame = new JFrame("ADE");
    this.frame.getContentPane().add(this.progressBar, BorderLayout.CENTER);
    // Closing the window ends the whole JVM, even in the middle of a download.
    this.frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    // Centres the window: on a 1920x1080 screen it is placed at x = 960 - 275 = 685 and y = 540 -
    // 25 = 515.
    this.frame.setBounds(d.width / 2 - WIDTH / 2, d.height / 2 - HEIGHT / 2, WIDTH, HEIGHT);
    this.frame.setResizable(false);
    this.frame.setVisible(true);
  }

  /**
   * Only a first argument equal to force, in any letter case, turns on force mode. The process
   * exits with status 0 whether the update succeeded or failed.
   */
  public static void main(String[] arg) {
    try {
      boolean forceUpdate = false;
      if ((null != arg) && (arg.length > 0)) {
        forceUpdate = "force".equalsIgnoreCase(arg[0]);
      }
      new Checker(forceUpdate).updateFiles();
    } catch (Throwable t) {
      t.printStackTrace();
    }
    System.exit(0);
  }

}
