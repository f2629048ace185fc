package androidx.lifecycle.viewmodel.savedstate;

/**
 * Convenience constants needed by this library.
 */
public final class R {

    private R() {
    }

    public static final class id {

        private id() {
        }

        public static int view_tree_saved_state_registry_owner = 2131231150;
        public static int view_tree_view_model_store_owner = 2131231151;
    }
}
