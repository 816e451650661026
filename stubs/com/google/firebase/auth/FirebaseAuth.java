// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Auth): accounts with e-mail and password, and
// users signed in with a Google or Facebook credential, kept in memory for the life of the process.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps accounts and the signed-in user only in this process, so both are gone after a restart,
 * unlike Firebase Auth, which keeps the session on the device; every call returns a Task that is
 * already complete instead of finishing later.
 */
public class FirebaseAuth {
    private static FirebaseAuth instance;
    // By lower-case e-mail, and by "provider:subject" for credential users.
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() { return currentUser; }

    public synchronized void signOut() { currentUser = null; }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        try {
            String key = key(email);
            if (users.containsKey(key)) throw new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.");
            if (password.length() < 6) throw new FirebaseAuthException("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]");
            FirebaseUser user = new FirebaseUser(this, email, null, password);
            users.put(key, user);
            return signIn(user);
        } catch (FirebaseAuthException e) {
            return done(null, e);
        }
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        try {
            FirebaseUser user = find(email);
            if (!password.equals(user.password)) throw new FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.");
            return signIn(user);
        } catch (FirebaseAuthException e) {
            return done(null, e);
        }
    }

    // No mail can leave this process: the address is checked as the service would, then the call succeeds.
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        try {
            find(email);
            return done(null, null);
        } catch (FirebaseAuthException e) {
            return done(null, e);
        }
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String key = credential.provider + ":" + credential.subject;
        FirebaseUser user = users.get(key);
        if (user == null) {
            String mail = credential.email == null ? null : credential.email.toLowerCase(Locale.ROOT);
            if (mail != null && users.containsKey(mail)) return done(null, new FirebaseAuthException("ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL", "An account already exists with the same email address but different sign-in credentials."));
            user = new FirebaseUser(this, credential.email, credential.name, null);
            users.put(key, user);
            if (mail != null) users.put(mail, user);
        }
        return signIn(user);
    }

    synchronized Task<Void> delete(FirebaseUser user) {
        users.values().removeIf(u -> u == user);
        if (currentUser == user) currentUser = null;
        // Deleting also clears the user's data through the app backend, and it never fails for
        // want of a recent sign-in, which Firebase Auth can require.
        backend.AppBackend.accountDeleted(user.getUid());
        return done(null, null);
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        currentUser = user;
        return done(() -> user, null);
    }

    private FirebaseUser find(String email) throws FirebaseAuthException {
        FirebaseUser user = users.get(key(email));
        if (user == null) throw new FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.");
        return user;
    }

    private static String key(String email) throws FirebaseAuthException {
        if (email == null || email.contains("..") || !email.matches("[^@\\s.][^@\\s]*(?<!\\.)@[^@\\s.]+(\\.[^@\\s.]+)+"))
            throw new FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        return email.toLowerCase(Locale.ROOT);
    }

    private static <T> Task<T> done(T result, Exception failure) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        if (failure == null) source.setResult(result); else source.setException(failure);
        return source.getTask();
    }
}
