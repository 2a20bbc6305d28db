/* Stand-in for the Media3 player library (androidx.media3), which Maven Central does not serve: receives a renderer's events. */
package media;

public interface PlayerEventRelay {}
