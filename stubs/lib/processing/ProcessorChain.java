/* Stand-in for the Media3 player library (androidx.media3), which Maven Central does not serve: the audio processors the sink applies, in order. */
package processing;

import effects.SampleProcessor;

public final class ProcessorChain {
    public final SampleProcessor[] processors;

    public ProcessorChain(SampleProcessor[] processors) {
        this.processors = processors;
    }
}
