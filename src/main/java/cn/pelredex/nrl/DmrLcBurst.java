package cn.pelredex.nrl;

/**
 * Builds the 33-byte DMR data burst HbpClient sends as a voice LC header (data type 1) or a
 * terminator with LC (data type 2), ETSI TS 102 361-1: the full LC (group call, dst, src) with its
 * RS(12,9) parity masked by data type, BPTC(196,96) coded and interleaved, split around the
 * Golay(20,8) slot type and the 48-bit BS data sync.
 */
public final class DmrLcBurst {
    private static final long DATA_SYNC = 0xDFF57D75DF5DL;

    private DmrLcBurst() {
    }

    /** Only the low 4 bits of colourCode are carried, in the slot type. */
    public static byte[] build(boolean terminator, int srcId, int dstId, int colourCode) {
        byte[] lc = new byte[12];
        lc[3] = (byte) (dstId >> 16); lc[4] = (byte) (dstId >> 8); lc[5] = (byte) dstId;
        lc[6] = (byte) (srcId >> 16); lc[7] = (byte) (srcId >> 8); lc[8] = (byte) srcId;
        int p0 = 0, p1 = 0, p2 = 0;
        // RS(12,9) over GF(2^8)/0x11D, generator (x+a)(x+a^2)(x+a^3) = x^3 + 14x^2 + 56x + 64.
        for (int i = 0; i < 9; i++) {
            int fb = (lc[i] & 0xFF) ^ p0;
            p0 = p1 ^ gmul(fb, 14);
            p1 = p2 ^ gmul(fb, 56);
            p2 = gmul(fb, 64);
        }
        int mask = terminator ? 0x99 : 0x96;
        lc[9] = (byte) (p0 ^ mask); lc[10] = (byte) (p1 ^ mask); lc[11] = (byte) (p2 ^ mask);

        // BPTC(196,96): 13 x 15 matrix after the reserved bit 0; rows 0-8 carry data + Hamming(15,11),
        // rows 9-12 the Hamming(13,9) column parity; bit 0 and the first three of row 0 stay zero.
        boolean[] m = new boolean[196];
        int bit = 0;
        for (int pos = 4; pos < 136; pos++) {
            if (pos >= 12 && (pos - 1) % 15 >= 11) continue;
            m[pos] = ((lc[bit >> 3] >> (7 - (bit & 7))) & 1) != 0;
            bit++;
        }
        for (int row = 0; row < 9; row++) {
            int o = 1 + row * 15;
            m[o + 11] = xorBits(m, o, 0, 1, 2, 3, 5, 7, 8);
            m[o + 12] = xorBits(m, o, 1, 2, 3, 4, 6, 8, 9);
            m[o + 13] = xorBits(m, o, 2, 3, 4, 5, 7, 9, 10);
            m[o + 14] = xorBits(m, o, 0, 1, 2, 4, 6, 7, 10);
        }
        for (int col = 0; col < 15; col++) {
            boolean[] c = new boolean[13];
            for (int r = 0; r < 9; r++) c[r] = m[1 + col + r * 15];
            c[9] = xorBits(c, 0, 0, 1, 3, 5, 6);
            c[10] = xorBits(c, 0, 0, 1, 2, 4, 6, 7);
            c[11] = xorBits(c, 0, 0, 1, 2, 3, 5, 7, 8);
            c[12] = xorBits(c, 0, 0, 2, 4, 5, 8);
            for (int r = 9; r < 13; r++) m[1 + col + r * 15] = c[r];
        }
        boolean[] info = new boolean[196];
        for (int i = 0; i < 196; i++) info[(i * 181) % 196] = m[i];

        int slotType = (((colourCode & 0x0F) << 4) | (terminator ? 2 : 1)) & 0xFF;
        slotType = (slotType << 12) | golayParity(slotType);
        byte[] out = new byte[33];
        for (int i = 0; i < 264; i++) {
            boolean v;
            if (i < 98) v = info[i];
            else if (i < 108) v = ((slotType >> (19 - (i - 98))) & 1) != 0;
            else if (i < 156) v = ((DATA_SYNC >> (47 - (i - 108))) & 1) != 0;
            else if (i < 166) v = ((slotType >> (9 - (i - 156))) & 1) != 0;
            else v = info[i - 68];
            if (v) out[i >> 3] |= (byte) (0x80 >> (i & 7));
        }
        return out;
    }

    private static boolean xorBits(boolean[] b, int off, int... idx) {
        boolean r = false;
        for (int i : idx) r ^= b[off + i];
        return r;
    }

    /** 12 parity bits of the extended Golay(24,12) code (g = 0xC75) shortened to 8 data bits. */
    private static int golayParity(int data) {
        int rem = data << 11;
        for (int i = 22; i >= 11; i--) if ((rem & (1 << i)) != 0) rem ^= 0xC75 << (i - 11);
        int parity = (rem & 0x7FF) << 1;
        return parity | (Integer.bitCount((data << 11) | rem) & 1);
    }

    private static int gmul(int a, int b) {
        int r = 0;
        while (b != 0) {
            if ((b & 1) != 0) r ^= a;
            a <<= 1;
            if ((a & 0x100) != 0) a ^= 0x11D;
            b >>= 1;
        }
        return r;
    }
}
