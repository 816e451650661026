// Stand-in for com.google.firebase.auth.AuthCredential (Firebase Auth): a sign-in service's proof of a user
// (provider id, the user's id there, and the e-mail and name the service tells, if any).
package com.google.firebase.auth;

public class AuthCredential {
    final String provider, subject, email, name;

    AuthCredential(String provider, String subject, String email, String name) {
        this.provider = provider;
        this.subject = subject;
        this.email = email;
        this.name = name;
    }
}
