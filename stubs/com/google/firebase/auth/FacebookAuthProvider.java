// Stand-in for com.google.firebase.auth.FacebookAuthProvider (Firebase Auth): a Facebook access token gives a
// credential for the user it stands for (Facebook tells no name or e-mail here).
package com.google.firebase.auth;

public class FacebookAuthProvider {
    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential("facebook.com", accessToken, null, null);
    }
}
