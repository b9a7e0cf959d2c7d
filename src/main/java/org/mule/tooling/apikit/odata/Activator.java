/*
 * Keeps the last instance constructed, which getDefault returns; null until one is made.
 */
package org.mule.tooling.apikit.odata;

import org.eclipse.ui.plugin.AbstractUIPlugin;

public class Activator extends AbstractUIPlugin {

  private static Activator plugin;

  public Activator() {
    plugin = this;
  }

  public static Activator getDefault() {
    return plugin;
  }

}
