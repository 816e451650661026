// Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Auth): an account of the in-memory FirebaseAuth.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import java.util.UUID;

/**
 * Uids are random and last one process run; Firebase keeps them for good.
 */
public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    final String email, displayName, password;

    FirebaseUser(FirebaseAuth auth, String email, String displayName, String password) {
        this.auth = auth;
        this.email = email;
        this.displayName = displayName;
        this.password = password;
    }

    public String getUid() { return uid; }

    public String getEmail() { return email; }

    public String getDisplayName() { return displayName; }

    public Task<Void> delete() { return auth.delete(this); }
}
