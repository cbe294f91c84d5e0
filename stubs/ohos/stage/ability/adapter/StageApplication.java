/*
 * Stand-in for the ArkUI-X Android adapter's StageApplication (the host that runs the ArkTS
 * screens, not in this repo). The runtime's own start-up is the host's; here it is a plain
 * android.app.Application.
 */
package ohos.stage.ability.adapter;

import android.app.Application;

public class StageApplication extends Application {
}
