/*
 * Adds an Eclipse command that turns a project's odata.raml into Mule flows. isEnabled shows the
 * command only when the selected project's src/main/resources/api folder holds odata.raml. execute
 * first makes sure the project model declares the OData extension and a recent enough APIkit,
 * adding either one if it is missing. It then schedules a UI job. The job saves dirty editors,
 * runs the OData scaffolder to produce an API file, passes that file to the APIkit scaffolder, and
 * reloads any open flow editors whose files were regenerated.
 */
package org.mule.tooling.apikit.odata.handler;

import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;
import org.mule.module.apikit.model.ODataScaffolderService;
import org.mule.tooling.apikit.common.scaffolder.DefaultApikitScaffolder;
import org.mule.tooling.apikit.common.scaffolder.ScaffoldingRequest;
import org.mule.tooling.apikit.odata.Activator;
import org.mule.tooling.core.MuleCorePlugin;
import org.mule.tooling.core.analytics.AnalyticsRecordsFactory;
import org.mule.tooling.core.m2.dependency.MavenDependency;
import org.mule.tooling.core.m2.utils.MavenUtils;
import org.mule.tooling.core.model.IMuleProject;
import org.mule.tooling.core.utils.CoreUtils;
import org.mule.tooling.messageflow.editor.MultiPageMessageFlowEditor;
import org.mule.tooling.messageflow.util.MessageFlowUtils;
import org.mule.tooling.model.project.IMuleProjectModel;
import org.mule.tooling.model.project.MuleExtension;
import org.mule.tooling.ui.utils.SaveModifiedResourcesDialog;
import org.mule.tooling.ui.utils.UiUtils;

public class GenerateFlowsHandler extends AbstractHandler {

  private static final String ODATA_RAML_FILE = "odata.raml";
  private static final String API_FILES_FOLDER = "src/main/resources/api";
  private static final String ODATA_LIBRARY_FOLDER = "src/main/resources/api/libraries";
  private static final String ODATA_LIBRARY_FILE = "odataLibrary.raml";
  private static final String ODATA_SCAFFOLDER_INIT = "STUDIO_GENERATE_ODATA_API_FROM_RAML_TYPES";
  private static final String ODATA_RE_SCAFFOLDER_INIT = "STUDIO_RE_GENERATING_ODATA_API_FROM_RAML_TYPES";
  private static final String ODATA_SCAFFOLDER_ERROR = "STUDIO_ERROR_GENERATING_ODATA_API_FROM_RAML_TYPES";
  private static final String ODATA_SCAFFOLDER_SUCCESS = "STUDIO_ODATA_API_FROM_RAML_TYPES_GENERATED_OK";

  /**
   * Set once, in the static initializer below, from the bundled project.properties. Every
   * coordinate string and match pattern in this class is built from them.
   */
  private static String ODATAEXTENSION_GROUP_ID;
  private static String ODATAEXTENSION_ARTIFACT_ID;
  private static String ODATAEXTENSION_VERSION;
  private static String APIKIT_GROUP_ID;
  private static String APIKIT_ARTIFACT_ID;
  private static String APIKIT_VERSION;

  static {
    // Any IOException while reading the resource fails class initialization, so the handler cannot
    // load without these properties.
    try (InputStream in = GenerateFlowsHandler.class.getResourceAsStream("/project.properties")) {
      Properties projectProperties = new Properties();
      projectProperties.load(in);

      ODATAEXTENSION_GROUP_ID = projectProperties.getProperty("odataExtensionGroupId");
      ODATAEXTENSION_ARTIFACT_ID = projectProperties.getProperty("odataExtensionArtifactId");
      ODATAEXTENSION_VERSION = projectProperties.getProperty("odataExtensionVersion");

      APIKIT_GROUP_ID = projectProperties.getProperty("apikitGroupId");
      APIKIT_ARTIFACT_ID = projectProperties.getProperty("apikitArtifactId");
      APIKIT_VERSION = projectProperties.getProperty("apikitVersion");

    } catch (IOException e) {
      throw new RuntimeException("Unable to find project.properties file");
    }
  }

  /**
   * These coordinate strings must stay below the static block. Static initializers run in source
   * order, so moving them above it would concatenate nulls.
   */
  private static final String ODATAEXTENSION_COORDINATES = ODATAEXTENSION_GROUP_ID + ":" + ODATAEXTENSION_ARTIFACT_ID + ":" + ODATAEXTENSION_VERSION;
  private static final String APIKIT_COORDINATES = APIKIT_GROUP_ID + ":" + APIKIT_ARTIFACT_ID + ":" + APIKIT_VERSION;

  /**
   * Returns true only when a Mule project is selected, its api folder exists, and that folder
   * directly contains odata.raml in any letter case. Any exception is logged and treated as
   * disabled.
   */
  public boolean isEnabled() {
    try {
      final IMuleProject project = UiUtils.getSelectedMuleProjectInPackageExplorer();
      if (project == null) {
        return false;
      }

      // check API folder existence
      IFolder apiFolder = project.getFolder(API_FILES_FOLDER);
      if (!apiFolder.exists()) {
        return false;
      }

      // check odata.raml existence
      Optional<String> odataRaml = fetchODataRamlFiles(apiFolder);
      if (!odataRaml.isPresent()) {
        return false;
      }

      return true;
    } catch (Exception e) {
      Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "org.mule.tooling.apikit.odata", e.getMessage()));
      return false;
    }
  }

  /**
   * Checks the libraries folder for odataLibrary.raml with an exact, case-sensitive name match. It
   * returns false when no project is selected, the folder is absent, or listing fails. Its only
   * use is to record the re-generation analytics event.
   */
  private boolean isOdataLibraryPresent() {
    try {
      final IMuleProject project = UiUtils.getSelectedMuleProjectInPackageExplorer();
      if (project != null) {
        IFolder libraryFolder = project.getFolder(ODATA_LIBRARY_FOLDER);
        if (libraryFolder.exists()) {
          for (final IResource resource : libraryFolder.members()) {
            if (ODATA_LIBRARY_FILE.equals(resource.getName())) {
              return true;
            }
          }
          return false;
        }
      }
      return false;
    } catch (Exception e) {
      Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "org.mule.tooling.apikit.odata", e.getMessage()));
      return false;
    }
  }

  /**
   * Scans only the direct members of the folder and returns the file-system path of the first
   * case-insensitive match. isEnabled uses only the presence of the result.
   */
  private Optional<String> fetchODataRamlFiles(IFolder apiFolder) throws CoreException {
    for (IResource resource : apiFolder.members()) {
      if (ODATA_RAML_FILE.equalsIgnoreCase(resource.getName())) {
        return Optional.fromNullable(resource.getLocation().toOSString());
      }
    }
    return Optional.absent();
  }

  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    // Only a structured selection triggers work. For any other selection the command does nothing
    // and returns null.
    final ISelection selection = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getSelectionService().getSelection();

    if (selection instanceof IStructuredSelection) {
      IMuleProject muleProject = UiUtils.getSelectedMuleProjectInPackageExplorer();

      // Dependencies are added before scheduling, so the model already declares them when the job
      // runs.
      if (!containOdataExtension(muleProject)) {
        addExtension(muleProject.getMuleProjectModel(), getOdataExtension());
      }
      if (!containAPIkitExtension(muleProject)) {
        addApikitExtension(muleProject);
      }

      generateFlows(muleProject);
    }
    return null;
  }

  /**
   * Removes the first declared extension whose qualifier starts with APIkit group:artifact,
   * whatever its version, and then adds the configured one. This replaces an older APIkit entry
   * instead of declaring two.
   */
  private void addApikitExtension(IMuleProject muleProject) {
    final IMuleProjectModel muleProjectModel = muleProject.getMuleProjectModel();

    java.util.Optional<MuleExtension> apikitExtension = muleProject.getDeclaredExtensions().stream()
        .filter(d -> d.getQualifier().startsWith(APIKIT_GROUP_ID + ":" + APIKIT_ARTIFACT_ID)).findFirst();
    apikitExtension.ifPresent(muleProjectModel::removeMuleExtension);

    addExtension(muleProjectModel, getAPIkitExtension());
  }

  private void addExtension(IMuleProjectModel muleProjectModel, MavenDependency extension) {
    muleProjectModel.addMavenDependency(extension);
  }

  /**
   * The file handle is resolved here, on the caller's thread, and the job captures it.
   */
  private void generateFlows(IMuleProject muleProject) {
    final Optional<IFile> fileFromSelection = getFileFromSelection(muleProject);

    UIJob job = new UIJob("Generating flows...") {

      @Override
      public IStatus runInUIThread(IProgressMonitor monitor) {
        GenerateFlowsHandler.this.doExecute(fileFromSelection, muleProject, monitor);
        return Status.OK_STATUS;
      }
    };
    // Using the project as the scheduling rule keeps this job from running at the same time as
    // other jobs holding a conflicting rule on the project. setUser marks it as user-initiated.
    job.setRule(muleProject.getJavaProject().getProject());
    job.setUser(true);
    job.schedule();
  }

  private MavenDependency getOdataExtension() {
    return getExtension(ODATAEXTENSION_COORDINATES);
  }

  private MavenDependency getAPIkitExtension() {
    return getExtension(APIKIT_COORDINATES);
  }

  private MavenDependency getExtension(String extension) {
    return MavenUtils.getPluginDependency(extension);
  }

  private boolean containOdataExtension(IMuleProject muleProject) {
    return checkForExtension(muleProject, this::isOdataExtension);
  }

  private boolean containAPIkitExtension(IMuleProject muleProject) {
    return checkForExtension(muleProject, this::isAPIkitExtension);
  }

  /**
   * Short-circuits on the first extension the matcher accepts. An empty extension list yields
   * false.
   */
  private boolean checkForExtension(IMuleProject muleProject, Function<MuleExtension, Boolean> matcher) {
    List<MuleExtension> declaredExtensions = muleProject.getDeclaredExtensions();
    for (MuleExtension ext : declaredExtensions) {
      if (matcher.apply(ext)) {
        return true;
      }
    }
    return false;
  }

  private boolean isOdataExtension(MuleExtension ext) {
    // Accepts any version. For example, a qualifier of the form odataGroup:odataArtifact:anything
    // matches, while a different artifact id does not.
    final Pattern ODATA_COORDINATES_PATTERN = Pattern.compile("^" + ODATAEXTENSION_GROUP_ID + ":" + ODATAEXTENSION_ARTIFACT_ID + ":.*");

    final String qualifier = ext.getQualifier();

    if (qualifier == null) {
      return false;
    }

    return ODATA_COORDINATES_PATTERN.matcher(qualifier).matches();
  }

  private boolean isAPIkitExtension(MuleExtension ext) {
    // The version must be exactly three single digits. Any suffix must be repeated segments of a
    // colon followed by one word character. For example, g:a:x.y.z matches and g:a:x.y.z:c
    // matches.
    final Pattern APIKIT_COORDINATES_PATTERN = Pattern.compile("^" + APIKIT_GROUP_ID + ":" + APIKIT_ARTIFACT_ID + ":" + "(\\d\\.\\d\\.\\d)(:\\w)*");

    final String qualifier = ext.getQualifier();

    if (qualifier == null) {
      return false;
    }

    Matcher matcher = APIKIT_COORDINATES_PATTERN.matcher(qualifier);

    if (!matcher.matches()) {
      return false;
    }

    String version = matcher.group(1);
    // The strings are compared character by character. With the single-digit format the regex
    // enforces, a declared version equal to or above the configured APIKIT_VERSION counts as
    // present. A lower one returns false, and execute then replaces it.
    if (APIKIT_VERSION.compareTo(version) <= 0) {
      return true;
    }

    return false;
  }

  /**
   * Runs on the UI thread inside the job. finally calls monitor.done on every exit path, including
   * the early return when saving is declined.
   */
  private void doExecute(Optional<IFile> fileFromSelection, IMuleProject muleProject, IProgressMonitor monitor) {
    AnalyticsRecordsFactory.single(ODATA_SCAFFOLDER_INIT).track();

    // An existing odataLibrary.raml is taken as a sign of an earlier run, so a second analytics
    // event is recorded alongside the start event.
    if (isOdataLibraryPresent()) {
      AnalyticsRecordsFactory.single(ODATA_RE_SCAFFOLDER_INIT).track();
    }

    try {
      IProject project = muleProject.getJavaProject().getProject();

      // If the user cancels the save dialog, nothing is scaffolded and no success or error event
      // is tracked.
      if (!saveModifiedResources(project)) {
        return;
      }
      // Refreshing before scaffolding syncs the workspace with files changed on disk.
      project.refreshLocal(IResource.DEPTH_INFINITE, null);

      List<IFile> scaffolded = Collections.emptyList();
      if (fileFromSelection.isPresent()) {
        final IFile iFile = fileFromSelection.get();
        File odataRamlFile = new File(iFile.getLocation().toOSString());
        // The OData scaffolder turns odata.raml into an API file. That single file is the only
        // input given to the APIkit scaffolder, which returns the files it wrote.
        final File api = executeOdataScaffolder(odataRamlFile);
        scaffolded = executeApikitScaffolder(api, project, monitor);
        CoreUtils.refreshProject(muleProject, new NullProgressMonitor());
      } else {
        MessageDialog.openError(getShell(), "There is no " + ODATA_RAML_FILE + " defined", "you have to defined an " + ODATA_RAML_FILE + " in src/main/api");
      }
      refreshEditors(scaffolded);
      AnalyticsRecordsFactory.single(ODATA_SCAFFOLDER_SUCCESS).track();
    } catch (Exception e) {
      MessageDialog.openError(getShell(), "Error scaffolding " + ODATA_RAML_FILE, e.getLocalizedMessage());
      MuleCorePlugin.logError(e.getLocalizedMessage(), new RuntimeException("Error scaffolding " + ODATA_RAML_FILE, e));
      AnalyticsRecordsFactory.single(ODATA_SCAFFOLDER_ERROR).track();
    } finally {
      monitor.done();
    }
  }

  private static File executeOdataScaffolder(File odataRaml) {
    ODataScaffolderService oDataScaffolderService = new ODataScaffolderService();
    return oDataScaffolderService.generateApi(odataRaml);
  }

  /**
   * Wraps the single API file in a request tied to this project and the job's monitor.
   */
  private static List<IFile> executeApikitScaffolder(File api, IProject project, IProgressMonitor monitor) throws IOException, CoreException {
    DefaultApikitScaffolder defaultApikitScaffolder = new DefaultApikitScaffolder();
    ScaffoldingRequest scaffoldingRequest = ScaffoldingRequest.ScaffoldingRequestBuilder.fromFiles(Collections.singleton(api)).withProject(project).withMonitor(monitor).build();
    return defaultApikitScaffolder.execute(scaffoldingRequest);
  }

  /**
   * A HashSet makes each editor lookup constant time. Each open flow editor whose input config was
   * among the scaffolded files reloads from source and is then saved, so it shows the regenerated
   * XML and is not left dirty. An empty list changes no editor.
   */
  private void refreshEditors(List<IFile> scaffolded) {
    HashSet<IFile> configsSet = new HashSet<>(scaffolded);
    Collection<MultiPageMessageFlowEditor> openMultipageMessageFlowEditors = MessageFlowUtils.getOpenMultipageMessageFlowEditors();
    for (MultiPageMessageFlowEditor multiPageMessageFlowEditor : openMultipageMessageFlowEditors) {
      IFile editorInput = multiPageMessageFlowEditor.getFlowEditor().getInputXmlConfigFile();
      if (configsSet.contains(editorInput)) {
        multiPageMessageFlowEditor.updateFlowFromSource();
        multiPageMessageFlowEditor.doSave(new NullProgressMonitor());
      }
    }
  }

  /**
   * Ignores the workbench selection and always builds a handle to api/odata.raml with that exact
   * name.
   */
  private Optional<IFile> getFileFromSelection(IMuleProject muleProject) {
    IFolder apiFolder = muleProject.getFolder(API_FILES_FOLDER);
    IFile odataRamlFile = apiFolder.getFile(ODATA_RAML_FILE);
    return Optional.fromNullable(odataRamlFile);
  }

  /**
   * Returns true at once when no editor of the project is dirty. Otherwise the result comes from
   * the save dialog, and a false result stops scaffolding.
   */
  private boolean saveModifiedResources(IProject project) {
    List<IEditorPart> dirtyEditors = UiUtils.getDirtyEditors(project);

    if (dirtyEditors.isEmpty()) {
      return true;
    }

    Shell shell = getShell();
    SaveModifiedResourcesDialog dialog = new SaveModifiedResourcesDialog(shell);
    return dialog.open(shell, dirtyEditors);
  }

  /**
   * Uses the active workbench window's shell as the parent for every dialog this handler opens.
   */
  private Shell getShell() {
    return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
  }

}
