// Stand-in for the IDE's flow editor: the text of one file, which a user's edit makes dirty.
package org.mule.tooling.messageflow.editor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.IEditorPart;
import org.mule.tooling.messageflow.util.MessageFlowUtils;

public class MultiPageMessageFlowEditor implements IEditorPart {
  private final IFile file;
  private final Path path;
  private String text;
  private boolean dirty;

  public MultiPageMessageFlowEditor(IFile file) {
    this.file = file;
    path = file.getLocation().toFile().toPath();
    updateFlowFromSource();
    MessageFlowUtils.getOpenMultipageMessageFlowEditors().add(this);
  }

  public MultiPageMessageFlowEditor getFlowEditor() {
    return this;
  }

  public IFile getInputXmlConfigFile() {
    return file;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
    dirty = true;
  }

  public boolean isDirty() {
    return dirty;
  }

  public void updateFlowFromSource() {
    try {
      text = Files.readString(path);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public void doSave(IProgressMonitor monitor) {
    try {
      Files.writeString(path, text);
      dirty = false;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
