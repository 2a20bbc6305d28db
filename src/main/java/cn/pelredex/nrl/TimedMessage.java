package cn.pelredex.nrl;

/**
 * Immutable record; all three values are stored as given.
 */
public final class TimedMessage {

    public final String text;

    public final long timestamp;

    public final int kind;

    public TimedMessage(String text_, long timestamp_, int kind_) {
        this.kind = kind_;
        this.text = text_;
        this.timestamp = timestamp_;
    }
}
