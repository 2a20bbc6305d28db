package cn.pelredex.nrl;

import static cn.pelredex.nrl.DigitalTests.await;
import static cn.pelredex.nrl.DigitalTests.start;
import static cn.pelredex.nrl.DigitalTests.text;
import static cn.pelredex.nrl.DigitalTests.tone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cn.pelredex.stubs.DcsReflector;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DStarSessionTest {

    @Test
    public void dcsLinkHearsAnotherStationAndSendsOurVoice() throws Exception {
        // Replacing the static list makes DCS901 resolve to loopback, and start() puts this list
        // back after the app's own list loading.
        ReflectorList.servers = new String[][]{{"DCS901", "t", "AB", "127.0.0.1"}};
        try (DcsReflector reflector = new DcsReflector(30051, "DCS901", "AB")) {
            MainActivity a = start("dstarServer", "DCS901", "dstarModule", "B", "dstarCallsign", "BG0ABC");
            MainActivity.connectMode(a, "Dstar", true);
            await(() -> reflector.clients.size() == 1 && DigitalTests.shows(a, "D-STAR 已连接 DCS901 B"));

            // Built with a null argument and set up field by field, this session acts as a second
            // station on the same module, so the reflector has two clients.
            DStarSession other = new DStarSession(null);
            other.module = "B";
            other.myCall = DStarSession.formatCallsign("BG0XYZ", "B");
            other.yourCall = "DCS901";
            other.remoteCall = DStarSession.formatCallsign("DCS901", "B");
            other.address = InetAddress.getLoopbackAddress();
            other.socket = new DatagramSocket();
            other.startThreads();
            await(() -> other.connected);
            // Sends three frames, with only the last (i == 2) flagged as the end; each frame
            // carries 160 samples (20 ms at 8 kHz) of the tone, encoded by the session's vocoder.
            for (int i = 0; i < 3; i++) other.sendVoice(i == 2, other.vocoder.encode(tone(160)));
            await(() -> text(MainActivity.getRxCallLabel(a)).equals("BG0XYZ"));
            // After the voice stops, the receive panel goes idle and the call is logged.
            await(() -> text(MainActivity.getRxLabel(a)).equals("空闲") && DigitalTests.shows(a, "D-STAR 通话结束: BG0XYZ"));
            // A call sent straight to our port by another station, not by the reflector, is not heard.
            other.port = ((InetSocketAddress) reflector.clients.keySet().iterator().next()).getPort();
            // The port is now our client's own socket (the reflector's one registered client) and
            // the callsign is new, so these frames skip the reflector; BG4OTH must never show on
            // the screen.
            other.myCall = DStarSession.formatCallsign("BG4OTH", "B");
            for (int i = 0; i < 3; i++) other.sendVoice(i == 2, other.vocoder.encode(tone(160)));

            MainActivity.digitalPtt(a, true);
            MainActivity.sendDigitalAudio(a, tone(480));
            MainActivity.digitalPtt(a, false);
            // The frames sent straight to our port never reach the reflector, so it holds only
            // relayed and our own packets; index 6 is the last one, from our transmission.
            await(() -> reflector.voice.size() == 7);
            byte[] last = reflector.voice.get(6);
            // Bytes 31 to 38 hold the 8-character own callsign as formatCallsign builds it: the
            // callsign padded so that the module letter takes the eighth place.
            assertEquals("BG0ABC B", new String(last, 31, 8, StandardCharsets.US_ASCII));
            // Bit 0x40 of byte 45 set marks this packet as the end of the transmission.
            assertEquals(0x40, last[45] & 0x40);
            assertFalse(DigitalTests.shows(a, "BG4OTH"));
            other.stopSession();
            MainActivity.disconnectDigital(a);
        }
    }

    @Test
    public void refusedModuleEndsNotLinked() throws Exception {
        ReflectorList.servers = new String[][]{{"DCS901", "t", "AB", "127.0.0.1"}};
        try (DcsReflector reflector = new DcsReflector(30051, "DCS901", "AB")) {
            // Module Z is not in the reflector's AB list, so the link must be refused and leave no
            // client registered.
            MainActivity a = start("dstarServer", "DCS901", "dstarModule", "Z");
            MainActivity.connectMode(a, "Dstar", true);
            await(() -> text(MainActivity.getLoginHintView(a)).equals("未登录"));
            assertEquals("未连接", text(MainActivity.getLoginStateView(a)));
            assertEquals(0, reflector.clients.size());
        }
    }
}
