// Stand-in for play-services-fitness (not served): the app's Google Fit configuration. The app
// holds no subscriptions or registrations here, so disabling Fit has nothing more to remove;
// access itself is revoked through sign-in.
package com.google.android.gms.fitness;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ConfigClient {
    ConfigClient() {
    }

    /**
     * Removes nothing and completes at once, unlike play-services-fitness, where disableFit also
     * revokes the app's granted OAuth access.
     */
    public Task<Void> disableFit() {
        return Tasks.forResult(null);
    }
}
