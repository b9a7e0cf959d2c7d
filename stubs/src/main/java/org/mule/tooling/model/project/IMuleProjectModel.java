// Stand-in for the IDE's Mule project model.
package org.mule.tooling.model.project;

import org.mule.tooling.core.m2.dependency.MavenDependency;

public interface IMuleProjectModel {
  void addMavenDependency(MavenDependency dependency);

  void removeMuleExtension(MuleExtension extension);
}
