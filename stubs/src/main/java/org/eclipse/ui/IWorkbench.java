// Stand-in for the IDE's workbench.
package org.eclipse.ui;

public interface IWorkbench {
  IWorkbenchWindow getActiveWorkbenchWindow();
}
