// Stand-in for a Google account as sign-in hands it back: its ID token carries the account's JSON,
// which the Firebase Auth stand-in reads as a real ID token's claims would be read.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String idToken;

    public GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
