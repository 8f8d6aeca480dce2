/*
 * Drives the LanvolioFiles plugin's saveFile method through AppHost the way the page would, then
 * checks the outcome in Robolectric's media store and toasts. Each test gets a fresh MainActivity
 * from start(), and the saveFile helper returns the plugin's reply JSON. The success test reads
 * the written entry back through the content resolver and checks its stored columns. The failure
 * test checks the error message, that no Downloads row exists, and the toast text.
 */
package ru.lanvolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LanvolioFilesPluginTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = AppHost.start();
    }

    /**
     * Runs saveFile and waits for its first reply, which holds success plus either data (filename,
     * uri) or error.
     */
    private JSONObject saveFile(String options) throws Exception {
        return AppHost.call(activity, "LanvolioFiles", "saveFile", options);
    }

    @Test
    public void saveFileWritesTheDecodedBytesIntoDownloads() throws Exception {
        // The name has a directory part and a space, and data is base64 text whose bytes the test
        // reads back below.
        JSONObject reply = saveFile("{\"filename\":\"logs/run 1.gpx\",\"mimeType\":\"text/xml\",\"data\":\"PGdweC8+\"}");

        assertTrue(reply.toString(), reply.getBoolean("success"));
        // The reply's name keeps only the last path segment, with the space turned into an
        // underscore.
        assertEquals("run_1.gpx", reply.getJSONObject("data").getString("filename"));
        Uri entry = Uri.parse(reply.getJSONObject("data").getString("uri"));
        ContentResolver mediaStore = RuntimeEnvironment.getApplication().getContentResolver();
        try (InputStream written = mediaStore.openInputStream(entry)) {
            assertEquals("<gpx/>", new String(written.readAllBytes(), StandardCharsets.UTF_8));
        }
        String[] columns = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING};
        try (Cursor row = mediaStore.query(entry, columns, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The media store adds the MIME type's extension, as a device's does.
            assertEquals("run_1.gpx.xml", row.getString(0));
            assertEquals("text/xml", row.getString(1));
            assertEquals("Download/Lanvolio", row.getString(2));
            // IS_PENDING must be back to 0, so the entry is published and not left half written.
            assertEquals(0, row.getInt(3));
        }
        // The toast is posted after the reply.
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("Saved to Downloads", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveFileRejectsBlankFilenameMissingDataAndMalformedBase64() throws Exception {
        // A whitespace-only name and an absent data field both give the same required-fields
        // message.
        for (String options : new String[] {"{\"filename\":\"  \",\"data\":\"AA==\"}", "{\"filename\":\"a.gpx\"}"}) {
            JSONObject reply = saveFile(options);
            assertFalse(reply.getBoolean("success"));
            assertEquals("A filename and file data are required", reply.getJSONObject("error").getString("message"));
        }

        // A single base64 character can't be decoded, and the errorMessage option is what the
        // toast must show.
        JSONObject reply = saveFile("{\"filename\":\"a.gpx\",\"data\":\"A\",\"errorMessage\":\"Not saved\"}");
        assertFalse(reply.getBoolean("success"));
        try (Cursor rows = RuntimeEnvironment.getApplication().getContentResolver()
                .query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // The failed save leaves no Downloads row behind.
            assertEquals(0, rows.getCount());
        }
        assertEquals("Not saved", ShadowToast.getTextOfLatestToast());
    }
}
