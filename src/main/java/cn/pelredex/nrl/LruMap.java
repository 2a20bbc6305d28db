/*
 * LinkedHashMap capped by mode: mode 0 keeps 96 entries, and any other mode keeps 256.
 */
package cn.pelredex.nrl;

import java.util.LinkedHashMap;
import java.util.Map;

/** 超过容量上限时淘汰最旧条目的 LinkedHashMap。 */
public final class LruMap extends LinkedHashMap {
  public final int mode;

  public LruMap(int initialCapacity, float loadFactor, boolean accessOrder, int mode) {
    super(initialCapacity, loadFactor, accessOrder);
    this.mode = mode;
  }

  @Override
  public boolean removeEldestEntry(Map.Entry eldest) {
    // Returning true after an insert removes the eldest entry, which is the least recently used
    // one when accessOrder is true.
    return switch (mode) {
      case 0 -> size() > 96;
      default -> size() > 256;
    };
  }
}
