// Stand-in for the APIkit scaffolder: writes a flows config from each API file's resources and methods, with SnakeYAML.
package org.mule.tooling.apikit.common.scaffolder;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.resources.IFile;
import org.yaml.snakeyaml.Yaml;

public class DefaultApikitScaffolder {
  private static final Set<String> METHODS = Set.of("get", "post", "put", "patch", "delete");

  public List<IFile> execute(ScaffoldingRequest request) throws IOException {
    List<IFile> configs = new ArrayList<>();
    for (File api : request.files) {
      String name = api.getName().replaceFirst("\\.raml$", ""), config = name + "-config";
      StringBuilder xml = new StringBuilder("<mule xmlns=\"http://www.mulesoft.org/schema/mule/core\""
          + " xmlns:apikit=\"http://www.mulesoft.org/schema/mule/mule-apikit\">\n  <apikit:config name=\"" + config + "\" api=\"" + api.getName()
          + "\"/>\n  <flow name=\"" + name + "-main\">\n    <apikit:router config-ref=\"" + config + "\"/>\n  </flow>\n");
      try (Reader in = Files.newBufferedReader(api.toPath())) {
        flows(new Yaml().load(in), "", config, xml);
      }
      IFile file = request.project.getFolder("src/main/mule").getFile(name + ".xml");
      Path path = file.getLocation().toFile().toPath();
      Files.createDirectories(path.getParent());
      Files.writeString(path, xml.append("</mule>\n"));
      configs.add(file);
    }
    return configs;
  }

  private static void flows(Map<?, ?> resource, String path, String config, StringBuilder xml) {
    resource.forEach((key, value) -> {
      if (key.toString().startsWith("/")) {
        flows((Map<?, ?>) value, path + key, config, xml);
      } else if (METHODS.contains(key)) {
        xml.append("  <flow name=\"" + key + ":" + path.replace('/', '\\') + ":" + config + "\"/>\n");
      }
    });
  }
}
