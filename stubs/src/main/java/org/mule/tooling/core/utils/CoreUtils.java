// Stand-in for the IDE's core utilities: the stand-in workspace is the disk itself, with nothing to refresh.
package org.mule.tooling.core.utils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.mule.tooling.core.model.IMuleProject;

public class CoreUtils {
  public static void refreshProject(IMuleProject project, IProgressMonitor monitor) {
  }
}
