/*
 * Copies raw bytes between content URIs and local file paths through the application's
 * ContentResolver. Both public methods stream data through copy in chunks of BUFFER_SIZE bytes.
 * They close both streams in finally and return true only when at least one byte was copied. Null
 * arguments, unopenable URIs and I/O errors all give false, and errors are logged.
 */
package com.talsazo.wenyuan.liqing;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import ohos.ace.adapter.capability.bridge.BridgeManager;
import ohos.ace.adapter.capability.bridge.BridgePlugin;

public class FileBridgePlugin extends BridgePlugin {
    private static final String TAG = "WenyuanBridge";
    private static final int BUFFER_SIZE = 8192;
    private final Context appContext;

    public FileBridgePlugin(Context context, String channelName, BridgeManager bridgeManager) {
        super(context, channelName, bridgeManager);
        // Resolver calls use the application context rather than the context that was passed in.
        appContext = context.getApplicationContext();
    }

    public boolean copyUriToFile(String uriText, String destinationPath) {
        if (uriText == null || destinationPath == null) {
            return false;
        }
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            Uri uri = Uri.parse(uriText);
            inputStream = appContext.getContentResolver().openInputStream(uri);
            if (inputStream == null) {
                Log.w(TAG, "openInputStream returned null for " + uriText);
                return false;
            }
            outputStream = new FileOutputStream(destinationPath);
            long copiedBytes = copy(inputStream, outputStream);
            Log.i(TAG, "copyUriToFile bytes=" + copiedBytes + " -> " + destinationPath);
            // An empty source returns false even though the destination file has already been
            // created or truncated.
            return copiedBytes > 0L;
        } catch (Exception error) {
            Log.w(TAG, "copyUriToFile failed: " + error);
            return false;
        } finally {
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
    }

    public boolean copyFileToUri(String sourcePath, String uriText) {
        if (sourcePath == null || uriText == null) {
            return false;
        }
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(sourcePath);
            // A null stream from the resolver is checked explicitly, because that case is not
            // reported by an exception.
            outputStream = appContext.getContentResolver().openOutputStream(Uri.parse(uriText));
            if (outputStream == null) {
                Log.w(TAG, "openOutputStream returned null for " + uriText);
                return false;
            }
            long copiedBytes = copy(inputStream, outputStream);
            Log.i(TAG, "copyFileToUri bytes=" + copiedBytes + " -> " + uriText);
            return copiedBytes > 0L;
        } catch (Exception error) {
            Log.w(TAG, "copyFileToUri failed: " + error);
            return false;
        } finally {
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
    }

    private static long copy(InputStream inputStream, OutputStream outputStream) throws Exception {
        byte[] buffer = new byte[BUFFER_SIZE];
        long total = 0L;
        int count;
        // The loop ends when read returns -1 at end of stream. Each chunk of up to 8192 bytes is
        // written and added to the byte total.
        while ((count = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, count);
            total += count;
        }
        // Flushing before returning means the reported total has been pushed to the output before
        // the caller closes it.
        outputStream.flush();
        return total;
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ignored) {
        }
    }
}
