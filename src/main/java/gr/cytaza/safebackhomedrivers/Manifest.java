/*
 * Holds the app's C2D_MESSAGE permission name as a constant for code to reference.
 */
package gr.cytaza.safebackhomedrivers;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE =
                "gr.cytaza.safebackhomedrivers.permission.C2D_MESSAGE";
    }
}
