// Stand-in for the IDE's UI utilities, over the stand-in workbench window and its open flow editors.
package org.mule.tooling.ui.utils;

import java.util.List;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.mule.tooling.core.model.IMuleProject;
import org.mule.tooling.messageflow.util.MessageFlowUtils;

public class UiUtils {
  public static IMuleProject getSelectedMuleProjectInPackageExplorer() {
    ISelection selection = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getSelectionService().getSelection();
    return selection instanceof IStructuredSelection s && s.getFirstElement() instanceof IMuleProject p ? p : null;
  }

  public static List<IEditorPart> getDirtyEditors(IProject project) {
    return MessageFlowUtils.getOpenMultipageMessageFlowEditors().stream()
        .filter(e -> e.isDirty() && project.equals(e.getFlowEditor().getInputXmlConfigFile().getProject())).map(IEditorPart.class::cast).toList();
  }
}
