// Stand-in for play-services-auth's GoogleSignIn (a sign-in service): the real one needs Google
// Play services, which Robolectric lacks, for its consent screen and for revoking access. This one
// keeps the scopes the user granted in the app's shared preferences; the account, options and
// scope classes are play-services-auth's own. requestPermissions starts SignInConsentActivity (the
// consent screen's stand-in) for a result, as the real one starts its sign-in activity.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import com.google.android.gms.common.api.Scope;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class GoogleSignIn {
    static final String EXTRA_SCOPES = "scopes";
    private static final String PREFERENCES = "google_sign_in";
    private static final String GRANTED_SCOPES = "granted_scopes";

    private GoogleSignIn() {
    }

    /** The signed-in account, with the extension's scopes requested; an account is always given. */
    public static GoogleSignInAccount getAccountForExtension(Context context, GoogleSignInOptionsExtension extension) {
        List<Scope> granted = new ArrayList<>();
        for (String uri : grantedScopes(context)) granted.add(new Scope(uri));
        GoogleSignInAccount account = granted.isEmpty() ? GoogleSignInAccount.createDefault()
                : GoogleSignInAccount.fromAccountAndScopes(new Account("<<default account>>", "com.google"),
                        granted.get(0), granted.toArray(new Scope[0]));
        return account.requestExtraScopes(extension.getImpliedScopes().toArray(new Scope[0]));
    }

    public static boolean hasPermissions(GoogleSignInAccount account, GoogleSignInOptionsExtension extension) {
        return account != null && account.getGrantedScopes().containsAll(extension.getImpliedScopes());
    }

    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account,
            GoogleSignInOptionsExtension extension) {
        ArrayList<String> uris = new ArrayList<>();
        for (Scope scope : extension.getImpliedScopes()) uris.add(scope.getScopeUri());
        activity.startActivityForResult(new Intent(activity, SignInConsentActivity.class)
                .putStringArrayListExtra(EXTRA_SCOPES, uris), requestCode);
    }

    /**
     * The options are ignored here, unlike play-services-auth, where the client signs in with the
     * options it is given.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    static Set<String> grantedScopes(Context context) {
        return new HashSet<>(preferences(context).getStringSet(GRANTED_SCOPES, new HashSet<>()));
    }

    static void setGrantedScopes(Context context, Set<String> scopes) {
        preferences(context).edit().putStringSet(GRANTED_SCOPES, scopes).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
