/*
 * Tests the generate-flows command end to end: each test makes a fresh project folder, optionally
 * writes a RAML file into its api folder, loads the handler through Host as the IDE would, runs it
 * with Host.run, and checks the files written, the dependencies declared and the events left in
 * TRACKED. TRACKED is one static list for all tests, so open clears it before every load, and the
 * save dialog's static cancel flag is put back before the next run.
 */
package org.mule.tooling.apikit.odata.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mule.tooling.core.analytics.AnalyticsRecordsFactory.TRACKED;

import host.Host;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mule.tooling.core.model.MuleProject;
import org.mule.tooling.messageflow.editor.MultiPageMessageFlowEditor;
import org.mule.tooling.ui.utils.SaveModifiedResourcesDialog;

public class GenerateFlowsHandlerTest {
  private static final String START = "STUDIO_GENERATE_ODATA_API_FROM_RAML_TYPES", SUCCESS = "STUDIO_ODATA_API_FROM_RAML_TYPES_GENERATED_OK";
  /**
   * LINE has no types header of its own, so it parses only when appended after CUSTOMER; it
   * declares two key properties, order and then number.
   */
  private static final String CUSTOMER = "types:\n  Customer:\n    properties:\n      id: {(odata.key): true}\n      name: string\n";
  private static final String LINE = "  Line:\n    properties:\n      order: {(odata.key): true}\n      number: {(odata.key): true}\n";
  private static final String ODATA = "org.mule.modules:mule-odata-extension:", APIKIT = "org.mule.modules:mule-apikit-module:";

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();
  private File folder;
  private AbstractHandler handler;

  /**
   * A null apiFile leaves the api folder empty; with only two arguments the coordinates are an
   * empty array, so no dependency is declared.
   */
  private MuleProject open(String apiFile, String raml, String... coordinates) throws Exception {
    folder = temp.newFolder();
    if (apiFile != null) {
      write(apiFile, raml);
    }
    TRACKED.clear();
    handler = Host.load();
    return Host.open(folder, coordinates);
  }

  private void write(String apiFile, String text) throws Exception {
    File file = new File(folder, "src/main/resources/api/" + apiFile);
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), text);
  }

  private String read(String path) throws Exception {
    return Files.readString(new File(folder, path).toPath());
  }

  @Test
  public void enabledOnlyWithOdataRamlInTheApiFolder() throws Exception {
    open("OData.raml", CUSTOMER);
    assertTrue(handler.isEnabled());
    // Enablement follows the workbench selection, so clearing it turns the command off even with a
    // matching file present.
    PlatformUI.selection = null;
    assertFalse(handler.isEnabled());
    open(null, null);
    assertFalse(handler.isEnabled());
    // A file in a subfolder of api does not count, while OData.raml above enables just as
    // odata.raml does.
    open("libraries/odata.raml", CUSTOMER);
    assertFalse(handler.isEnabled());
  }

  @Test
  public void generatesFlowsForEveryResourceMethod() throws Exception {
    open("odata.raml", CUSTOMER + LINE);
    Host.run(handler);
    assertTrue(read("src/main/resources/api/libraries/odataLibrary.raml").contains("key: boolean"));
    // Each key adds one nesting level, so Line's item methods sit under /{order}/{number}, not
    // under /{order}.
    assertTrue(read("src/main/resources/api/api.raml").contains("/Line:\n  get: {}\n  post: {}\n  /{order}:\n    /{number}:\n      get: {}"));
    String flows = read("src/main/mule/api.xml");
    // One main flow plus, for each of the two types, 2 collection methods and 4 item methods: 1 +
    // 2 * 6 = 13 flows, counted as the pieces split on "<flow " minus one.
    assertEquals(1 + 2 * (2 + 4), flows.split("<flow ").length - 1);
    for (String flow : List.of("post:\\Customer:", "get:\\Customer\\{id}:", "get:\\Line:", "delete:\\Line\\{order}\\{number}:")) {
      assertTrue(flow, flows.contains(flow + "api-config"));
    }
    assertEquals(List.of(START, SUCCESS), TRACKED);
    // A second run in the same project records an extra regenerating event between START and
    // SUCCESS.
    Host.run(handler);
    assertEquals(List.of(START, SUCCESS, START, "STUDIO_RE_GENERATING_ODATA_API_FROM_RAML_TYPES", SUCCESS), TRACKED);
  }

  private List<String> dependencies(String... declared) throws Exception {
    MuleProject project = open("odata.raml", CUSTOMER, declared);
    Host.run(handler);
    return project.getDeclaredExtensions().stream().map(e -> e.getQualifier()).toList();
  }

  @Test
  public void addsMissingOrOlderDependencies() throws Exception {
    // With nothing declared both are added, OData first; an older APIkit 1.2.9 is replaced by
    // 1.3.0 placed after OData, a newer 1.4.0 stays first, and an OData 0.9.0 is kept as declared.
    assertEquals(List.of(ODATA + "1.0.0", APIKIT + "1.3.0"), dependencies());
    assertEquals(List.of(ODATA + "1.0.0", APIKIT + "1.3.0"), dependencies(APIKIT + "1.2.9"));
    assertEquals(List.of(APIKIT + "1.4.0", ODATA + "1.0.0"), dependencies(APIKIT + "1.4.0"));
    assertEquals(List.of(ODATA + "0.9.0", APIKIT + "1.3.0"), dependencies(ODATA + "0.9.0"));
  }

  @Test
  public void savesDirtyEditorsAndReloadsGeneratedFlows() throws Exception {
    MuleProject project = open("odata.raml", CUSTOMER);
    MultiPageMessageFlowEditor raml = new MultiPageMessageFlowEditor(project.getFolder("src/main/resources/api").getFile("odata.raml"));
    // The edit only changes the editor's text, so the file on disk still holds CUSTOMER alone and
    // the editor is dirty.
    raml.setText(CUSTOMER + LINE);
    // A cancelled save stops the run after START, with no SUCCESS and nothing generated.
    SaveModifiedResourcesDialog.cancel = true;
    Host.run(handler);
    SaveModifiedResourcesDialog.cancel = false;
    assertEquals(List.of(START), TRACKED);
    // This time the dialog saves the dirty editor before generating, so the flows include Line.
    Host.run(handler);
    assertFalse(raml.isDirty());
    assertTrue(read("src/main/mule/api.xml").contains("\\Line"));
    MultiPageMessageFlowEditor flows = new MultiPageMessageFlowEditor(project.getFolder("src/main/mule").getFile("api.xml"));
    // The RAML is changed on disk, not through an editor, so the check below shows that the open
    // flows editor rereads the regenerated file.
    write("odata.raml", CUSTOMER + LINE + LINE.replace("Line", "Item"));
    Host.run(handler);
    assertTrue(flows.getText().contains("delete:\\Item\\{order}\\{number}:"));
  }

  @Test
  public void reportsAFailedGeneration() throws Exception {
    open("odata.raml", CUSTOMER + "  Note:\n    properties:\n      text: string\n");
    String[] dialog = {""};
    // Captures the title and second child label of each shell shown, then closes it later through
    // asyncExec so that Host.run's loop keeps going; the array lets the lambda set the result.
    Display.getDefault().addFilter(SWT.Show, e -> {
      if (e.widget instanceof Shell shell) {
        dialog[0] = shell.getText() + ": " + ((Label) shell.getChildren()[1]).getText();
        shell.getDisplay().asyncExec(shell::close);
      }
    });
    Host.run(handler);
    assertEquals("Error scaffolding odata.raml: Entity type Note has no key property", dialog[0]);
    assertEquals(List.of(START, "STUDIO_ERROR_GENERATING_ODATA_API_FROM_RAML_TYPES"), TRACKED);
    // A failed generation leaves no flows file behind.
    assertFalse(new File(folder, "src/main/mule/api.xml").exists());
  }
}
