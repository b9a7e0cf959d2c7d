// Stand-in for the IDE's Maven utilities.
package org.mule.tooling.core.m2.utils;

import org.mule.tooling.core.m2.dependency.MavenDependency;

public class MavenUtils {
  public static MavenDependency getPluginDependency(String coordinates) {
    return new MavenDependency(coordinates);
  }
}
