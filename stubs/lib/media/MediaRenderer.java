/* Stand-in for the Media3 player library (androidx.media3), which Maven Central does not serve: one renderer of the player's set. */
package media;

public interface MediaRenderer {}
