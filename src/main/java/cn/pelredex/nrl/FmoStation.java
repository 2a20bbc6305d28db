package cn.pelredex.nrl;

/** An FMO station heard on FMO/TELE; name is its callsign, for sorting. */
public final class FmoStation {
    public final int uid;
    public final String name;
    public final float frequency;
    public final long lastSeen;

    public FmoStation(int uid, String callsign, float frequency, long lastSeen) {
        this.uid = uid;
        this.name = callsign;
        this.frequency = frequency;
        this.lastSeen = lastSeen;
    }
}
