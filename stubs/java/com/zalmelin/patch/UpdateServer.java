/*
 * Stand-in for the update server, another program that is not part of this
 * project: it serves the files of one folder through UpdateProvider.
 * Start: java com.zalmelin.patch.UpdateServer FOLDER [PORT] (1099 by default).
 */
package com.zalmelin.patch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;

public class UpdateServer extends UnicastRemoteObject implements UpdateProvider {
  private final File folder;
  private final FileVersion versions;

  public UpdateServer(File folder) throws RemoteException {
    this.folder = folder;
    this.versions = new FileVersion();
  }

  public String getXmlLibs() {
    StringBuffer xml = new StringBuffer("<libs>");
    File[] files = this.folder.listFiles();
    for (int i = 0; null != files && i < files.length; i++) {
      if (files[i].isFile()) {
        xml.append("<file name=\"").append(files[i].getName());
        xml.append("\" crc=\"").append(this.versions.getVersion(files[i])).append("\"/>");
      }
    }
    return xml.append("</libs>").toString();
  }

  public byte[] readFile(String fileToGet) throws RemoteException {
    File file = new File(this.folder, fileToGet);
    try {
      return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    } catch (IOException e) {
      throw new RemoteException("Cannot read " + file, e);
    }
  }

  public static void main(String[] arg) throws Exception {
    int port = arg.length > 1 ? Integer.parseInt(arg[1]) : 1099;
    System.setProperty("java.rmi.server.hostname", "localhost"); // serves this machine only
    LocateRegistry.createRegistry(port).rebind(RMI_NAME, new UpdateServer(new File(arg[0])));
    System.out.println("Update server on port " + port + ", serving " + arg[0]);
  }
}
