// Stand-in for the IDE's Mule project over a folder on disk; its resources are proxies over files.
package org.mule.tooling.core.model;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IJavaProject;
import org.mule.tooling.core.m2.dependency.MavenDependency;
import org.mule.tooling.model.project.IMuleProjectModel;
import org.mule.tooling.model.project.MuleExtension;

public class MuleProject implements IMuleProject, IMuleProjectModel {
  private final File root;
  private final List<MavenDependency> dependencies = new ArrayList<>();

  public MuleProject(File root) {
    this.root = root;
  }

  private record Resource(File file, File root) implements InvocationHandler {
    public Object invoke(Object proxy, Method method, Object[] args) {
      return switch (method.getName()) {
        case "exists" -> file.exists();
        case "getName" -> file.getName();
        case "getLocation" -> IPath.fromOSString(file.getAbsolutePath());
        case "members" -> Arrays.stream(file.listFiles()).map(f -> proxy(f, root, IFile.class, IFolder.class)).toArray(IResource[]::new);
        case "getFolder", "getFile" -> proxy(new File(file, (String) args[0]), root, IFile.class, IFolder.class);
        case "getProject" -> proxy(root, root, IProject.class);
        // Only a proxy over the same file and root counts as equal or contained, so a folder
        // contains nothing beneath it, unlike Eclipse resources, whose contains and isConflicting
        // also hold for resources under a folder's path.
        case "equals", "isConflicting", "contains" -> Proxy.isProxyClass(args[0].getClass()) && equals(Proxy.getInvocationHandler(args[0]));
        case "hashCode" -> hashCode();
        default -> null;
      };
    }
  }

  private static Object proxy(File file, File root, Class<?>... types) {
    return Proxy.newProxyInstance(MuleProject.class.getClassLoader(), types, new Resource(file, root));
  }

  public IFolder getFolder(String path) {
    return (IFolder) proxy(new File(root, path), root, IFile.class, IFolder.class);
  }

  public IMuleProjectModel getMuleProjectModel() {
    return this;
  }

  public List<MuleExtension> getDeclaredExtensions() {
    return dependencies.stream().map(d -> new MuleExtension(d.coordinates())).toList();
  }

  public IJavaProject getJavaProject() {
    return (IJavaProject) proxy(root, root, IJavaProject.class);
  }

  public void addMavenDependency(MavenDependency dependency) {
    dependencies.add(dependency);
  }

  public void removeMuleExtension(MuleExtension extension) {
    dependencies.removeIf(d -> d.coordinates().equals(extension.getQualifier()));
  }
}
