// Stand-in for Google Sign-In's entry point (no Google Play services here). The sign-in screen is
// the caller's: the account comes back in the result Intent, as a JSON extra "googleSignInAccount"
// with email, displayName and photoUrl; no such extra means the sign-in did not succeed.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Auth {
    public static final Object GOOGLE_SIGN_IN_API = new Object();
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();

    public static final class GoogleSignInApi {
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        }

        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            String account = data == null ? null : data.getStringExtra("googleSignInAccount");
            return new GoogleSignInResult(account == null ? null : new GoogleSignInAccount(account));
        }

        public void signOut(GoogleApiClient client) {
            // no Google session is kept here, so there is nothing to end
        }
    }
}
