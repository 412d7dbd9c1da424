/*
 * Stand-in for strongSwan's org.strongswan.android.data.VpnProfileDataSource.
 * Does: keeps VPN profiles in a small SQLite table, one row per profile, keyed by the
 * profile's own id. insertProfile() stores the profile under that id (a row with the same
 * id is replaced); getVpnProfile(id) reads one back.
 * Does not: update, delete or list profiles, or migrate strongSwan's own database.
 */
package org.strongswan.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class VpnProfileDataSource {
    private static final String KEY_ID = "_id";
    private static final String KEY_NAME = "name";
    private static final String KEY_GATEWAY = "gateway";
    private static final String KEY_VPN_TYPE = "vpn_type";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_CERTIFICATE = "certificate";
    private static final String KEY_USER_CERTIFICATE = "user_certificate";
    private static final String KEY_MTU = "mtu";
    private static final String KEY_PORT = "port";
    private static final String KEY_SPLIT_TUNNELING = "split_tunneling";

    private static final String DATABASE_NAME = "vpn_profiles.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_VPNPROFILE = "vpnprofile";

    private static final String[] ALL_COLUMNS = {
            KEY_ID, KEY_NAME, KEY_GATEWAY, KEY_VPN_TYPE, KEY_USERNAME, KEY_PASSWORD,
            KEY_CERTIFICATE, KEY_USER_CERTIFICATE, KEY_MTU, KEY_PORT, KEY_SPLIT_TUNNELING
    };

    private static final String CREATE_TABLE = "CREATE TABLE " + TABLE_VPNPROFILE + " ("
            + KEY_ID + " INTEGER PRIMARY KEY, "
            + KEY_NAME + " TEXT, "
            + KEY_GATEWAY + " TEXT, "
            + KEY_VPN_TYPE + " TEXT, "
            + KEY_USERNAME + " TEXT, "
            + KEY_PASSWORD + " TEXT, "
            + KEY_CERTIFICATE + " TEXT, "
            + KEY_USER_CERTIFICATE + " TEXT, "
            + KEY_MTU + " INTEGER, "
            + KEY_PORT + " INTEGER, "
            + KEY_SPLIT_TUNNELING + " INTEGER);";

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only version 1 exists.
        }
    }

    private final Context mContext;
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDatabase;

    public VpnProfileDataSource(Context context) {
        mContext = context;
    }

    public VpnProfileDataSource open() {
        if (mDbHelper == null) {
            mDbHelper = new DatabaseHelper(mContext);
            mDatabase = mDbHelper.getWritableDatabase();
        }
        return this;
    }

    public void close() {
        if (mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
            mDatabase = null;
        }
    }

    /** Stores the profile under its own id; returns it, or null if the row was not written. */
    public VpnProfile insertProfile(VpnProfile profile) {
        ContentValues values = new ContentValues();
        // Unlike strongSwan's insertProfile, which lets SQLite choose the id and then sets that
        // new row id on the profile, this stub writes the caller's own id, so a profile left at
        // the default id of -1 is stored under -1, and the profile comes back unchanged.
        values.put(KEY_ID, profile.getId());
        values.put(KEY_NAME, profile.getName());
        values.put(KEY_GATEWAY, profile.getGateway());
        // This stub stores the enum constant name (IKEV2_EAP), whereas strongSwan stores the
        // type's own identifier string, so rows are not interchangeable with a real strongSwan
        // database.
        values.put(KEY_VPN_TYPE,
                profile.getVpnType() == null ? null : profile.getVpnType().name());
        values.put(KEY_USERNAME, profile.getUsername());
        values.put(KEY_PASSWORD, profile.getPassword());
        values.put(KEY_CERTIFICATE, profile.getCertificateAlias());
        values.put(KEY_USER_CERTIFICATE, profile.getUserCertificateAlias());
        values.put(KEY_MTU, profile.getMTU());
        values.put(KEY_PORT, profile.getPort());
        values.put(KEY_SPLIT_TUNNELING, profile.getSplitTunneling());
        long rowId = mDatabase.insertWithOnConflict(TABLE_VPNPROFILE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        return rowId == -1 ? null : profile;
    }

    /** Returns the profile stored under this id, or null if there is none. */
    public VpnProfile getVpnProfile(long id) {
        Cursor cursor = mDatabase.query(TABLE_VPNPROFILE, ALL_COLUMNS, KEY_ID + " = ?",
                new String[]{Long.toString(id)}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            VpnProfile profile = new VpnProfile();
            profile.setId(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_ID)));
            profile.setName(getString(cursor, KEY_NAME));
            profile.setGateway(getString(cursor, KEY_GATEWAY));
            profile.setVpnType(getVpnType(cursor));
            profile.setUsername(getString(cursor, KEY_USERNAME));
            profile.setPassword(getString(cursor, KEY_PASSWORD));
            profile.setCertificateAlias(getString(cursor, KEY_CERTIFICATE));
            profile.setUserCertificateAlias(getString(cursor, KEY_USER_CERTIFICATE));
            profile.setMTU(getInteger(cursor, KEY_MTU));
            profile.setPort(getInteger(cursor, KEY_PORT));
            profile.setSplitTunneling(getInteger(cursor, KEY_SPLIT_TUNNELING));
            return profile;
        } finally {
            cursor.close();
        }
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    private static Integer getInteger(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getInt(index);
    }

    private static VpnType getVpnType(Cursor cursor) {
        String name = getString(cursor, KEY_VPN_TYPE);
        if (name == null) {
            return null;
        }
        try {
            return VpnType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
