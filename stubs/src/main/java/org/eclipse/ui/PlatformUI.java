// Stand-in for the IDE's workbench: one window, whose selection the host's part sets.
package org.eclipse.ui;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class PlatformUI {
  public static ISelection selection;
  private static final IWorkbenchWindow WINDOW = new IWorkbenchWindow() {
    private final Shell shell = new Shell(Display.getDefault());

    public ISelectionService getSelectionService() {
      return () -> selection;
    }

    public Shell getShell() {
      return shell;
    }
  };

  public static IWorkbench getWorkbench() {
    return () -> WINDOW;
  }
}
