// Stand-in for the APIkit scaffolder's request: the API files and the project to write into.
package org.mule.tooling.apikit.common.scaffolder;

import java.io.File;
import java.util.Collection;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;

public class ScaffoldingRequest {
  Collection<File> files;
  IProject project;

  public static class ScaffoldingRequestBuilder extends ScaffoldingRequest {
    public static ScaffoldingRequestBuilder fromFiles(Collection<File> files) {
      ScaffoldingRequestBuilder builder = new ScaffoldingRequestBuilder();
      builder.files = files;
      return builder;
    }

    public ScaffoldingRequestBuilder withProject(IProject project) {
      this.project = project;
      return this;
    }

    public ScaffoldingRequestBuilder withMonitor(IProgressMonitor monitor) {
      return this;
    }

    public ScaffoldingRequest build() {
      return this;
    }
  }
}
