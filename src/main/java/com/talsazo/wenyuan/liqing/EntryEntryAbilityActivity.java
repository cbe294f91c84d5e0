/*
 * Hosts the stage UI and, while resumed, runs a tick on the main looper every 3 seconds. Each tick
 * re-syncs reminders, applies the theme stored in android_theme.json to the status bar, writes the
 * keyboard height to android_ime.json, and prompts for missing notification and exact-alarm
 * permissions. Layout and inset listeners also publish the keyboard height between ticks. onResume
 * starts the loop, and onPause removes it and runs one last sync. File reads and writes catch
 * their own errors and only log them.
 */
package com.talsazo.wenyuan.liqing;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowInsets;

import java.io.File;
import java.io.FileOutputStream;

import ohos.stage.ability.adapter.StageActivity;

public class EntryEntryAbilityActivity extends StageActivity {
    private static final String LOG_TAG = "WenyuanReminder";
    private static final int REQ_NOTIFY = 3001;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Once set, these flags are never reset, so each permission prompt is considered at most once
     * per activity instance.
     */
    private boolean askedNotify = false;
    private boolean askedExact = false;
    private FileBridgePlugin fileBridgePlugin = null;
    /**
     * The values -1 and 0 mean no keyboard height has been written yet, so the first real
     * measurement is never treated as a duplicate.
     */
    private int lastImeDp = -1;
    private long lastImeWriteAt = 0L;
    /**
     * themeApplied makes the first call apply colours even for a light theme, because lastDark
     * already starts as false.
     */
    private boolean themeApplied = false;
    private boolean lastDark = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The instance name and the FileBridge plugin are set up before super.onCreate, so they
        // exist when the base class initialises.
        setInstanceName("com.talsazo.wenyuan.liqing:entry:EntryAbility:");
        try {
            fileBridgePlugin = new FileBridgePlugin(this, "FileBridge", getBridgeManager());
        } catch (Exception error) {
            android.util.Log.w(LOG_TAG, "file bridge init failed: " + error);
        }
        super.onCreate(savedInstanceState);
        installImeWatcher();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Start the periodic foreground tick.
        handler.post(tick);
    }

    @Override
    protected void onPause() {
        // Removing the callback stops the self-reposting tick before the final sync. Without this,
        // the loop would keep running while paused.
        handler.removeCallbacks(tick);
        // On pause, re-read config and adjust pending alarms.
        ReminderScheduler.sync(getApplicationContext());
        super.onPause();
    }

    private void installImeWatcher() {
        try {
            final View decor = getWindow().getDecorView();
            decor.getViewTreeObserver().addOnGlobalLayoutListener(
                new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        publishImeHeight(decor);
                    }
                });
            // Also republish on inset changes.
            decor.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    publishImeHeight(decor);
                    // Passing the insets on to the view keeps its default inset handling, which a
                    // custom listener would otherwise replace.
                    return v.onApplyWindowInsets(insets);
                }
            });
        } catch (Exception error) {
            android.util.Log.w(LOG_TAG, "install IME watcher failed: " + error);
        }
    }

    private void publishImeHeight(View decor) {
        try {
            android.graphics.Rect visible = new android.graphics.Rect();
            decor.getWindowVisibleDisplayFrame(visible);
            int screenHeight = decor.getRootView().getHeight();
            // The keyboard height is taken as the gap between the root view's bottom and the
            // bottom of the visible frame.
            int imePx = screenHeight - visible.bottom;

            // Take the larger of the visible-frame and inset estimates, and only trust it
            // when it is at least 1/6 of the screen height (filters nav bar noise).
            WindowInsets insets = decor.getRootWindowInsets();
            int insetImePx = 0;
            if (insets != null) {
                insetImePx = insets.getSystemWindowInsetBottom();
            }
            int resolvedImePx = Math.max(imePx, insetImePx);
            // Example: a screen 2400 px tall with visible.bottom 1500 gives 900 px, which passes
            // the 400 px threshold. A bare nav-bar inset of 126 px fails it and becomes 0.
            if (resolvedImePx < screenHeight / 6) {
                resolvedImePx = 0;
            }

            // Converts pixels to dp using the display density. For example, 900 px at density 2.75
            // rounds to 327.
            int dp = Math.round(resolvedImePx / getResources().getDisplayMetrics().density);
            android.util.Log.i(LOG_TAG, "ime probe frameImePx=" + imePx + " insetImePx=" + insetImePx
                + " screenH=" + screenHeight + " density=" + getResources().getDisplayMetrics().density);

            // Deduplicate, but keep open/close events responsive with a tight debounce window.
            long now = android.os.SystemClock.elapsedRealtime();
            // A changed value that arrives within 80 ms of the last write is dropped. It is picked
            // up on the next layout or inset event, or on the next tick.
            if (dp == lastImeDp || now - lastImeWriteAt < 80L) {
                return;
            }
            lastImeDp = dp;
            lastImeWriteAt = now;

            // This writes {"heightVp":327} for the example above, and {"heightVp":0} when the
            // keyboard is hidden.
            String json = "{\"heightVp\":" + dp + "}";
            writeStateFile("android_ime.json", json);
            android.util.Log.i(LOG_TAG, "ime dp=" + dp + " frameImePx=" + imePx + " insetImePx=" + insetImePx
                + " screenH=" + screenHeight);
        } catch (Exception error) {
            android.util.Log.w(LOG_TAG, "publish IME height failed: " + error);
        }
    }

    // Periodic foreground tick: re-arm reminder alarms, keep the status bar in sync with the
    // theme state, publish the IME height and ask for missing permissions.
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            try {
                // Each step runs on every tick. The permission helpers return early once their
                // flag is set or the config is disabled.
                ReminderScheduler.sync(getApplicationContext());
                applyStatusBarTheme();
                publishImeHeight(getWindow().getDecorView());
                maybeRequestNotifyPermission();
                maybeRequestExactAlarmPermission();
            } catch (Exception error) {
                android.util.Log.w(LOG_TAG, "front sync failed: " + error.getMessage());
            }
            // The repost sits outside the try, so a failing step still leaves the loop running
            // until onPause removes it.
            handler.postDelayed(this, 3000L);
        }
    };

    // Match the Android status bar icon/background color to the theme state.
    private void applyStatusBarTheme() {
        try {
            String json = readStateFile("android_theme.json");
            // A missing or unreadable file counts as light. Dark mode is detected by a plain
            // substring match on "dark":true with no whitespace.
            boolean dark = (json != null) && json.contains("\"dark\":true");
            if (themeApplied && dark == lastDark) {
                return;
            }
            themeApplied = true;
            lastDark = dark;
            // The colours are opaque ARGB values: a near-black background for dark mode and a pale
            // grey for light mode.
            getWindow().setStatusBarColor(dark ? 0xFF0F1115 : 0xFFF4F6FA);
            View decor = getWindow().getDecorView();
            int flags = decor.getSystemUiVisibility();
            if (dark) {
                // Clearing the light-status-bar flag gives light icons on the dark bar, and
                // setting it gives dark icons on the light bar.
                flags = flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags = flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(flags);
        } catch (Exception error) {
            android.util.Log.w(LOG_TAG, "apply status bar theme failed: " + error);
        }
    }

    // Transient state files live under getFilesDir()/files/.
    private File stateFile(String name) {
        // This resolves to a "files" subfolder inside getFilesDir(), not to getFilesDir() itself.
        return new File(new File(getFilesDir(), "files"), name);
    }

    private void writeStateFile(String name, String json) {
        FileOutputStream out = null;
        try {
            File file = stateFile(name);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // The stream opens without append, so each write replaces the whole file.
            out = new FileOutputStream(file);
            out.write(json.getBytes("UTF-8"));
            out.flush();
        } catch (Exception error) {
            android.util.Log.w(LOG_TAG, "write state file failed: " + name + " " + error);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    // Read a state file from the internal files dir. Returns null on failure.
    private String readStateFile(String name) {
        java.io.FileInputStream in = null;
        try {
            File file = stateFile(name);
            if (!file.exists()) {
                return null;
            }
            in = new java.io.FileInputStream(file);
            // The buffer is sized to the file length. A file that yields zero bytes returns an
            // empty string rather than null.
            byte[] buf = new byte[(int) file.length()];
            int n = in.read(buf);
            return n > 0 ? new String(buf, 0, n, "UTF-8") : "";
        } catch (Exception error) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    // At most one prompt per activity instance.
    private void maybeRequestNotifyPermission() {
        // This only applies on Android 13 and later. It waits until the reminder config exists and
        // is enabled.
        if (askedNotify || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        ReminderScheduler.ReminderConfig config = ReminderScheduler.readConfig(this);
        if (config == null || !config.enabled) {
            return;
        }
        // The flag is set before the grant check, so an already granted permission is also checked
        // only once.
        askedNotify = true;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFY);
        }
    }

    // Android 12+ exact alarms: if the app cannot schedule exact alarms, open the system
    // settings page to request it, at most once per activity instance.
    private void maybeRequestExactAlarmPermission() {
        if (askedExact || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        ReminderScheduler.ReminderConfig config = ReminderScheduler.readConfig(this);
        if (config == null || !config.enabled) {
            return;
        }
        android.app.AlarmManager alarmManager = (android.app.AlarmManager) getSystemService(ALARM_SERVICE);
        // askedExact stays false while the config is disabled or the permission is already held,
        // so later ticks keep checking.
        if (alarmManager == null || alarmManager.canScheduleExactAlarms()) {
            return;
        }
        askedExact = true;
        try {
            android.content.Intent intent = new android.content.Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
            // The package: URI points the exact-alarm settings page at this app.
            intent.setData(android.net.Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception error) {
            android.util.Log.w(LOG_TAG, "request exact alarm failed: " + error.getMessage());
        }
    }
}
