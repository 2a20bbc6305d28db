/* Stand-in for the Media3 player library (androidx.media3), which Maven Central does not serve: one step of the audio processing chain. */
package effects;

public interface SampleProcessor {}
