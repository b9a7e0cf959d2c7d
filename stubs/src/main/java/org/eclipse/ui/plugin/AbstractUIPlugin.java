// Stand-in for the IDE workbench's UI plug-in base class: its log prints to standard error.
package org.eclipse.ui.plugin;

import org.eclipse.core.runtime.IStatus;

public abstract class AbstractUIPlugin {
  public interface Log {
    void log(IStatus status);
  }

  public Log getLog() {
    return System.err::println;
  }
}
