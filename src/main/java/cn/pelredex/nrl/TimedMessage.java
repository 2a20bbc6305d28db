package cn.pelredex.nrl;

/**
 * Immutable record; all three values are stored as given.
 */
public final class TimedMessage {

    public final String name;

    public final long timestamp;

    public final int kind;

    public TimedMessage(String text_, long timestamp_, int kind_) {
        this.kind = kind_;
        this.name = text_;
        this.timestamp = timestamp_;
    }
}
