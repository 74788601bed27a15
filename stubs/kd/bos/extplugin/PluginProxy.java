// Stand-in for the platform's extension plugin proxy: implementations are found with java.util.ServiceLoader.
package kd.bos.extplugin;

import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

public class PluginProxy<T> {
    private final Class<T> type;

    private PluginProxy(Class<T> type) {
        this.type = type;
    }

    /** The name is the extension point's name; the interface alone selects the implementations. */
    public static <T> PluginProxy<T> create(Class<T> type, String name) {
        return new PluginProxy<>(type);
    }

    /** Calls every registered implementation in ServiceLoader order; an empty list when none is registered. */
    public <R> List<R> callReplace(Function<T, R> call) {
        return ServiceLoader.load(type).stream().map(ServiceLoader.Provider::get).map(call).toList();
    }
}
