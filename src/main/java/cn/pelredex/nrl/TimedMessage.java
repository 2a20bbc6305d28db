/*
 * Immutable record pairing a name with a timestamp and a kind code, all set once.
 */
package cn.pelredex.nrl;

public final class TimedMessage {

    public final String name;

    public final long timestamp;

    public final int kind;

    public TimedMessage(String name, long timestamp, int kind) {
        this.kind = kind;
        this.name = name;
        this.timestamp = timestamp;
    }
}
