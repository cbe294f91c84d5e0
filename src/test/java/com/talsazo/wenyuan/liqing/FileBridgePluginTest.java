/*
 * Calls the FileBridge plugin's copyUriToFile and copyFileToUri through the bridge of a real
 * EntryEntryAbilityActivity, the way ArkTS calls them, with a file in the app's files directory at
 * one end. ShadowContentResolver serves registered streams for the content URIs at the other end.
 * Each copy returns a Boolean: true with the bytes moved intact, false for a null argument, an
 * empty or missing source, or a URI with nothing registered.
 */
package com.talsazo.wenyuan.liqing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ohos.ace.adapter.capability.bridge.BridgeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class FileBridgePluginTest {
    /**
     * A small CSV, so a byte-for-byte comparison shows nothing was dropped or re-encoded in either
     * direction.
     */
    private static final byte[] LEDGER = "date,amount\n2026-12-16,12.50\n".getBytes(StandardCharsets.UTF_8);
    private BridgeManager bridge;
    private ShadowContentResolver resolver;
    private File appFile;

    @Before
    public void setUp() {
        // The ArkTS side reaches the plugin through the main screen's bridge, channel FileBridge.
        bridge = Robolectric.setupActivity(EntryEntryAbilityActivity.class).getBridgeManager();
        resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        appFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ledger.csv");
    }

    private Object call(String method, Object... args) throws Exception {
        // callMethod picks the plugin method by name and argument count and returns its boxed
        // result, so assertEquals compares against Boolean true or false.
        return bridge.callMethod("FileBridge", method, args);
    }

    @Test
    public void copyUriToFileBringsTheBytesIn() throws Exception {
        Uri picked = Uri.parse("content://docs/ledger.csv");
        // The shadow resolver hands out this stream when the plugin opens picked for reading.
        resolver.registerInputStream(picked, new ByteArrayInputStream(LEDGER));
        assertEquals(true, call("copyUriToFile", picked.toString(), appFile.getPath()));
        assertArrayEquals(LEDGER, Files.readAllBytes(appFile.toPath()));
    }

    @Test
    public void copyFileToUriSendsTheBytesOut() throws Exception {
        Files.write(appFile.toPath(), LEDGER);
        Uri target = Uri.parse("content://docs/export.csv");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Bytes the plugin writes to target collect in written for the comparison below.
        resolver.registerOutputStream(target, written);
        assertEquals(true, call("copyFileToUri", appFile.getPath(), target.toString()));
        assertArrayEquals(LEDGER, written.toByteArray());
    }

    @Test
    public void nullArgumentsUnreadableSourcesAndEmptySourcesGiveFalse() throws Exception {
        Uri empty = Uri.parse("content://docs/empty.csv");
        resolver.registerInputStream(empty, new ByteArrayInputStream(new byte[0]));
        // A null URI gives false rather than an exception.
        assertEquals(false, call("copyUriToFile", null, appFile.getPath()));
        // Zero bytes from the source count as a failed copy.
        assertEquals(false, call("copyUriToFile", empty.toString(), appFile.getPath()));
        // Nothing is registered for this URI, so it cannot be read.
        assertEquals(false, call("copyUriToFile", "content://nobody/x", appFile.getPath()));

        Uri target = Uri.parse("content://docs/out.csv");
        resolver.registerOutputStream(target, new ByteArrayOutputStream());
        assertEquals(false, call("copyFileToUri", appFile.getPath(), null));
        // No copy into appFile succeeded in this test, so it is missing or empty and the copy
        // gives false.
        assertEquals(false, call("copyFileToUri", appFile.getPath(), target.toString()));
        assertEquals(false, call("copyFileToUri", new File(appFile.getParentFile(), "none").getPath(), target.toString()));
    }
}
