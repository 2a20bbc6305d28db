/*
 * Runnable over a shared UdpVoiceClient: mode 0 owns the receive socket and passes datagrams to
 * onDatagram. Any other mode sends a timestamp packet every 2000 ms, marks the client not ready
 * once lastReadyTime is over 7000 ms old, and reports stats. Both loops run while client.running
 * is true.
 */
package cn.pelredex.nrl;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** UDP 语音连接的接收线程与心跳 / 统计上报任务。 */
public final class UdpTask implements Runnable {
  public final UdpVoiceClient client;
  public final int mode;

  public UdpTask(UdpVoiceClient client, int mode) {
    this.mode = mode;
    this.client = client;
  }

  @Override
  public void run() {
    // 0: 接收循环；其他: 心跳与统计上报循环
    switch (mode) {
      case 0 -> {
        DatagramSocket socket = null;
        try {
          socket = new DatagramSocket();
          // The 500 ms timeout lets the loop notice running turning false within about half a
          // second, even when no traffic arrives.
          socket.setSoTimeout(500);
          // Buffer sizes and traffic class are best-effort settings; a refusal is ignored so the
          // socket still opens.
          try {
            socket.setReceiveBufferSize(262144);
          } catch (Throwable ignored) {
          }
          try {
            socket.setSendBufferSize(65536);
          } catch (Throwable ignored) {
          }
          try {
            socket.setTrafficClass(184);
          } catch (Throwable ignored) {
          }
          // The socket is published before the host lookup, so if the lookup fails, finally still
          // closes and clears this socket.
          client.socket = socket;
          client.remoteAddress = InetAddress.getByName(client.host);
          byte[] buffer = new byte[2048];
          while (client.running.get()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
              socket.receive(packet);
            } catch (SocketTimeoutException ignored) {
              continue;
            }
            if (!client.running.get()) break;
            // Datagrams of 41 bytes or fewer are dropped without being passed on.
            if (packet.getLength() > 41) {
              client.onDatagram(packet.getLength(), packet.getData());
            }
          }
        } catch (Throwable e) {
          if (client.running.get()) client.updateReadyState("UDP receive failed", false);
        } finally {
          // Closes whatever socket the client holds at exit and clears ready, so the sender loop
          // stops its timeout check and stats reports.
          DatagramSocket current = client.socket;
          client.socket = null;
          if (current != null) {
            try {
              current.close();
            } catch (Throwable ignored) {
            }
          }
          client.ready = false;
        }
      }
      default -> {
        long lastStatsAt = 0L;
        while (client.running.get()) {
          try {
            if (client.remoteAddress == null) {
              client.remoteAddress = InetAddress.getByName(client.host);
            }
            client.sendPacket(2, 0, 0, ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putLong(SystemClock.elapsedRealtime()).array(), 0, false);
            long now = SystemClock.elapsedRealtime();
            if (client.ready && now - client.lastReadyTime > 7000L) {
              client.updateReadyState("UDP timeout, WebSocket fallback", false);
            }
            // Stats go out at most every 5000 ms; with the 2000 ms sleep that is usually every
            // third pass, for example at 0, 6000 and 12000 ms.
            if (client.ready && now - lastStatsAt >= 5000L) {
              JSONObject stats = new JSONObject();
              stats.put("rtt", client.clockOffset);
              stats.put("jitter", Math.round(client.jitter));
              stats.put("targetMs", client.jitterBufferDepth * 20);
              stats.put("lost", client.skippedCount);
              stats.put("reordered", client.lateCount);
              stats.put("queued", 0);
              client.sendPacket(5, 0, 0, stats.toString().getBytes(StandardCharsets.UTF_8), 0, false);
              lastStatsAt = now;
              UdpOwner metricsListener = client.owner;
              if (metricsListener != null) {
                metricsListener.onUdpStats(client.clockOffset, client.skippedCount, client.lateCount);
              }
            }
            Thread.sleep(2000L);
          } catch (InterruptedException e) {
            return;
          } catch (Throwable e) {
            // 出错后缩短等待再重试
            try {
              // Errors such as a failed lookup or send are retried after 1000 ms instead of 2000
              // ms; an interrupt here also ends the task.
              Thread.sleep(1000L);
            } catch (InterruptedException interrupted) {
              return;
            }
          }
        }
      }
    }
  }
}
