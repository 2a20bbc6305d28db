/*
 * Runnable tied to an NrlClient: mode 0 sends a one-off channel-list request, and any other mode
 * loops connecting, receiving and reconnecting over UDP. Every loop compares its generation with
 * the client's currentGeneration. A newer generation therefore makes older tasks stop without
 * touching its socket or status.
 */
package cn.pelredex.nrl;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import cn.pelredex.dmr.NrlClient;

/** NRL 的连接、重连与频道列表请求任务。 */
public final class NrlConnectTask implements Runnable {
  public final NrlClient owner;
  public final int generation;
  public final int mode;

  public NrlConnectTask(NrlClient owner, int generation, int mode) {
    this.mode = mode;
    this.owner = owner;
    this.generation = generation;
  }

  @Override
  public void run() {
    // 0: 请求频道列表；其他: 连接与重连循环
    switch (mode) {
      case 0 -> {
        owner.sendPacket(2, new byte[0]);
        owner.sendPacket(7, new byte[]{2});
        owner.log("NRL 请求频道列表 #" + generation);
      }
      default -> {
        // Each pass of this outer loop opens a fresh socket; the loop ends only when running is
        // false or the generation has been superseded.
        while (owner.running && generation == owner.currentGeneration) {
          DatagramSocket socket = null;
          try {
            owner.remoteAddress = InetAddress.getByName(owner.host);
            socket = new DatagramSocket();
            // The 250 ms receive timeout bounds how long the inner loop blocks, so the heartbeat,
            // channel-list retry and generation checks keep running without traffic.
            socket.setSoTimeout(250);
            socket.setReceiveBufferSize(8192);
            owner.socket = socket;
            owner.connected = true;
            // Re-checked after publishing the socket, because a newer generation may have started
            // while the host was being resolved.
            if (generation != owner.currentGeneration) break;
            owner.updateStatus(1, "已连接 NRL · " + owner.host + ":" + owner.port, generation);
            owner.sendPacket(2, new byte[0]);
            long nextHeartbeat = System.currentTimeMillis() + 2000;
            byte[] data = new byte[4096];
            while (owner.running && generation == owner.currentGeneration && owner.socket == socket) {
              long now = System.currentTimeMillis();
              if (now >= nextHeartbeat) {
                owner.sendPacket(2, new byte[0]);
                nextHeartbeat = now + 2000;
              }
              // A channel-list request is retried no more often than every 3000 ms, while no list
              // has arrived and fewer than 8 requests have been counted.
              if (!owner.channelListReceived && owner.channelListRequests < 8 && now - owner.lastChannelListRequestAt >= 3000) {
                owner.requestChannelList();
              }
              try {
                DatagramPacket packet = new DatagramPacket(data, data.length);
                socket.receive(packet);
                System.currentTimeMillis();
                // Only the remote server's own datagrams are taken; any other sender is skipped.
                if (!packet.getAddress().equals(owner.remoteAddress) || packet.getPort() != owner.port) continue;
                owner.onDatagram(packet.getData(), packet.getLength(), generation);
              } catch (SocketTimeoutException ignored) {
              }
            }
          } catch (Throwable e) {
            // Failures of a stopped or superseded task stay silent so they cannot overwrite a
            // newer connection's status.
            if (owner.running && generation == owner.currentGeneration) {
              owner.connected = false;
              owner.updateStatus(3, "NRL 连接失败: " + NrlClient.describeError(e), generation);
              owner.log("NRL 连接失败: " + NrlClient.describeError(e));
            }
          } finally {
            if (generation == owner.currentGeneration) owner.connected = false;
            if (owner.socket == socket) owner.socket = null;
            if (socket != null) try {
              socket.close();
            } catch (Throwable ignored) {
            }
          }
          if (!owner.running || generation != owner.currentGeneration) break;
          try {
            // Waits 1500 ms between attempts; an interrupt restores the flag and leaves the loop,
            // and the disconnected status below is still reported if this generation is current.
            Thread.sleep(1500);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            break;
          }
          if (!owner.running || generation != owner.currentGeneration) break;
          owner.updateStatus(0, "正在重连 NRL", generation);
        }
        if (generation == owner.currentGeneration) owner.updateStatus(2, "已断开 NRL", generation);
      }
    }
  }
}
