// Stand-in for the IDE's workbench window.
package org.eclipse.ui;

import org.eclipse.swt.widgets.Shell;

public interface IWorkbenchWindow {
  ISelectionService getSelectionService();

  Shell getShell();
}
