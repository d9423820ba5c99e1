// Stand-in for play-services-auth's GoogleSignInClient (a sign-in service; see GoogleSignIn):
// revoking access takes back every scope the user granted to the app.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.HashSet;

public class GoogleSignInClient {
    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    /**
     * Already complete when returned, unlike play-services-auth, whose task completes only after
     * Google's servers revoke access.
     */
    public Task<Void> revokeAccess() {
        GoogleSignIn.setGrantedScopes(context, new HashSet<>());
        return Tasks.forResult(null);
    }
}
