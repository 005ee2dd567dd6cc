/*
 * Serves the module's settings and takes status reports through a content provider open only to
 * the module's own uid and to the Simeji app's uid. query returns one row with enabled and epoch
 * from the "config" preferences. call accepts only "status", checks the state against a fixed set,
 * stores it with timing data in the "status" preferences and notifies observers of STATUS_URI.
 * Inserts, deletes and updates throw UnsupportedOperationException.
 */
package net.renvezo.simejiclean;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.Set;

public final class ConfigProvider extends ContentProvider {
    public static final Uri URI = Uri.parse("content://net.renvezo.simejiclean.config");
    static final String HOST = "com.adamrocker.android.input.simeji";
    static final Uri STATUS_URI = Uri.withAppendedPath(URI, "status");

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * If the host package lookup fails, for example when Simeji is not installed, the catch falls
     * through to the SecurityException.
     */
    private void authorize() {
        int uid = Binder.getCallingUid();
        if (uid != android.os.Process.myUid()) {
            try {
                if (uid == getContext().getPackageManager().getApplicationInfo(HOST, 0).uid)
                    return;
            } catch (Exception ignored) {}
            throw new SecurityException("Simeji or module app only");
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        authorize();
        SharedPreferences pref = getContext().getSharedPreferences("config", Context.MODE_PRIVATE);
        MatrixCursor cursor = new MatrixCursor(new String[]{"enabled", "epoch"});
        // With nothing saved, the row reads enabled 1 and epoch 0.
        cursor.addRow(new Object[]{
                pref.getBoolean("enabled", true) ? 1 : 0,
                pref.getLong("epoch", 0)
        });
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        authorize();
        if (!"status".equals(method) || extras == null)
            throw new IllegalArgumentException("Unknown method");
        // A missing state becomes "error", which is in the accepted set.
        String state = extras.getString("state", "error");
        if (!Set.of("ready", "blocked", "off", "unsupported", "error", "protected")
                .contains(state)) throw new IllegalArgumentException("Unknown status");
        // boot estimates the wall-clock boot time; for example, now 1,000,000 ms minus 400,000 ms
        // elapsed gives 600,000. apply writes asynchronously.
        getContext().getSharedPreferences("status", Context.MODE_PRIVATE).edit()
                .putString("state", state)
                .putString("build", extras.getString("build", ""))
                .putLong("boot", System.currentTimeMillis() - SystemClock.elapsedRealtime())
                .putLong("time", SystemClock.elapsedRealtime())
                .putInt("pid", Binder.getCallingPid())
                .apply();
        // Clears the caller identity so the notification is sent as this app, and restores it in
        // finally even if notifyChange throws.
        long token = Binder.clearCallingIdentity();
        try { getContext().getContentResolver().notifyChange(STATUS_URI, null); }
        finally { Binder.restoreCallingIdentity(token); }
        return Bundle.EMPTY;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.item/vnd.simejiclean.config";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
