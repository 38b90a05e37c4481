package ai.nreal.glasses.control;

public abstract class CastGuard {

    // Stands in for a cast that can only succeed on null.
    public static void failCast(Object obj) {

        // Null passes silently; any other object, whatever its type, throws ClassCastException.
        if (obj != null) {

            throw new ClassCastException();
        }
    }
}
