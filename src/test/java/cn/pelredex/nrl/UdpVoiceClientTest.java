/*
 * Drives UdpVoiceClient's sequence filter through a fixed run of numbers. A first arrival passes
 * and a repeat fails. A gap is counted as skipped, and a late fill is counted as late. Numbers 64
 * or more behind the highest seen are refused.
 */
package cn.pelredex.nrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The UDP voice path's offer checks and replay window. */
@RunWith(RobolectricTestRunner.class)
public class UdpVoiceClientTest {
  /**
   * Builds a JSON offer carrying port, sessionId, the key and both nonce prefixes, for the given
   * session id.
   */
  private static JSONObject offer(String sessionId) throws Exception {
    return new JSONObject().put("port", 50115).put("sessionId", sessionId).put("masterKey", "AAAA")
        .put("uplinkNoncePrefix", "AAAAAA").put("downlinkNoncePrefix", "AAAAAA");
  }

  @Test
  public void repeatsAndPacketsTooFarBehindAreDropped() throws Exception {
    UdpVoiceClient client = new UdpVoiceClient("127.0.0.1", offer("AAAAAAAAAAA"), 24000, 2, 1, null);
    assertTrue(client.acceptSequence(100));
    assertFalse(client.acceptSequence(100));
    assertTrue(client.acceptSequence(103));
    assertTrue(client.acceptSequence(101));
    assertFalse(client.acceptSequence(101));
    // 103 after 100 leaves 101 and 102 unseen, giving two skipped. 101 arriving afterwards counts
    // as one late packet, and the skipped count stays 2.
    assertEquals(2, client.skippedCount);
    assertEquals(1, client.lateCount);
    assertTrue(client.acceptSequence(200));
    // With 200 the highest seen, 136 lies 64 behind and is refused, while 137, at 63 behind,
    // passes.
    assertFalse(client.acceptSequence(136));
    assertTrue(client.acceptSequence(137));
  }
}
