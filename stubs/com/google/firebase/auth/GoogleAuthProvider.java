// Stand-in for com.google.firebase.auth.GoogleAuthProvider (Firebase Auth): a Google ID token (a JWT) gives a
// credential for the user it names (claims sub, email, name); any other token stands for a user of its own.
package com.google.firebase.auth;

import android.util.Base64;
import org.json.JSONObject;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        String token = idToken != null ? idToken : accessToken;
        try {
            JSONObject claims = new JSONObject(new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE), "UTF-8"));
            return new AuthCredential("google.com", claims.getString("sub"), claims.optString("email", null), claims.optString("name", null));
        } catch (Exception notJwt) {
            return new AuthCredential("google.com", token, null, null);
        }
    }
}
