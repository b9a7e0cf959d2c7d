// Plays the IDE: loads the plug-in that its bundle files name and runs its command on a project folder.
package host;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.jar.Manifest;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.mule.tooling.core.analytics.AnalyticsRecordsFactory;
import org.mule.tooling.core.m2.utils.MavenUtils;
import org.mule.tooling.core.model.MuleProject;

public class Host {
  public static void main(String[] args) throws Exception {
    // Creating the default display here makes the main thread SWT's UI thread, which run later
    // pumps and on which the workbench window's shell is made.
    Display.getDefault();
    AbstractHandler handler = load();
    MuleProject project = open(new File(args[0]), Arrays.copyOfRange(args, 1, args.length));
    boolean enabled = handler.isEnabled();
    System.out.println("Generate flows is " + (enabled ? "enabled" : "disabled"));
    if (enabled) {
      run(handler);
    }
    project.getDeclaredExtensions().forEach(e -> System.out.println("Dependency: " + e.getQualifier()));
    System.out.println("Tracked: " + AnalyticsRecordsFactory.TRACKED);
  }

  /**
   * Reads the manifest that sits beside plugin.xml on the classpath and constructs its
   * Bundle-Activator before the handler. The greedy leading .* makes the regex pick the last
   * handler element that has a class attribute; with no match the whole text is left, and
   * Class.forName fails.
   */
  public static AbstractHandler load() throws Exception {
    URL pluginXml = Host.class.getResource("/plugin.xml");
    Manifest manifest = new Manifest(new URL(pluginXml, "META-INF/MANIFEST.MF").openStream());
    Class.forName(manifest.getMainAttributes().getValue("Bundle-Activator")).getConstructor().newInstance();
    String handler = new String(pluginXml.openStream().readAllBytes()).replaceFirst("(?s).*<handler [^>]*class=\"([^\"]+)\".*", "$1");
    return (AbstractHandler) Class.forName(handler).getConstructor().newInstance();
  }

  public static MuleProject open(File folder, String... coordinates) {
    MuleProject project = new MuleProject(folder);
    Arrays.stream(coordinates).forEach(c -> project.addMavenDependency(MavenUtils.getPluginDependency(c)));
    PlatformUI.selection = new StructuredSelection(project);
    return project;
  }

  /**
   * UI jobs hand their work to this display's queue and finish only when it runs, so this must be
   * called on the display thread; it dispatches events until the job manager is idle and sleeps 5
   * ms whenever the queue is empty.
   */
  public static void run(AbstractHandler handler) throws Exception {
    handler.execute(new ExecutionEvent());
    while (!Job.getJobManager().isIdle()) {
      if (!Display.getDefault().readAndDispatch()) {
        Thread.sleep(5);
      }
    }
  }
}
