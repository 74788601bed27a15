// Stand-in for the SDK extension point that replaces the report-to-detail plugin tables (called through PluginProxy).
package kd.sdk.tmc.tda.extpoint.common;

import java.util.Map;

public interface IDetailPluginMapExtInterface {
    Map<String, Map<String, Object>> extendPluginMap(Map<String, Map<String, Object>> pluginMap);

    Map<String, String> extendSamePluginMap(Map<String, String> samePluginMap);
}
