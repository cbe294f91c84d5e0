/*
 * Stand-in for the ArkUI-X Android adapter's BridgePlugin (the host that runs the ArkTS
 * screens, not in this repo): a plugin registers itself with the manager under its channel
 * name, where the ArkTS side reaches its public methods.
 */
package ohos.ace.adapter.capability.bridge;

import android.content.Context;

public class BridgePlugin {
    public BridgePlugin(Context context, String channelName, BridgeManager bridgeManager) {
        bridgeManager.register(channelName, this);
    }
}
