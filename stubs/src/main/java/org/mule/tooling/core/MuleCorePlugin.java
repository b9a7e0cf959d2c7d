// Stand-in for the IDE's core plug-in: errors are printed to standard error.
package org.mule.tooling.core;

public class MuleCorePlugin {
  public static void logError(String message, Throwable error) {
    System.err.println(message);
    error.printStackTrace();
  }
}
