// Stand-in for the IDE's Mule project.
package org.mule.tooling.core.model;

import java.util.List;
import org.eclipse.core.resources.IFolder;
import org.eclipse.jdt.core.IJavaProject;
import org.mule.tooling.model.project.IMuleProjectModel;
import org.mule.tooling.model.project.MuleExtension;

public interface IMuleProject {
  IFolder getFolder(String path);

  IMuleProjectModel getMuleProjectModel();

  List<MuleExtension> getDeclaredExtensions();

  IJavaProject getJavaProject();
}
