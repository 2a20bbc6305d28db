package cn.pelredex.nrl;

import static cn.pelredex.nrl.DigitalTests.await;
import static cn.pelredex.nrl.DigitalTests.start;
import static cn.pelredex.nrl.DigitalTests.text;
import static cn.pelredex.nrl.DigitalTests.tone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.pelredex.stubs.AccountApi;
import cn.pelredex.stubs.HbpMaster;
import cn.pelredex.stubs.WebServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HbpClientTest {

    /** The account server with one registered account per DMR id and password pair. */
    private static AccountApi accounts(Object... idAndPassword) throws Exception {
        AccountApi api = new AccountApi();
        for (int i = 0; i < idAndPassword.length; i += 2) {
            // Keys are BG plus the pair's starting index (BG0, BG2, and so on); each entry carries
            // one pair's dmrId and password.
            api.accounts.put("BG" + i, new JSONObject().put("dmrId", idAndPassword[i]).put("password", idAndPassword[i + 1]));
        }
        return api;
    }

    @Test
    public void digitalCardLogsInTransmitsAndHearsTheParrot() throws Exception {
        ServerRegistry.servers = new String[][]{{"ARCH", "ARCH", "127.0.0.1", "62230"}};
        try (HbpMaster master = new HbpMaster(62230, accounts(4600001, "s3cret"))) {
            MainActivity a = start("callsign", "BG0ABC", "dmrid", "4600001", "essid", "1", "password", "s3cret", "tg", "9990");
            MainActivity.connectMode(a, "Digital", true);
            await(() -> DigitalTests.shows(a, "数字中继 已连接"));
            assertEquals("空闲", text(MainActivity.getPrimaryStateView(a)));
            // The master keys peers by DMR id with the two-digit essid appended: 4600001 with
            // essid 1 gives 460000101, under which the login callsign is recorded.
            assertEquals("BG0ABC", master.callsigns.get(460000101));

            MainActivity.digitalPtt(a, true);
            MainActivity.sendDigitalAudio(a, tone(480 * 4));
            MainActivity.digitalPtt(a, false);
            // Byte 15 packs the slot and frame flags; the first and the last packet of the call
            // must differ there (0xA1 and 0xA2).
            await(() -> master.received.size() == 6);
            assertEquals(0xA1, master.received.get(0)[15] & 0xFF);
            assertEquals(0xA2, master.received.get(5)[15] & 0xFF);
            // A call from DMR id 4600009 sent straight to our port, not by the master, is not heard.
            byte[] stray = master.received.get(0).clone();
            // Bytes 5 to 7 are the source id: 0x4630C9 = 4600009. Flipping bits in byte 16 changes
            // the stream id, so the packet reads as a new call.
            stray[5] = 0x46; stray[6] = 0x30; stray[7] = (byte) 0xC9; stray[16] ^= 0x55;
            try (DatagramSocket s = new DatagramSocket()) {
                // Sent from a fresh socket to our client's address as the master saw it, so the
                // master never handles it.
                s.send(new DatagramPacket(stray, stray.length, master.peers.get(460000101)));
            }

            // The parrot plays the call back after 2.5 s: the caller shown on talker panel 1 and the call's end are logged, then it is cleared.
            await(() -> DigitalTests.shows(a, "→ TG 9990") && DigitalTests.shows(a, "→ 9990 · "));
            // After the replay, talker panel 1 goes back to idle.
            await(() -> text(MainActivity.getFirstStateLabel(a)).equals("空闲"));
            // This is checked only after the replay has ended, which gives the stray call time to
            // have shown if it had been taken.
            assertFalse(DigitalTests.shows(a, "4600009"));
            MainActivity.disconnectDigital(a);
        }
    }

    @Test
    public void aTalkgroupSavedInTheDigitalSettingsGoesToTheLiveLink() throws Exception {
        ServerRegistry.servers = new String[][]{{"ARCH", "ARCH", "127.0.0.1", "62233"}};
        try (HbpMaster master = new HbpMaster(62233, accounts(4600001, "s3cret"))) {
            MainActivity a = start("callsign", "BG0ABC", "dmrid", "4600001", "essid", "1", "password", "s3cret");
            MainActivity.connectMode(a, "Digital", true);
            await(() -> DigitalTests.shows(a, "数字中继 已连接"));
            // Menu entry 1 opens the settings, and option6 opens the talkgroup form whose edit
            // field takes the new id.
            new MenuClickListener(a, 1).onClick(new Button(a));
            ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewWithTag("option6").performClick();
            AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) form.findViewById(android.R.id.edit)).setText("91");
            form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The master stores the options string per peer; TS2=91; sets talkgroup 91 on timeslot
            // 2.
            await(() -> "TS2=91;".equals(master.options.get(460000101)));
            assertEquals("91", a.getSharedPreferences("arch", 0).getString("tg", ""));

            MainActivity.digitalPtt(a, true);
            MainActivity.digitalPtt(a, false);
            await(() -> master.received.size() == 2);
            // A PTT press with no audio still sends two packets; byte 10 is the low byte of the
            // 3-byte destination in bytes 8 to 10, so 91 shows there.
            assertEquals(91, master.received.get(0)[10] & 0xFF);
            MainActivity.disconnectDigital(a);
        }
    }

    @Test
    public void brandMeisterCardShowsTheMastersRefusal() throws Exception {
        // Server key 4602 picks this loopback entry for the BM card.
        ServerRegistry.servers = new String[][]{{"4602", "BM 4602", "127.0.0.1", "62231"}};
        try (HbpMaster master = new HbpMaster(62231, accounts(4600002, "right"))) {
            MainActivity a = start("bmServerKey", "4602", "dmrid", "4600002", "bmPassword", "wrong", "bmStaticTgs", "46001");
            MainActivity.connectMode(a, "Bm", true);
            // With the wrong password the hint shows the refusal, the state stays not connected,
            // and the master keeps no peer.
            await(() -> text(MainActivity.getSecondaryHintView(a)).equals("BM/Master 拒绝登录"));
            assertEquals("未连接", text(MainActivity.getSecondaryStateView(a)));
            assertTrue(master.peers.isEmpty());
        }
    }

    @Test
    public void dstarCardLinksTheServedXlxModuleHearsAStationAndReachesIt() throws Exception {
        WebServer.start();
        // Reads the D-STAR list from the stub web tree's JSON file, with a path relative to the
        // test's working directory.
        ReflectorList.servers = ReflectorList.parseServers(new String(Files.readAllBytes(Paths.get("stubs/web/downloads/hotspot/data/dstar-servers.json")), StandardCharsets.UTF_8));
        // Two accounts with empty passwords: ours (4600001) and the other station's (4600002).
        try (HbpMaster master = new HbpMaster(62130, accounts(4600001, "", 4600002, ""))) {
            MainActivity a = start("dstarServer", "XLX901", "dstarModule", "B", "callsign", "BG0ABC", "dmrid", "4600001");
            View card = (View) MainActivity.getLoginStateView(a).getParent();
            // Tapping the card links it, and the second tap near the end unlinks it.
            card.performClick();
            await(() -> master.peers.containsKey(460000101) && text(MainActivity.getLoginStateView(a)).equals("空闲"));
            // Waits until our app maps DMR id 4600002 to BD7XYZ, the callsign the other client
            // logs in with.
            await(() -> MainActivity.altCallsign(a, 4600002).equals("BD7XYZ"));

            // Module B is talkgroup 4002: a station there is heard with its callsign on the D-STAR receive panel.
            HbpClient other = new HbpClient("localhost", 62130, 460000201, 4600002, 4002, 9, 2, 1, "BD7XYZ", "", "", false, null);
            // The other peer, 460000201, uses talkgroup 4002, which carries module B.
            other.connect();
            await(other::isConnected);
            other.startTransmit();
            // Encodes with the activity's shared vocoder so that the frame is in the form the app
            // decodes.
            other.sendVoiceFrame(VocoderSession.sharedVocoder(a).encode(tone(480), 9));
            other.endTransmit();
            await(() -> text(MainActivity.getRxLabel(a)).equals("接收中") && text(MainActivity.getRxCallLabel(a)).equals("BD7XYZ"));

            MainActivity.digitalPtt(a, true);
            MainActivity.sendDigitalAudio(a, tone(480));
            MainActivity.digitalPtt(a, false);
            // Our 480 samples reach the other peer as three packets, and the last one came from
            // talkgroup 4002.
            await(() -> other.packetCount == 3 && other.lastRemoteId == 4002);

            card.performClick();
            // The second tap unlinks: the master drops our peer and the card shows not connected.
            await(() -> !master.peers.containsKey(460000101) && text(MainActivity.getLoginStateView(a)).equals("未连接"));
            other.shutdown();
        }
    }
}
