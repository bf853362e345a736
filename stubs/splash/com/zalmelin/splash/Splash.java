/*
 * Stand-in for com.zalmelin.splash.Splash, the application that NewChecker
 * starts: another program, not part of this project. It prints the arguments
 * it got and ends the JVM. It is not on the client's class path:
 * stubs/update-server packs it as a jar into the folder that it serves.
 */
package com.zalmelin.splash;

import java.util.Arrays;

public final class Splash {
  public static void main(String[] arg) {
    System.out.println("Splash started with " + Arrays.asList(arg));
    System.exit(0);
  }
}
