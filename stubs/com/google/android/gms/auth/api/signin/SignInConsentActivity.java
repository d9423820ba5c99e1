// Stand-in for Google Play services' sign-in consent screen (a sign-in service, see GoogleSignIn):
// the user accepts, so the scopes asked for are granted to the app and the activity that asked
// gets RESULT_OK, as from the real consent screen.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.os.Bundle;
import java.util.List;
import java.util.Set;

public class SignInConsentActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> asked = getIntent().getStringArrayListExtra(GoogleSignIn.EXTRA_SCOPES);
        Set<String> granted = GoogleSignIn.grantedScopes(this);
        if (asked != null) granted.addAll(asked);
        GoogleSignIn.setGrantedScopes(this, granted);
        setResult(RESULT_OK);
        finish();
    }
}
