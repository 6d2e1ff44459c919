/*
 * Holds the name string of the app's C2D_MESSAGE permission.
 */
package tw.com.garrazo.fff;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="tw.com.garrazo.fff.permission.C2D_MESSAGE";
    }
}
