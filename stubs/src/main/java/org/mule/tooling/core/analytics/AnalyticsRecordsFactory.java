// Stand-in for the IDE's analytics service: tracked events are kept in a list.
package org.mule.tooling.core.analytics;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsRecordsFactory {
  public static final List<String> TRACKED = new ArrayList<>();

  public interface Record {
    void track();
  }

  public static Record single(String name) {
    return () -> TRACKED.add(name);
  }
}
