// Stand-in for the IDE's flow editor utilities: the open flow editors.
package org.mule.tooling.messageflow.util;

import java.util.ArrayList;
import java.util.Collection;
import org.mule.tooling.messageflow.editor.MultiPageMessageFlowEditor;

public class MessageFlowUtils {
  private static final Collection<MultiPageMessageFlowEditor> OPEN = new ArrayList<>();

  public static Collection<MultiPageMessageFlowEditor> getOpenMultipageMessageFlowEditors() {
    return OPEN;
  }
}
