/*
 * Stand-in for the ArkUI-X Android adapter's StageActivity (the host that runs the ArkTS
 * screens, not in this repo). It keeps one BridgeManager for the activity's life, usable
 * before super.onCreate, and shows a plain view where the ArkTS screen would draw.
 */
package ohos.stage.ability.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import ohos.ace.adapter.capability.bridge.BridgeManager;

public class StageActivity extends Activity {
    private final BridgeManager bridgeManager = new BridgeManager();

    /** The host finds the ArkTS ability by this name; this stand-in runs none. */
    public void setInstanceName(String instanceName) {
    }

    public BridgeManager getBridgeManager() {
        return bridgeManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
    }
}
