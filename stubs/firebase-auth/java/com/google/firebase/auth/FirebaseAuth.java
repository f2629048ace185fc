/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth is not served here, and a
 * sign-in service is not rebuilt). Only the members the app calls. The accounts are kept in memory
 * on this machine: each user has a "firebase" provider entry and one per linked provider, and a
 * credential belongs to the user whose entry holds it. The signed-in user belongs to the
 * FirebaseApp, as on a device. Tasks are the real play-services-tasks ones.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {

    /** Every account on this machine. */
    static final List<FirebaseUser> accounts = new ArrayList<>();

    private static FirebaseAuth instance;

    private final FirebaseApp app;
    private FirebaseUser currentUser;

    private FirebaseAuth(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseAuth(app);
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInAnonymously() {
        currentUser = newAccount();
        return Tasks.forResult(new AuthResult(currentUser));
    }

    /** Signs in the user who holds the credential, or a new user who then holds it. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        FirebaseUser holder = holderOf(credential);
        if (holder == null) {
            holder = newAccount();
            holder.link(credential);
        }
        currentUser = holder;
        return Tasks.forResult(new AuthResult(holder));
    }

    static FirebaseUser holderOf(AuthCredential credential) {
        synchronized (accounts) {
            for (FirebaseUser user : accounts) {
                if (user.holds(credential)) {
                    return user;
                }
            }
        }
        return null;
    }

    private static FirebaseUser newAccount() {
        FirebaseUser user = new FirebaseUser();
        synchronized (accounts) {
            accounts.add(user);
        }
        return user;
    }
}
