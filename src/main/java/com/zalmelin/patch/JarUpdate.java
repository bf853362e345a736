/*
 * Refreshes the lib folder from a remote update provider, then exposes its archives to later class
 * loading. Host and registry port are given to the constructor, and the RMI reference is looked up
 * once and cached. update() first parses the provider's XML file list with this object as SAX
 * handler, downloading each file that is missing, whose MD5 hex differs from its crc, or every
 * file in force mode. It then installs a URLClassLoader over the jar and zip files in lib as the
 * current thread's context class loader. Listing lib before downloading would leave newly added
 * archives out of that loader.
 */
package com.zalmelin.patch;

import com.dautelle.xml.sax.XMLReaderImpl;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.Naming;
import java.rmi.Remote;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JProgressBar;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

final class JarUpdate extends DefaultHandler {
  private static final int MAX_TRY = 3;
  private static final int TIMEOUT = 5000;

  private static final int HEIGHT = 50;
  private static final int WIDTH = 550;

  private final boolean forceUpdate;
  /**
   * Used only by the first getServer() call; later calls reuse the cached reference.
   */
  private final String host;
  private final int port;
  private UpdateProvider server;
  private final FileVersion versions;
  private JProgressBar progressBar;
  private JFrame frame;

  public JarUpdate(String host, int port, boolean forceUpdate) {
    this.forceUpdate = forceUpdate;
    this.host = host;
    this.port = port;
    this.versions = new FileVersion();
  }

  private boolean isForceUpdate() {
    return this.forceUpdate;
  }

  /**
   * Lookup failures after all retries propagate as RuntimeException, which update() does not
   * catch.
   */
  private UpdateProvider getServer() {
    if (null == this.server) {
      this.server = (UpdateProvider) getServer(this.host, UpdateProvider.RMI_NAME, this.port);
    }
    return this.server;
  }

  /**
   * Rejects names resolving outside lib before any transfer; a null reply from the provider writes
   * nothing.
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
    // The trailing separator keeps a path such as lib2/x.jar from matching the lib prefix.
    String base = new File("lib").getCanonicalPath() + File.separator;
    if (!file.getCanonicalPath().startsWith(base)) {
      throw new IOException("File outside of lib folder: " + file);
    }
  }

  private String getVersions() throws IOException {
    return getServer().getXmlLibs();
  }

  /**
   * Disposes the progress window even when fetching or parsing the list throws.
   */
  private void updateFiles() throws IOException, SAXException {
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
    parser.setFeature("http://xml.org/sax/features/validation", false);
    // Namespace processing is off, so startElement receives the raw tag name as its qualified
    // name.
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
    // Up to MAX_TRY lookups, sleeping TIMEOUT milliseconds after every failed one, including the
    // last.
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
    // In force mode every listed file is downloaded. Otherwise a missing local file, or a
    // lowercase-hex MD5 unequal to crc, triggers the download, and a missing crc is treated as
    // empty. Errors are printed per file, so the rest of the list is still processed.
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
    // Closing this window terminates the JVM, update included.
    this.frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    this.frame.setBounds(d.width / 2 - WIDTH / 2, d.height / 2 - HEIGHT / 2, WIDTH, HEIGHT);
    this.frame.setResizable(false);
    this.frame.setVisible(true);
  }

  /**
   * Scans only the top level of lib; if lib does not exist, listFiles returns null and the context
   * loader is left unchanged. The new loader's parent is the system class loader, so classes
   * already on the launch classpath are found there first. URL order follows listFiles, which
   * guarantees no order.
   */
  private void updateClasspath() {
    File libDir = new File("lib");
    File[] files = libDir.listFiles();
    if (null != files) {
      List urls = new ArrayList();
      for (int i = 0; i < files.length; i++) {
        if (files[i].getName().endsWith(".jar") || files[i].getName().endsWith(".zip")) {
          try {
            urls.add(files[i].toURL());
          } catch (Throwable t) {
            t.printStackTrace();
          }
        }
      }
      // the system class loader is no URLClassLoader any more: the application is loaded through this one
      Thread.currentThread().setContextClassLoader(new URLClassLoader((URL[]) urls.toArray(new URL[0])));
    }
  }

  public void update() throws IOException, SAXException {
    updateFiles();
    updateClasspath();
  }

  public static void main(String[] arg) {
    try {
      // Runs against a registry on the local host at port 1099 without force mode, and exits with
      // status 0 in every case.
      new JarUpdate("127.0.0.1", 1099, false).update();
    } catch (Throwable t) {
      t.printStackTrace();
    }
    System.exit(0);
  }

}
