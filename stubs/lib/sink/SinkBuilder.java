/* Stand-in for the Media3 player library (androidx.media3), which Maven Central does not serve: the audio sink's settings, built once. */
package sink;

import android.content.Context;

import audio.BufferSizePolicy;
import audio.OutputCapabilities;
import offload.OffloadSupport;
import processing.ProcessorChain;

public final class SinkBuilder {
    public final int mode;
    public Context context;
    public OutputCapabilities capabilities;
    public BufferSizePolicy bufferSizePolicy;
    public boolean floatOutput;
    public boolean trackPlaybackParams;
    public boolean built;
    public ProcessorChain processorChain;
    public OffloadSupport offloadSupport;

    public SinkBuilder(int mode) {
        this.mode = mode;
    }
}
