// Stand-in for the OData scaffolder: turns odata.raml's entity types into an API file, with SnakeYAML.
package org.mule.module.apikit.model;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class ODataScaffolderService {
  public File generateApi(File odataRaml) {
    Object raml;
    try (Reader in = Files.newBufferedReader(odataRaml.toPath())) {
      raml = new Yaml().load(in);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    if (!(raml instanceof Map<?, ?> r && r.get("types") instanceof Map<?, ?> types && !types.isEmpty())) {
      throw new IllegalArgumentException(odataRaml.getName() + " declares no types");
    }
    Map<String, Object> annotationTypes = new TreeMap<>(), api = new LinkedHashMap<>(Map.of("title", "OData API"));
    for (Map.Entry<?, ?> type : types.entrySet()) {
      Map<?, ?> declaration = type.getValue() instanceof Map<?, ?> d ? d : Map.of();
      Map<String, Object> resource = new LinkedHashMap<>(), level = resource;
      methods(resource, "get", "post");
      annotations(declaration, annotationTypes);
      Map<?, ?> properties = declaration.get("properties") instanceof Map<?, ?> p ? p : Map.of();
      for (Map.Entry<?, ?> property : properties.entrySet()) {
        Map<?, ?> facets = property.getValue() instanceof Map<?, ?> f ? f : Map.of();
        annotations(facets, annotationTypes);
        if (Boolean.TRUE.equals(facets.get("(odata.key)"))) {
          level.put("/{" + property.getKey() + "}", level = new LinkedHashMap<>());
        }
      }
      if (level == resource) {
        throw new IllegalArgumentException("Entity type " + type.getKey() + " has no key property");
      }
      methods(level, "get", "put", "patch", "delete");
      api.put("/" + type.getKey(), resource);
    }
    File folder = odataRaml.getParentFile(), apiFile = new File(folder, "api.raml");
    write(new File(folder, "libraries/odataLibrary.raml"), "#%RAML 1.0 Library\n", Map.of("annotationTypes", annotationTypes));
    write(apiFile, "#%RAML 1.0\n", api);
    return apiFile;
  }

  private static void methods(Map<String, Object> level, String... methods) {
    for (String method : methods) {
      level.put(method, new LinkedHashMap<>());
    }
  }

  private static void annotations(Map<?, ?> facets, Map<String, Object> annotationTypes) {
    facets.forEach((facet, value) -> {
      String name = facet.toString();
      if (name.startsWith("(")) {
        annotationTypes.put(name.substring(name.lastIndexOf('.') + 1, name.length() - 1), value instanceof Boolean ? "boolean" : value instanceof Number ? "number" : "string");
      }
    });
  }

  private static void write(File file, String header, Map<String, Object> content) {
    DumperOptions options = new DumperOptions();
    options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
    file.getParentFile().mkdirs();
    try {
      Files.writeString(file.toPath(), header + new Yaml(options).dump(content));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
