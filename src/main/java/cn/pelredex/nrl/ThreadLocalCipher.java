package cn.pelredex.nrl;

import javax.crypto.Cipher;

/** One AES-GCM cipher per thread, initialised per packet by the caller; null where none exists. */
public final class ThreadLocalCipher extends ThreadLocal<Cipher> {
    @Override
    protected Cipher initialValue() {
        try {
            return Cipher.getInstance("AES/GCM/NoPadding");
        } catch (Exception e) {
            return null;
        }
    }
}
