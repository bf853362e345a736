/*
 * RMI interface looked up under RMI_NAME, serving the XML file list and each listed file's bytes.
 */
package com.zalmelin.patch;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface UpdateProvider extends Remote {
  public final static String RMI_NAME = "update";

  public String getXmlLibs() throws RemoteException;

  public byte[] readFile(String fileToGet) throws RemoteException;
}
