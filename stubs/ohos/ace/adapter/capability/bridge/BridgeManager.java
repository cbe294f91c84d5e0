/*
 * Stand-in for the ArkUI-X Android adapter's BridgeManager (the host that runs the ArkTS
 * screens, not in this repo). It keeps plugins by channel name and lets the host call a
 * plugin's public method by channel and method name, as the ArkTS side does through the bridge.
 */
package ohos.ace.adapter.capability.bridge;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class BridgeManager {
    private final Map<String, BridgePlugin> plugins = new HashMap<>();

    void register(String channelName, BridgePlugin plugin) {
        plugins.put(channelName, plugin);
    }

    public Object callMethod(String channelName, String methodName, Object... args) throws Exception {
        BridgePlugin plugin = plugins.get(channelName);
        if (plugin == null) {
            throw new IllegalStateException("no plugin on channel " + channelName);
        }
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                return method.invoke(plugin, args);
            }
        }
        throw new NoSuchMethodException(channelName + "." + methodName);
    }
}
