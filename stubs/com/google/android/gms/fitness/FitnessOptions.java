// Stand-in for play-services-fitness (not served): the Google Fit access an app asks for, as the
// OAuth scopes that sign-in must grant.
package com.google.android.gms.fitness;

import android.os.Bundle;
import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.data.DataType;
import devices.DeviceInput;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class FitnessOptions implements GoogleSignInOptionsExtension {
    public static final int ACCESS_READ = 0;
    public static final int ACCESS_WRITE = 1;

    static {
        // The app reaches Google Fit here first (every job but connect and disconnect asks for
        // options), so Google Fit takes what other apps write (`device fit ...`) from then on.
        DeviceInput.register("fit", Fitness::onInput);
    }

    private final Set<Scope> scopes;

    private FitnessOptions(Set<Scope> scopes) {
        this.scopes = scopes;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public int getExtensionType() {
        return FITNESS;
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        ArrayList<String> uris = new ArrayList<>();
        for (Scope scope : scopes) uris.add(scope.getScopeUri());
        bundle.putStringArrayList("scopes", uris);
        return bundle;
    }

    @Override
    public List<Scope> getImpliedScopes() {
        return new ArrayList<>(scopes);
    }

    public static final class Builder {
        private final Set<Scope> scopes = new LinkedHashSet<>();

        public Builder addDataType(DataType dataType, int access) {
            scopes.add(new Scope(dataType.getScope(access == ACCESS_WRITE)));
            return this;
        }

        public Builder accessSleepSessions(int access) {
            return addDataType(DataType.TYPE_SLEEP_SEGMENT, access);
        }

        public Builder accessActivitySessions(int access) {
            return addDataType(DataType.TYPE_ACTIVITY_SEGMENT, access);
        }

        public FitnessOptions build() {
            return new FitnessOptions(scopes);
        }
    }
}
