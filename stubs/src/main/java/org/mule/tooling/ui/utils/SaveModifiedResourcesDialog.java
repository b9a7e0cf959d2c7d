// Stand-in for the IDE's save dialog: saves the editors, as a user who confirms it, unless cancel is set.
package org.mule.tooling.ui.utils;

import java.util.List;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;

public class SaveModifiedResourcesDialog {
  public static boolean cancel;

  public SaveModifiedResourcesDialog(Shell shell) {
  }

  public boolean open(Shell shell, List<IEditorPart> editors) {
    if (!cancel) {
      editors.forEach(e -> e.doSave(new NullProgressMonitor()));
    }
    return !cancel;
  }
}
