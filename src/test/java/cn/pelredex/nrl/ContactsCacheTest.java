/*
 * Tests ContactsCache.loadFile with gzipped JSON files written to the app's files directory. The
 * first test checks that numeric keys map to trimmed, upper-case callsigns, that other keys are
 * dropped and that a repeated key keeps its later value. The second loads a valid file and then a
 * malformed one, and checks that the entries from the first are still there.
 */
package cn.pelredex.nrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactsCacheTest {

    /**
     * The text is written as UTF-8 through GZIP; closing the writer also writes the gzip trailer,
     * so the file can be read back in full.
     */
    static File writeGzip(File file, String json) throws Exception {
        try (OutputStreamWriter out = new OutputStreamWriter(
                new GZIPOutputStream(new FileOutputStream(file)), StandardCharsets.UTF_8)) {
            out.write(json);
        }
        return file;
    }

    @Test
    public void loadFileMapsIdsToTrimmedUpperCaseCallsignsAndSkipsOtherKeys() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContactsCache cache = new ContactsCache(context);
        // The id 4600001 appears twice, so the later "bh4aaa" has to win; " bg1abc " and "name"
        // are there to test trimming and the skipping of non-numeric keys.
        File file = writeGzip(new File(context.getFilesDir(), "c.json.gz"),
                "{\"4600001\":\" bg1abc \",\"name\":\"x\",\"4600002\":\"bd7xyz\",\"4600001\":\"bh4aaa\"}");
        cache.loadFile(file);
        assertEquals(2, cache.entries.size());
        assertEquals("BH4AAA", cache.entries.get(4600001));
        assertEquals("BD7XYZ", cache.entries.get(4600002));
        assertNull(cache.entries.get(1));
    }

    @Test
    public void malformedFileLeavesTheOldEntries() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContactsCache cache = new ContactsCache(context);
        cache.loadFile(writeGzip(new File(context.getFilesDir(), "a.json.gz"), "{\"1\":\"aa1a\"}"));
        // The second file maps "2" to an array rather than a string; whether loadFile throws or
        // returns, the old map must be left untouched.
        try {
            cache.loadFile(writeGzip(new File(context.getFilesDir(), "b.json.gz"), "{\"2\":[1]}"));
        } catch (Exception expected) {
        }
        assertEquals("AA1A", cache.entries.get(1));
        assertEquals(1, cache.entries.size());
    }
}
