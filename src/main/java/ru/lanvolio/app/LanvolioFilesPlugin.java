/*
 * Exposes a Capacitor method that lets the web layer save base64-encoded data as a device file and
 * reports where the file landed. saveFile validates and sanitises the name and decodes the bytes.
 * On API 29 and later it writes through MediaStore into a subfolder of the shared Downloads
 * collection; on older versions it writes into the app's own external Downloads directory. On
 * success it resolves with the final filename and URI and shows a short toast; on any exception it
 * removes a partly created MediaStore entry, shows the error toast and rejects.
 */
package ru.lanvolio.app;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.Toast;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@CapacitorPlugin(name = "LanvolioFiles")
public class LanvolioFilesPlugin extends Plugin {

    @PluginMethod
    public void saveFile(PluginCall call) {
        // The toast texts are caller-supplied, with English defaults used when a key is absent.
        String requestedFilename = call.getString("filename");
        String mimeType = call.getString("mimeType", "application/octet-stream");
        String base64Data = call.getString("data");
        String successMessage = call.getString("successMessage", "Saved to Downloads");
        String legacySuccessMessage = call.getString("legacySuccessMessage", "Saved to app storage");
        String errorMessage = call.getString("errorMessage", "Could not save the file");

        // A blank name or missing data is rejected before anything is written. Empty data passes
        // and produces an empty file.
        if (requestedFilename == null || requestedFilename.trim().isEmpty() || base64Data == null) {
            call.reject("A filename and file data are required");
            return;
        }

        // getName drops any directory part, and every character other than letters, digits, dot,
        // underscore and hyphen becomes an underscore, so "../logs/my run.gpx" becomes
        // "my_run.gpx".
        String filename = new File(requestedFilename).getName().replaceAll("[^A-Za-z0-9._-]", "_");
        // A name such as "/" has no last component, so nothing is left to save under.
        if (filename.isEmpty()) {
            call.reject("Invalid filename");
            return;
        }

        // Declared outside the try so the catch block can delete an entry that was created before
        // the failure.
        Uri targetUri = null;
        try {
            // Malformed base64 throws here and reaches the catch block like any write failure.
            byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);

            // On API 29+ the file goes through MediaStore into public Downloads/Lanvolio.
            // IS_PENDING hides the entry until writing finishes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Lanvolio");
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);

                targetUri = getContext().getContentResolver()
                    .insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (targetUri == null) {
                    throw new IllegalStateException("Could not create a Downloads entry");
                }

                try (OutputStream output = getContext().getContentResolver().openOutputStream(targetUri)) {
                    if (output == null) {
                        throw new IllegalStateException("Could not open the Downloads file");
                    }
                    output.write(bytes);
                    output.flush();
                }

                // Only IS_PENDING is sent in the update, which publishes the finished entry
                // without rewriting its other columns.
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                getContext().getContentResolver().update(targetUri, values, null, null);
            } else {
                // Older versions use the app-specific external Downloads directory, not the shared
                // one, and an existing file with the same name is overwritten.
                File downloads = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (downloads == null) {
                    throw new IllegalStateException("Downloads directory unavailable");
                }
                if (!downloads.exists() && !downloads.mkdirs()) {
                    throw new IllegalStateException("Could not create Downloads directory");
                }

                File target = new File(downloads, filename);
                try (FileOutputStream output = new FileOutputStream(target)) {
                    output.write(bytes);
                    output.flush();
                }
                targetUri = Uri.fromFile(target);
                // This path reports the caller's second message, since the file does not go to the
                // shared Downloads folder.
                successMessage = legacySuccessMessage;
            }

            JSObject result = new JSObject();
            result.put("filename", filename);
            result.put("uri", targetUri.toString());
            call.resolve(result);

            // Toasts must be shown from the main thread, so the message is copied into an
            // effectively final local and posted to the UI thread.
            final String finalSuccessMessage = successMessage;
            getActivity().runOnUiThread(() ->
                Toast.makeText(getContext(), finalSuccessMessage, Toast.LENGTH_SHORT).show()
            );
        } catch (Exception error) {
            // Only the MediaStore path can leave a visible half-written entry, and targetUri is
            // non-null there only once insert has succeeded.
            if (targetUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    getContext().getContentResolver().delete(targetUri, null, null);
                } catch (Exception ignored) {}
            }
            getActivity().runOnUiThread(() ->
                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show()
            );
            call.reject("Failed to save file: " + error.getMessage(), error);
        }
    }
}
