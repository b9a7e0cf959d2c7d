// Stand-in for the IDE workbench's editor: only what the plug-in calls.
package org.eclipse.ui;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IEditorPart {
  boolean isDirty();

  void doSave(IProgressMonitor monitor);
}
