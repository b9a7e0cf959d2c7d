// Stand-in for the IDE's declared Mule extension.
package org.mule.tooling.model.project;

public class MuleExtension {
  private final String qualifier;

  public MuleExtension(String qualifier) {
    this.qualifier = qualifier;
  }

  public String getQualifier() {
    return qualifier;
  }
}
