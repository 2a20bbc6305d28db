/*
 * Stand-in for an APRS-IS server, TCP on 127.0.0.1:14580: greets each client, checks the login
 * line's passcode against the callsign's APRS-IS hash ("verified" or "unverified"), and keeps
 * every line a verified client sends afterwards.
 */
package cn.pelredex.stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class AprsServer implements AutoCloseable {
    private final ServerSocket server;
    /** Login lines, then the verified clients' packets. */
    public final List<String> lines = new CopyOnWriteArrayList<>();

    public AprsServer(int port) throws Exception {
        server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        serve(server, "stub-aprs", this::client);
    }

    /** Accepts on a daemon thread until server closes; each client is served on a daemon thread of its own. */
    static void serve(ServerSocket server, String name, Consumer<Socket> client) {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> client.accept(s), name + "-client");
                    c.setDaemon(true);
                    c.start();
                } catch (Exception e) {
                    if (server.isClosed()) return;
                }
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }

    private void client(Socket s) {
        try (Socket socket = s) {
            OutputStream out = socket.getOutputStream();
            out.write("# test server\r\n".getBytes(StandardCharsets.US_ASCII));
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String login = in.readLine();
            lines.add(login);
            String[] f = login.split(" ");
            boolean ok = f.length >= 4 && f[0].equals("user") && f[2].equals("pass") && f[3].equals(passcode(f[1]));
            out.write(("# logresp " + f[1] + (ok ? " verified" : " unverified") + ", server TEST\r\n").getBytes(StandardCharsets.US_ASCII));
            String line;
            while (ok && (line = in.readLine()) != null) lines.add(line);
        } catch (Exception e) {
            lines.add("# error " + e);
        }
    }

    private static String passcode(String call) {
        String base = call.toUpperCase(Locale.US).split("-")[0];
        int hash = 0x73E2;
        for (int i = 0; i < base.length(); i++) hash ^= base.charAt(i) << (i % 2 == 0 ? 8 : 0);
        return String.valueOf(hash & 0x7FFF);
    }

    @Override
    public void close() throws Exception {
        server.close();
    }
}
