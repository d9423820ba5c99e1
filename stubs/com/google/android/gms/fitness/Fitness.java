// Stand-in for play-services-fitness (not served): the entry to the Google Fit clients. Google
// Fit's store is kept in memory, one for each application (this device's store): data points and
// sessions are kept as they are inserted, and reads answer from them by type and time range. As in
// Google Fit, the app reads or writes a data type only with its scope granted to the account it
// gives (failing with status 4 otherwise). What other apps on the phone write to it is handed in
// with `device fit <event> <json>` (onInput).
package com.google.android.gms.fitness;

import android.app.ActivityThread;
import android.content.Context;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.HealthDataTypes;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Fitness {
    /**
     * Weakly keyed by application context, so a store lasts only as long as that context; Google
     * Fit keeps data beyond the app's process.
     */
    private static final Map<Context, Store> STORES = new WeakHashMap<>();

    private Fitness() {
    }

    public static HistoryClient getHistoryClient(Context context, GoogleSignInAccount account) {
        return new HistoryClient(store(context), account.getGrantedScopes());
    }

    public static SessionsClient getSessionsClient(Context context, GoogleSignInAccount account) {
        return new SessionsClient(store(context), context.getPackageName(), account.getGrantedScopes());
    }

    /**
     * The account is ignored here, unlike play-services-fitness, where the client acts for that
     * account.
     */
    public static ConfigClient getConfigClient(Context context, GoogleSignInAccount account) {
        return new ConfigClient();
    }

    private static Store store(Context context) {
        synchronized (STORES) {
            Store store = STORES.get(context.getApplicationContext());
            if (store == null) STORES.put(context.getApplicationContext(), store = new Store());
            return store;
        }
    }

    /**
     * Another app on the phone writes to Google Fit (the running application's store), as
     * `device fit <event> <json>` hands it in (times in milliseconds):
     * `data {"package","type","start_time","end_time","value"}` one data point of a data type by its
     * name (such as com.google.weight); value is its first field, other fields by their names;
     * `session {"package","activity","start_time","end_time","data":[data points as above]}` a
     * session (activity "sleep" for a sleep session) with the data recorded in it.
     */
    static void onInput(String event, String json) throws Exception {
        JSONObject input = new JSONObject(json);
        String packageName = input.getString("package");
        Store store = store(ActivityThread.currentApplication());
        switch (event) {
            case "data":
                new HistoryClient(store, null).insertData(dataSet(packageName, input));
                break;
            case "session":
                Session session = new Session.Builder().setActivity(input.getString("activity"))
                        .setIdentifier(packageName + ":" + input.getLong("start_time"))
                        .setStartTime(input.getLong("start_time"), TimeUnit.MILLISECONDS)
                        .setEndTime(input.getLong("end_time"), TimeUnit.MILLISECONDS).build();
                SessionInsertRequest.Builder request = new SessionInsertRequest.Builder().setSession(session);
                JSONArray data = input.optJSONArray("data");
                for (int i = 0; data != null && i < data.length(); i++) {
                    request.addDataSet(dataSet(packageName, data.getJSONObject(i)));
                }
                new SessionsClient(store, packageName, null).insertSession(request.build());
                break;
            default:
                throw new IllegalArgumentException("fit events: data, session");
        }
    }

    private static DataSet dataSet(String packageName, JSONObject point) throws Exception {
        DataSource source = new DataSource.Builder().setAppPackageName(packageName)
                .setDataType(dataType(point.getString("type"))).setType(DataSource.TYPE_RAW).build();
        DataPoint.Builder builder = DataPoint.builder(source).setTimeInterval(point.getLong("start_time"),
                point.getLong("end_time"), TimeUnit.MILLISECONDS);
        List<Field> fields = source.getDataType().getFields();
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            String key = i == 0 && point.has("value") ? "value" : field.toString();
            if (!point.has(key)) continue;
            if (field.getFormat() == Field.FORMAT_INT32) builder.setField(field, point.getInt(key));
            else if (field.getFormat() == Field.FORMAT_FLOAT) builder.setField(field, (float) point.getDouble(key));
            else builder.setField(field, point.getString(key));
        }
        return DataSet.builder(source).add(builder.build()).build();
    }

    /** The data type of that name, among the constants of DataType and HealthDataTypes. */
    private static DataType dataType(String name) throws Exception {
        for (Class<?> holder : new Class<?>[] {DataType.class, HealthDataTypes.class}) {
            for (java.lang.reflect.Field constant : holder.getFields()) {
                Object type = constant.get(null);
                if (type instanceof DataType && ((DataType) type).getName().equals(name)) return (DataType) type;
            }
        }
        throw new IllegalArgumentException("no data type named " + name);
    }

    /** What Google Fit keeps: every inserted data point, and each session with its app and data sets. */
    static final class Store {
        final List<DataPoint> dataPoints = new ArrayList<>();
        final List<SessionRecord> sessions = new ArrayList<>();
    }

    static final class SessionRecord {
        final String packageName;
        final Session session;
        final List<DataSet> dataSets;

        SessionRecord(String packageName, Session session, List<DataSet> dataSets) {
            this.packageName = packageName;
            this.session = session;
            this.dataSets = dataSets;
        }
    }

    /**
     * Google Fit's failure of a read or write of data whose scope is not granted, or null when the
     * granted scopes (null for another app, with its own access) hold each type's scope.
     */
    static <T> Task<T> unlessGranted(Set<Scope> granted, Collection<DataType> types, boolean write) {
        for (DataType type : types) {
            if (granted != null && !granted.contains(new Scope(type.getScope(write)))) {
                return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED,
                        "The user must be signed in to make this API call.")));
            }
        }
        return null;
    }

    /** Whether an interval (in nanoseconds) and the range [start, end] share a moment. */
    static boolean overlaps(long startNanos, long endNanos, long start, long end) {
        return startNanos <= end && endNanos >= start;
    }
}
