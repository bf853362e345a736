/*
 * Immutable value holding a server name, host, name and port, all fixed in the constructor and
 * read back through getters.
 */
package com.zalmelin.patch;

final class DNSHost {
  private final String serverName;
  private final String host;
  private final String name;
  private final int port;

  public DNSHost(String serverName, String host, String name, int port) {
    this.serverName = serverName;
    this.host = host;
    this.name = name;
    this.port = port;
  }

  public String getServerName() {
    return this.serverName;
  }

  public String getHost() {
    return this.host;
  }

  public String getName() {
    return this.name;
  }

  public int getPort() {
    return this.port;
  }
}
