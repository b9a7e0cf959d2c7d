// Stand-in for the IDE workbench's UIJob: runInUIThread runs on the display's thread.
package org.eclipse.ui.progress;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

public abstract class UIJob extends Job {
  public UIJob(String name) {
    super(name);
  }

  public abstract IStatus runInUIThread(IProgressMonitor monitor);

  @Override
  protected IStatus run(IProgressMonitor monitor) {
    Display.getDefault().asyncExec(() -> done(runInUIThread(monitor)));
    return ASYNC_FINISH;
  }
}
