/* Stand-in for the Media3 player library (androidx.media3), which Maven Central does not serve: state assertions. */
package check;

public final class Checks {
    public static void checkState(boolean expression) {
        if (!expression) throw new IllegalStateException();
    }
}
