package cn.pelredex.nrl;

/** A KiwiSDR web-receiver preset: a row with its title and subtitle that opens url when clicked. */
public final class ReceiverPreset {
    public final String title;
    public final String subtitle;
    public final String url;

    public ReceiverPreset(String title, String subtitle, String url) {
        this.title = title;
        this.subtitle = subtitle;
        this.url = url;
    }
}
