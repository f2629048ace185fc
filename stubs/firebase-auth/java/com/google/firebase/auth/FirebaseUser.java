/* Stand-in for Firebase Authentication's signed-in user: see FirebaseAuth. */
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FirebaseUser {

    private final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    private final List<Entry> providerData = new ArrayList<>();

    FirebaseUser() {
        providerData.add(new Entry("firebase", uid));
    }

    public String getUid() {
        return uid;
    }

    /** Anonymous while no sign-in provider is linked. */
    public boolean isAnonymous() {
        return providerData.size() == 1;
    }

    public List<? extends UserInfo> getProviderData() {
        return new ArrayList<>(providerData);
    }

    /**
     * The task comes back already complete and nothing goes over a network, unlike Firebase, where
     * linking finishes later, after a round trip to its servers.
     */
    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        FirebaseUser holder = FirebaseAuth.holderOf(credential);
        if (holder != null && holder != this) {
            return Tasks.forException(new FirebaseAuthUserCollisionException(
                "This credential is already associated with a different user account."));
        }
        if (holder == null) {
            link(credential);
        }
        return Tasks.forResult(new AuthResult(this));
    }

    public Task<AuthResult> unlink(String providerId) {
        for (Entry entry : providerData) {
            if (!entry.providerId.equals("firebase") && entry.providerId.equals(providerId)) {
                providerData.remove(entry);
                return Tasks.forResult(new AuthResult(this));
            }
        }
        return Tasks.forException(new FirebaseException("No provider " + providerId + " is linked to this user."));
    }

    void link(AuthCredential credential) {
        providerData.add(new Entry(credential.getProvider(), credential.token));
    }

    boolean holds(AuthCredential credential) {
        for (Entry entry : providerData) {
            if (entry.providerId.equals(credential.getProvider()) && entry.uid.equals(credential.token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This stub always gives null, even for a user with a linked provider; Firebase gives the
     * account's email when it has one.
     */
    public String getEmail() {
        return null;
    }

    public String getPhoneNumber() {
        return null;
    }

    /** One provider entry: the provider id and the user's id at that provider. */
    private static final class Entry implements UserInfo {
        final String providerId;
        final String uid;

        Entry(String providerId, String uid) {
            this.providerId = providerId;
            this.uid = uid;
        }

        @Override
        public String getProviderId() {
            return providerId;
        }

        @Override
        public String getUid() {
            return uid;
        }

        @Override
        public String getDisplayName() {
            return null;
        }

        @Override
        public String getEmail() {
            return null;
        }

        @Override
        public String getPhoneNumber() {
            return null;
        }

        @Override
        public Uri getPhotoUrl() {
            return null;
        }
    }
}
