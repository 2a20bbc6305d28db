/*
 * Checks that the per-mode server lists, covering the DMR registry, reflectors, NXDN, P25, YSF and
 * the NXDN callsign table, are refreshed from the local web server, cached, and reloaded from
 * cache. It also checks that a download giving an empty list or an error leaves the held list
 * alone. refreshAll runs ServerDownloadTask for modes 0 to 5 in turn on the calling thread.
 * assertServedLists holds the values the served files produce and is checked after both a live
 * refresh and loadCached. The lists are static, so the tests overwrite them with known values
 * before each check.
 */
package cn.pelredex.nrl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Context;

import cn.pelredex.stubs.WebServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerDownloadTaskTest {
    /**
     * Kept so the second test can point the server's root at a temporary directory and set it
     * back.
     */
    static WebServer web;

    @BeforeClass
    public static void startWeb() throws Exception {
        web = WebServer.start();
    }

    static void refreshAll(Context context) {
        for (int mode = 0; mode <= 5; mode++) new ServerDownloadTask(context, null, mode).run();
    }

    static void assertServedLists() {
        assertArrayEquals(new String[]{"ARCH", "ARCH 46002 · 本机", "127.0.0.1", "62030"}, ServerRegistry.servers[0]);
        assertEquals("860", ServerRegistry.servers[1][0]);
        assertEquals("62031", ServerRegistry.findServer("9901")[3]);
        assertArrayEquals(new String[]{"XLX901", "XLX901 本机", "ABC", "127.0.0.1", "A=测试组\nB=日常通联", "62130"},
                ReflectorList.servers[0]);
        assertArrayEquals(new String[]{"NXDN-46002", "NXDN 46002 · 本机", "127.0.0.1", "41400"}, NxdnConfig.servers[0]);
        assertEquals("P25-46002", P25Config.servers[0][0]);
        assertEquals("42000", YsfConfig.servers[0][3]);
        assertEquals("BD7XYZ", NxdnCsvUpdater.callsigns.get(4602));
        assertEquals(2, NxdnCsvUpdater.callsigns.size());
    }

    @Test
    public void startRefreshesEveryListAndTheNextStartBeginsWithTheCachedOnes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NxdnCsvUpdater.callsigns = new HashMap<>();
        Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity's start-up begins the refreshes itself; the wait ends once the callsign
        // table is filled and the YSF JSON has been saved.
        DigitalTests.await(() -> !NxdnCsvUpdater.callsigns.isEmpty() && context.getSharedPreferences("arch", 0).getString("ysfServersJson", null) != null);
        assertServedLists();

        // Resets every list to its defaults or to empty, so only loadCached can bring back the
        // served values checked next.
        ServerRegistry.servers = ServerRegistry.DEFAULT_SERVERS;
        ReflectorList.servers = ReflectorList.DEFAULT_SERVERS;
        NxdnConfig.servers = P25Config.servers = YsfConfig.servers = new String[0][];
        NxdnCsvUpdater.callsigns = new HashMap<>();
        ServerDownloadTask.loadCached(context);
        assertServedLists();
    }

    @Test
    public void errorOrEmptyListKeepsThePreviousOne() throws Exception {
        Path root = Files.createTempDirectory("web");
        Path data = Files.createDirectories(root.resolve("downloads/hotspot/data"));
        for (String name : new String[]{"dmr-servers.json", "nxdn-servers.json", "ysf-servers.json"}) {
            // "[]" parses as an empty list, which must not replace the held one; the other files
            // have no copy under this root, so their requests fail.
            Files.writeString(data.resolve(name), "[]");
        }
        String[][] old = {{"OLD", "old", "10.0.0.1", "1"}};
        // All five fields point at one array, so assertSame proves none was reassigned.
        ServerRegistry.servers = ReflectorList.servers = NxdnConfig.servers = P25Config.servers = YsfConfig.servers = old;
        HashMap<Integer, String> oldCsv = new HashMap<>();
        NxdnCsvUpdater.callsigns = oldCsv;
        // Set to true first, so the final assert shows the flag is cleared even when the callsign
        // download fails.
        NxdnCsvUpdater.downloading = true;
        web.root = root;
        try {
            refreshAll(RuntimeEnvironment.getApplication());
        } finally {
            // Restored in finally so a failing refresh cannot leave the shared server serving the
            // empty directory to later tests.
            web.root = Path.of("stubs", "web");
        }
        assertSame(old, ServerRegistry.servers);
        assertSame(old, ReflectorList.servers);
        assertSame(old, NxdnConfig.servers);
        assertSame(old, P25Config.servers);
        assertSame(old, YsfConfig.servers);
        assertSame(oldCsv, NxdnCsvUpdater.callsigns);
        assertFalse(NxdnCsvUpdater.downloading);
    }
}
