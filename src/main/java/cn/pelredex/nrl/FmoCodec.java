/*
 * Byte-level helpers for building and parsing payloads, plus a one-shot HTTP lookup of server
 * registration data. Binary data travels as unpadded URL-safe base64. Messages are built as a
 * definite-length CBOR array whose items are UTF-8 strings, byte strings or unsigned integers, and
 * writeCborHead writes every head, the array's own included. The little-endian helpers read and
 * write fixed-width integers. fetchFmoRegistration sends a GET, parses the JSON reply, fills a
 * ServerRegistration with defaults for absent broker fields and estimates the server clock offset
 * from the Date header.
 */
package cn.pelredex.nrl;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public abstract class FmoCodec {
  public static final byte[] FRAME_RESERVED = new byte[]{61, 20, 0, -32, 61};
  /**
   * The index is the 6-bit value, so 0 maps to 'A' and 63 to '_'; the decoder below uses the same
   * ordering through arithmetic.
   */
  public static final char[] BASE64_URL_ALPHABET =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

  /**
   * Consumes 3 bytes per pass and emits up to 4 characters with no '=' padding: a final group of 1
   * byte gives 2 characters and a group of 2 bytes gives 3. For example {0xFF} gives index 63,
   * then ((0xFF & 3) << 4) = 48, so the result is "_w". Empty input returns an empty string.
   */
  public static String encodeBase64Url(final byte[] data) {
    final StringBuilder result = new StringBuilder();
    for (int index = 0; index < data.length; index += 3) {
      // Masking turns the signed byte into 0..255 so the right shifts bring in no sign bits.
      final int first = data[index] & 0xFF;
      // Absent bytes count as zero so the partial character before the cut-off still gets
      // well-defined low bits.
      final int second = index + 1 < data.length ? data[index + 1] & 0xFF : 0;
      final int third = index + 2 < data.length ? data[index + 2] & 0xFF : 0;
      result.append(BASE64_URL_ALPHABET[first >> 2]);
      result.append(BASE64_URL_ALPHABET[((first & 0x3) << 4) | (second >> 4)]);
      if (index + 1 < data.length) {
        result.append(BASE64_URL_ALPHABET[((second & 0xF) << 2) | (third >> 6)]);
      }
      if (index + 2 < data.length) {
        result.append(BASE64_URL_ALPHABET[third & 0x3F]);
      }
    }
    return result.toString();
  }

  // Characters outside the alphabet are skipped
  public static byte[] decodeBase64Url(final String input) {
    // Packs 6 bits per accepted character into value and writes a byte whenever 8 or more bits are
    // pending. Leftover bits under 8 at the end are dropped, which undoes the encoder's unpadded
    // tail. Tracing "_w": 63, then 63<<6|48 = 4080 with 12 bits, so (4080 >> 4) & 0xFF = 0xFF is
    // written and 4 bits remain.
    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    int bits = 0;
    int value = 0;
    for (final char current : input.toCharArray()) {
      final int mapped;
      if (current >= 'A' && current <= 'Z') {
        // The offsets give 'A'..'Z' = 0..25, 'a'..'z' = 26..51 (97 - 71) and '0'..'9' = 52..61 (48
        // + 4).
        mapped = current - 65;
      } else if (current >= 'a' && current <= 'z') {
        mapped = current - 71;
      } else if (current >= '0' && current <= '9') {
        mapped = current + 4;
      } else if (current == '-') {
        mapped = 62;
      } else if (current == '_') {
        mapped = 63;
      } else {
        continue;
      }
      // Older bits eventually shift past 32 bits, but only the low bits + 8 (at most 14) bits are
      // ever read, so the output is unaffected.
      value = (value << 6) | mapped;
      bits += 6;
      if (bits >= 8) {
        bits -= 8;
        output.write((value >> bits) & 0xFF);
      }
    }
    return output.toByteArray();
  }


  // Encodes the arguments as a CBOR array of strings, byte strings and unsigned integers
  public static byte[] encodeCbor(final int itemCount, final Object... arguments) throws IOException {
    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    // Under the CBOR standard, major type 4 is an array head, so itemCount is the item count that
    // decoders expect to follow.
    writeCborHead(output, 4, itemCount);
    // The head carries itemCount exactly as passed, not the number of arguments, so the caller
    // must keep the two equal for the array to decode.
    for (final Object argument : arguments) {
      final byte[] bytes;
      if (argument instanceof String) {
        // The text-string head (major type 3) takes the UTF-8 byte count, not the char count.
        bytes = ((String) argument).getBytes(StandardCharsets.UTF_8);
        writeCborHead(output, 3, bytes.length);
        output.write(bytes);
      } else if (argument instanceof byte[]) {
        bytes = (byte[]) argument;
        // Byte strings use major type 2 and are written unchanged after their length head.
        writeCborHead(output, 2, bytes.length);
        output.write(bytes);
      } else {
        // Integer and Long both become a long with a major type 0 head; any other type, null
        // included, fails below with IllegalArgumentException.
        final long value;
        if (argument instanceof Integer) {
          value = (Integer) argument;
        } else if (argument instanceof Long) {
          value = (Long) argument;
        } else {
          throw new IllegalArgumentException("cbor type");
        }
        writeCborHead(output, 0, value);
      }
    }
    return output.toByteArray();
  }

  public static void writeCborHead(final ByteArrayOutputStream output, final int major,
                                   final long value) {
    // The major type fills the top 3 bits of the initial byte. Values under 24 fit in the low 5
    // bits; otherwise 24, 25 or 26 there announce a 1-, 2- or 4-byte big-endian value that
    // follows. Example: major 3 with 30 gives 0x78, then 0x1E.
    final int prefix = major << 5;
    if (value < 24L) {
      output.write(prefix | (int) value);
    } else if (value <= 255L) {
      output.write(prefix | 24);
      output.write((int) value);
    } else if (value <= 65535L) {
      output.write(prefix | 25);
      // write(int) keeps only the low 8 bits, so each shift selects one byte of the value.
      output.write((int) (value >> 8));
      output.write((int) value);
    } else {
      output.write(prefix | 26);
      output.write((int) (value >> 24));
      output.write((int) (value >> 16));
      output.write((int) (value >> 8));
      output.write((int) value);
    }
  }

  /**
   * Assembles bytes offset..offset+3 with the first as least significant, so the array needs 4
   * bytes from offset. {1,0,0,0} gives 1, and a set high bit in the last byte makes the result
   * negative.
   */
  public static int readIntLe(final int offset, final byte[] data) {
    return (data[offset] & 0xFF)
        | ((data[offset + 1] & 0xFF) << 8)
        | ((data[offset + 2] & 0xFF) << 16)
        | ((data[offset + 3] & 0xFF) << 24);
  }

  public static void writeShortLe(final ByteArrayOutputStream output, final int value)
      throws IOException {
    // Writes the low byte first and discards bits above 16, so 0x1234 is written as 0x34, 0x12.
    output.write(value & 0xFF);
    output.write((value >>> 8) & 0xFF);
  }

  public static void writeIntLe(final ByteArrayOutputStream output, final long value)
      throws IOException {
    // Writes the low 32 bits, least significant first; the masks make >>> and >> equivalent here.
    output.write((int) (value & 0xFF));
    output.write((int) ((value >>> 8) & 0xFF));
    output.write((int) ((value >>> 16) & 0xFF));
    output.write((int) ((value >>> 24) & 0xFF));
  }

  public static ServerRegistration fetchFmoRegistration(
      final String preferredBrokerHost) throws IOException {
    // Both timestamps bracket the exchange. Reading the Date header below is what makes
    // HttpURLConnection connect and send the request.
    final long before = System.currentTimeMillis();
    final HttpURLConnection connection =
        (HttpURLConnection) new URL("https://registry.example/fmo/ping").openConnection();
    connection.setUseCaches(false);
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(15000);
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("Cache-Control", "no-cache");
    connection.setRequestProperty("Pragma", "no-cache");
    // Defaults to 0 when the header is absent or unparsable, and the offset check below treats 0
    // as no date.
    final long serverDate = connection.getHeaderFieldDate("Date", 0L);
    final JsonObject response;
    // try-with-resources closes the stream even if parsing throws.
    try (final InputStream input = connection.getInputStream()) {
      response = JsonParser.parseString(readStreamUtf8(input)).getAsJsonObject();
    }
    final long after = System.currentTimeMillis();
    // The reply must carry ok = true and a server object; otherwise the call fails with an
    // IOException.
    if (!response.has("ok") || !response.get("ok").getAsBoolean()
        || !response.has("server")) {
      throw new IOException("FMO 注册服务无响应");
    }
    final JsonObject server = response.getAsJsonObject("server");
    final ServerRegistration info = new ServerRegistration();
    // uid, callsign and certFingerprint have no default. Gson returns null for a missing key, so
    // the call then fails with a NullPointerException.
    info.serverUid = server.get("uid").getAsInt();
    info.serverCallsign = server.get("callsign").getAsString();
    info.fingerprint = server.get("certFingerprint").getAsString();
    // Broker fields fall back to the caller's host and to port 1883. The auth host and port fall
    // back to those resolved values, so these lines must keep this order.
    info.host = server.has("mqttHost") ? server.get("mqttHost").getAsString() : preferredBrokerHost;
    info.port = server.has("mqttPort") ? server.get("mqttPort").getAsInt() : 1883;
    info.authHost = server.has("authHost") ? server.get("authHost").getAsString() : info.host;
    info.authPort = server.has("authPort") ? server.get("authPort").getAsInt() : info.port;
    // Server clock offset against the middle of the request, kept only within a week
    if (serverDate > 0L) {
      // The midpoint assumes equal delay each way: before 1000, after 1400 and a server date of
      // 5000 give 5000 - 1200 = 3800 ms.
      final long offset = serverDate - ((before + after) / 2L);
      // Seven days is 604,800,000 ms; a larger offset leaves clockOffset unchanged.
      if (Math.abs(offset) <= 7L * 24L * 60L * 60L * 1000L) {
        info.clockOffset = offset;
      }
    }
    return info;
  }

  /**
   * Collects the whole body before decoding, so a multi-byte UTF-8 sequence split across 4096-byte
   * reads stays intact. The loop ends when read returns -1 at end of stream.
   */
  public static String readStreamUtf8(final InputStream input) throws IOException {
    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    final byte[] buffer = new byte[4096];
    int count;
    while ((count = input.read(buffer)) > 0) {
      output.write(buffer, 0, count);
    }
    return new String(output.toByteArray(), StandardCharsets.UTF_8);
  }

}
