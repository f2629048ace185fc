package androidx.lifecycle.runtime;

/**
 * Convenience class that holds all IDs of the library.
 */
public final class R {

    private R() {
    }

    public static final class id {

        private id() {
        }

        public static int view_tree_lifecycle_owner = 2131231149;
    }
}
