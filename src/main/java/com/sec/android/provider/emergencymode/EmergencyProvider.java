/*
 * Serves a content provider over a SQLite database in which URI codes 1 to 7 each map to one
 * table: package lists, preference pairs, alarms, ecclist rows, and two launcher tables split by
 * an integer mode (0, 1 or 2). DatabaseHelper creates the tables and seeds ecclist and both
 * launcher tables from resources and LauncherAllowedListLoader. The delete, insert, bulkInsert,
 * query and update calls map each URI code to its table and wrap the work in a transaction. A
 * query on the updatetable URI rebuilds the launcher tables for all three modes when the loader's
 * update time differs from the time saved in shared preferences, using appPositionList to track
 * which launcher slots are taken.
 */
package com.sec.android.provider.emergencymode;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.sec.android.emergencymode.Elog;

import java.util.ArrayList;

/**
 * Every CRUD method resolves the URI through s_urlMatcher and works on mOpenHelper's database; a
 * URI code with no case in a method's switch touches no table.
 */
public class EmergencyProvider extends ContentProvider {
    /**
     * Besides tagging logs, this string names the SharedPreferences file opened in onCreate, so
     * changing it loses the stored last update time.
     */
    private static String TAG = "EmergencyProvider";
    private DatabaseHelper mOpenHelper;
    /**
     * Holds one slot per launcher position for the mode currently being rebuilt. A slot's
     * state is 0 when it is free and 1 when it is taken. It is cleared by
     * initAppPosition for each mode, so mode rebuilds must run one after another.
     */
    private ArrayList<PositionInfo> appPositionList = new ArrayList<PositionInfo>();
    /**
     * Holds only the LastUpdateTime long; it is set in onCreate before the helper is built, so the
     * helper's onCreate, which runs later on the first database open, can store into it.
     */
    private SharedPreferences mSP;

    /**
     * Creates the schema on first open and seeds it; it also supplies the ContentValues mappers
     * that the provider's rebuild code reuses through mOpenHelper.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "emergency.db";
        /**
         * Raising this makes onUpgrade run on the next open of an existing database.
         */
        private static final int DATABASE_VERSION = 4;
        private final Context mContext;

        /**
         * Constructor
         *
         * @param context Context
         */
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
            Elog.d(TAG, "DatabaseHelper");
        }


        /**
         * Each create helper drops its table first, so the schema starts empty, and the tables
         * must exist before initDatabase inserts into ecclist, launcherdefault and launcheradd;
         * whitelist, prefsettings, disabledpkg and alarm start with no rows.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            Elog.d(TAG, "creating new longlife database");
            createWhiteListTable(db);
            createPrefSettingTable(db);
            createDisablePkgTable(db);
            createAlarmTable(db);
            createEccTable(db);
            createLauncherDefaultTable(db);
            createLauncherAddTable(db);
            initDatabase(db);
        }

        /**
         * All seed inserts share one transaction. Any exception, such as an ecc_list entry with
         * fewer than three comma fields throwing ArrayIndexOutOfBoundsException, is logged, and
         * the finally ends the transaction without success, rolling back every seed row while the
         * empty tables remain. The last update time is written only after the transaction is
         * marked successful, so on a failure the stored time keeps its old value (0 on a fresh
         * install) and the next updatetable query rebuilds the launcher tables.
         */
        private void initDatabase(SQLiteDatabase db) {
            try {
                db.beginTransaction();

                // Each entry is "mcc,emcall,heatsensing"
                String[] eccList = mContext.getResources().getStringArray(R.array.ecc_list);
                for (String ecc : eccList) {
                    // Only the first three fields are used; any further fields are ignored.
                    String[] splitList = ecc.split(",");
                    db.insert("ecclist", null, mappingForEccList(splitList[0],
                            splitList[1], splitList[2]));
                }

                // Each of modes 0, 1 and 2 gets its default and allowed lists; the load order does
                // not matter because nothing is written until the inserts below.
                LauncherAllowedListLoader launcherListLoader = new LauncherAllowedListLoader(mContext);
                ArrayList<AppInfo> upsmDefaultAppInfos = launcherListLoader.loadDefaultXMLIntoDatabase(1);
                ArrayList<AppInfo> upsmAddAppInfos = launcherListLoader.loadAllowedXMLIntoDatabase(1);

                ArrayList<AppInfo> emDefaultAppInfos = launcherListLoader.loadDefaultXMLIntoDatabase(0);
                ArrayList<AppInfo> emAddAppInfos = launcherListLoader.loadAllowedXMLIntoDatabase(0);

                ArrayList<AppInfo> bcmDefaultAppInfos = launcherListLoader.loadDefaultXMLIntoDatabase(2);
                ArrayList<AppInfo> bcmAddAppInfos = launcherListLoader.loadAllowedXMLIntoDatabase(2);

                for (AppInfo info : upsmDefaultAppInfos) {
                    db.insert("launcherdefault", null, mappingForLauncherDefaultList(info, 1));
                }

                for (AppInfo info : upsmAddAppInfos) {
                    db.insert("launcheradd", null, mappingForLauncherAddList(info, 1));
                }

                for (AppInfo info : emDefaultAppInfos) {
                    db.insert("launcherdefault", null, mappingForLauncherDefaultList(info, 0));
                }

                for (AppInfo info : emAddAppInfos) {
                    db.insert("launcheradd", null, mappingForLauncherAddList(info, 0));
                }

                for (AppInfo info : bcmDefaultAppInfos) {
                    db.insert("launcherdefault", null, mappingForLauncherDefaultList(info, 2));
                }

                for (AppInfo info : bcmAddAppInfos) {
                    db.insert("launcheradd", null, mappingForLauncherAddList(info, 2));
                }
                db.setTransactionSuccessful();

                // Records the loader's time so updateTable() skips a rebuild until that time
                // changes.
                setLastUpdateTime(launcherListLoader.getUpdateTimeOfAppOrCSC());
            } catch (Exception e) {
                Elog.d(TAG, "init Exception e " + e);
            } finally {
                if (db != null)
                    db.endTransaction();
            }
        }

        private ContentValues mappingForEccList(String mcc, String emcall, String heatsensing) {
            ContentValues map = new ContentValues();
            map.put("mcc", mcc);
            map.put("emcall", emcall);
            map.put("heatsensing", heatsensing);

            return map;
        }

        /**
         * Keeps the fixed flag of the loaded entry; used both for seeding and for the defaults
         * reloaded during a rebuild.
         */
        public ContentValues mappingForLauncherDefaultList(AppInfo info, int mode) {
            ContentValues map = new ContentValues();
            map.put("package", info.getPackageName());
            map.put("class", info.getClassName());
            map.put("position", info.getPosition());
            map.put("fixed", info.getFixed());
            map.put("mode", mode);
            return map;
        }

        /**
         * Forces fixed to 0, so a row re-placed by a rebuild stays in the non-fixed group and is
         * re-placed again on the next rebuild rather than deleted with the fixed rows.
         */
        public ContentValues mappingForLauncherDefaultListInfoUpdate(AppInfo info, int mode) {
            ContentValues map = new ContentValues();
            map.put("package", info.getPackageName());
            map.put("class", info.getClassName());
            map.put("mode", mode);
            map.put("position", info.getPosition());
            map.put("fixed", 0);
            return map;
        }

        /**
         * Carries no position, so changing an AppInfo's position after this insert leaves its
         * launcheradd row unchanged.
         */
        public ContentValues mappingForLauncherAddList(AppInfo info, int mode) {
            ContentValues map = new ContentValues();
            map.put("package", info.getPackageName());
            map.put("class", info.getClassName());
            map.put("permission", info.getPermission());
            map.put("mode", mode);
            return map;
        }

        /**
         * With version 4, an existing database of a lower version gets only its mode 0 launcher
         * tables rebuilt; the other modes and tables keep their rows and the stored last update
         * time is not changed.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Elog.d(TAG, "onUpgrade :: update");

            if (oldVersion < newVersion) {
                LauncherAllowedListLoader launcherListLoader = new LauncherAllowedListLoader(mContext);
                updateTable(db, launcherListLoader, 0);
            }
        }

        private void createWhiteListTable(SQLiteDatabase db) {
            Elog.d(TAG, "createWhiteListTable()");

            db.execSQL("DROP TABLE IF EXISTS whitelist");

            // _id INTEGER PRIMARY KEY aliases the SQLite rowid; the other tables keep an implicit
            // rowid, which is what insert returns and appends to the URI.
            String query = "CREATE TABLE whitelist("
                    + "_id INTEGER PRIMARY KEY, "     // 0
                    + "pkg TEXT, "                    // 1
                    + "allowflag INTEGER" + ");";     // 2

            db.execSQL(query);
        }

        private void createPrefSettingTable(SQLiteDatabase db) {
            Elog.d(TAG, "createPrefSettingTable()");

            db.execSQL("DROP TABLE IF EXISTS prefsettings");

            String query = "CREATE TABLE prefsettings("
                    + "pref TEXT, "                  // 0
                    + "value TEXT" + ")";            // 1

            db.execSQL(query);
        }

        private void createDisablePkgTable(SQLiteDatabase db) {
            Elog.d(TAG, "createDisablePkgTable()");

            db.execSQL("DROP TABLE IF EXISTS disabledpkg");

            String query = "CREATE TABLE disabledpkg("
                    + "pkg TEXT, "                   // 0
                    + "value TEXT" + ")";            // 1

            db.execSQL(query);
        }

        private void createAlarmTable(SQLiteDatabase db) {
            Elog.d(TAG, "createAlarmTable()");

            db.execSQL("DROP TABLE IF EXISTS alarm");

            String query = "CREATE TABLE alarm("
                    + "pkg TEXT, "                   // 0
                    + "action TEXT" + ")";           // 1

            db.execSQL(query);
        }

        private void createEccTable(SQLiteDatabase db) {
            Elog.d(TAG, "createEccTable()");

            db.execSQL("DROP TABLE IF EXISTS ecclist");

            String query = "CREATE TABLE ecclist("
                    + "mcc TEXT, "                   // 0
                    + "emcall TEXT, "                // 1
                    + "heatsensing TEXT" + ")";      // 2

            db.execSQL(query);
        }

        private void createLauncherDefaultTable(SQLiteDatabase db) {
            Elog.d(TAG, "createLauncherDefaultTable()");

            db.execSQL("DROP TABLE IF EXISTS launcherdefault");

            String query = "CREATE TABLE launcherdefault("
                    + "package TEXT, "               // 0
                    + "class TEXT, "                 // 1
                    + "position INTEGER, "           // 2
                    + "fixed INTEGER, "              // 3
                    + "mode INTEGER" + ")";          // 4

            db.execSQL(query);
        }

        private void createLauncherAddTable(SQLiteDatabase db) {
            Elog.d(TAG, "createLauncherAddTable()");

            db.execSQL("DROP TABLE IF EXISTS launcheradd");

            String query = "CREATE TABLE launcheradd("
                    + "package TEXT, "               // 0
                    + "class TEXT, "                 // 1
                    + "permission TEXT, "            // 2
                    + "mode INTEGER" + ")";          // 3

            db.execSQL(query);
        }
    }

    /**
     * Codes 1 to 7 each name one table; code 8, updatetable, has no table and only triggers a
     * rebuild through query.
     */
    private static final UriMatcher s_urlMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        s_urlMatcher.addURI("com.sec.android.emergencymode", "whitelist", 1);
        s_urlMatcher.addURI("com.sec.android.emergencymode", "prefsettings", 2);
        s_urlMatcher.addURI("com.sec.android.emergencymode", "disabledpkg", 3);
        s_urlMatcher.addURI("com.sec.android.emergencymode", "alarm", 4);
        s_urlMatcher.addURI("com.sec.android.emergencymode", "ecclist", 5);
        s_urlMatcher.addURI("com.sec.android.emergencymode", "launcherdefault", 6);
        s_urlMatcher.addURI("com.sec.android.emergencymode", "launcheradd", 7);
        s_urlMatcher.addURI("com.sec.android.emergencymode", "updatetable", 8);
    }

    @Override
    public boolean onCreate() {
        Elog.d(TAG, "onCreate");
        // The database itself is not opened here; it opens on the first call that asks mOpenHelper
        // for it.
        mSP = getContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
        mOpenHelper = new DatabaseHelper(getContext());

        Elog.d(TAG, "onCreate Complete");
        return true;
    }

    @Override
    public String getType(Uri url) {
        int match = s_urlMatcher.match(url);
        String type = null;

        switch (match) {
            case 1:
                type = "com.sec.android.emergencymode/whitelist";
                break;
            case 2:
                type = "com.sec.android.emergencymode/prefsettings";
                break;
            case 3:
                type = "com.sec.android.emergencymode/disabledpkg";
                break;
            case 4:
                type = "com.sec.android.emergencymode/alarm";
                break;
            case 5:
                type = "com.sec.android.emergencymode/ecclist";
                break;
            case 6:
                type = "com.sec.android.emergencymode/launcherdefault";
                break;
            case 7:
                type = "com.sec.android.emergencymode/launcheradd";
                break;
            case 8:
                type = "com.sec.android.emergencymode/updatetable";
                break;
        }
        return type;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = 0;
        try {
            int match = s_urlMatcher.match(uri);
            db.beginTransaction();
            switch (match) {
                case 1:
                    count = db.delete("whitelist", where, whereArgs);
                    break;
                case 2:
                    count = db.delete("prefsettings", where, whereArgs);
                    break;
                case 3:
                    count = db.delete("disabledpkg", where, whereArgs);
                    break;
                case 4:
                    count = db.delete("alarm", where, whereArgs);
                    break;
                case 5:
                    count = db.delete("ecclist", where, whereArgs);
                    break;
                case 6:
                    count = db.delete("launcherdefault", where, whereArgs);
                    break;
                case 7:
                    count = db.delete("launcheradd", where, whereArgs);
                    break;
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Elog.d(TAG, "delete Exception e " + e);
        } finally {
            if (db != null)
                db.endTransaction();
        }

        Elog.d(TAG, uri + " delete count : " + count);
        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        Elog.d(TAG, "insert start");
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        ContentValues values;
        Uri inserted_row_uri = null;
        try {
            db.beginTransaction();
            int match = s_urlMatcher.match(uri);
            String tablename = null;

            if (initialValues != null) {
                // The copy leaves the caller's ContentValues unchanged.
                values = new ContentValues(initialValues);
            } else {
                values = new ContentValues();
            }

            // Codes 1 to 5 insert only when all their named columns are present, otherwise nothing
            // is written and null is returned; launcher codes 6 and 7 skip this check, and code 8
            // or no match leaves tablename null.
            switch (match) {
                case 1:
                    if (values.containsKey("pkg") && values.containsKey("allowflag")) {
                        tablename = "whitelist";
                    }
                    break;
                case 2:
                    if (values.containsKey("pref") && values.containsKey("value")) {
                        tablename = "prefsettings";
                    }
                    break;
                case 3:
                    if (values.containsKey("pkg") && values.containsKey("value")) {
                        tablename = "disabledpkg";
                    }
                    break;
                case 4:
                    if (values.containsKey("pkg") && values.containsKey("action")) {
                        tablename = "alarm";
                    }
                    break;
                case 5:
                    if (values.containsKey("mcc") && values.containsKey("emcall")
                            && values.containsKey("heatsensing")) {
                        tablename = "ecclist";
                    }
                    break;
                case 6:
                    tablename = "launcherdefault";
                    break;
                case 7:
                    tablename = "launcheradd";
                    break;
            }
            if (tablename != null) {
                long rowID = db.insert(tablename, null, values);
                if (rowID > 0)
                    inserted_row_uri = ContentUris.withAppendedId(uri, rowID);
                Elog.d(TAG, "inserted rowID = " + rowID);
            }
            // Marked successful even when nothing was inserted, so an empty transaction simply
            // commits.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Elog.d(TAG, "insert Exception e " + e);
        } finally {
            if (db != null)
                db.endTransaction();
        }

        return inserted_row_uri;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        Elog.d(TAG, "bulkInsert start");
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        db.beginTransaction();

        try {
            int match = s_urlMatcher.match(uri);
            int len = values.length;
            String tablename = null;

            // Only codes 1 to 5 are handled; for the launcher and updatetable codes nothing is
            // inserted, yet values.length is still returned.
            switch (match) {
                case 1:
                    tablename = "whitelist";
                    break;
                case 2:
                    tablename = "prefsettings";
                    break;
                case 3:
                    tablename = "disabledpkg";
                    break;
                case 4:
                    tablename = "alarm";
                    break;
                case 5:
                    tablename = "ecclist";
                    break;
            }
            if (tablename != null) {
                for (int i = 0; i < len; i++) {
                    long rowID = db.insert(tablename, null, values[i]);
                    // The first failed row returns 0 before setTransactionSuccessful, so
                    // endTransaction rolls back the whole batch; with five values and a failure on
                    // the third, none of them is kept.
                    if (rowID < 0) {
                        Elog.d(TAG, "bulkInsert, return 0");
                        return 0;
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        Elog.d(TAG, "bulkInsert, uri : " + uri + " ContentValues : " + values.length);
        return values.length;
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor ret = null;
        Elog.d(TAG, "query start " + selection);

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        int match = s_urlMatcher.match(uri);

        switch (match) {
            case 1:
                qb.setTables("whitelist");
                break;
            case 2:
                qb.setTables("prefsettings");
                break;
            case 3:
                qb.setTables("disabledpkg");
                break;
            case 4:
                qb.setTables("alarm");
                break;
            case 5:
                qb.setTables("ecclist");
                break;
            case 6:
                qb.setTables("launcherdefault");
                break;
            case 7:
                qb.setTables("launcheradd");
                break;
            // The updatetable URI answers with a null cursor; a caller reads the rebuilt rows with
            // a separate query on code 6 or 7.
            case 8:
                updateTable();
                return ret;
            default:
                return ret;
        }

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        if (match != 8) {
            if (db != null) {
                ret = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                if (ret != null)
                    Elog.d(TAG, "query count = " + ret.getCount());
            }
        }


        return ret;
    }

    @Override
    public int update(Uri uri, ContentValues value, String where, String[] whereArgs) {
        int count = 0;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            int match = s_urlMatcher.match(uri);

            switch (match) {
                case 1:
                    count = db.update("whitelist", value, where, whereArgs);
                    break;
                case 2:
                    count = db.update("prefsettings", value, where, whereArgs);
                    break;
                case 3:
                    count = db.update("disabledpkg", value, where, whereArgs);
                    break;
                case 4:
                    count = db.update("alarm", value, where, whereArgs);
                    break;
                case 5:
                    count = db.update("ecclist", value, where, whereArgs);
                    break;
                case 6:
                    count = db.update("launcherdefault", value, where, whereArgs);
                    break;
                case 7:
                    count = db.update("launcheradd", value, where, whereArgs);
                    break;
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Elog.d(TAG, "update Exception e " + e);
        } finally {
            if (db != null)
                db.endTransaction();
        }

        return count;
    }

    /**
     * Rebuilds modes 1, 0 and 2 in one outer transaction when the stored time is 0 or differs from
     * the loader's time; a stored 0 forces a rebuild on every updatetable query until a time is
     * saved. An exception escaping any per-mode rebuild rolls back all three modes and skips
     * setLastUpdateTime, so the next updatetable query tries again, while exceptions caught inside
     * the per-mode method's last step do not stop the commit.
     */
    protected void updateTable() {
        LauncherAllowedListLoader listLoader = new LauncherAllowedListLoader(getContext());
        long updateTimeOfAppOrCSC = listLoader.getUpdateTimeOfAppOrCSC();
        long lastUpdateTime = getLastUpdateTime();

        if (lastUpdateTime == 0 || lastUpdateTime != updateTimeOfAppOrCSC) {
            Elog.v(TAG, "updateTable start!");
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            try {
                db.beginTransaction();
                updateTable(db, listLoader, 1);
                updateTable(db, listLoader, 0);
                updateTable(db, listLoader, 2);
                db.setTransactionSuccessful();

                setLastUpdateTime(updateTimeOfAppOrCSC);
                Elog.v(TAG, "updateTable finished!");
            } catch (Exception ex) {
                Elog.v(TAG, "updateTable stopped!!");
                ex.printStackTrace();
            } finally {
                if (db != null)
                    db.endTransaction();
            }
        }
    }

    /**
     * Rebuilds one mode in three steps that must keep this order: replace the mode's launcheradd
     * rows from the allowed list, replace its fixed=1 launcherdefault rows from the default list
     * while marking their slots taken, then re-place the old fixed=0 rows whose package is still
     * allowed into free slots. Steps two and three need the slot list reset by initAppPosition
     * first, and step three runs after step two so that loaded defaults keep their slots.
     */
    protected void updateTable(SQLiteDatabase db, LauncherAllowedListLoader listLoader, int mode) {
        String columnMode = String.valueOf(mode);
        Cursor cursorOldDefault = null;

        ArrayList<AppInfo> newAppInfoList = new ArrayList<AppInfo>();

        initAppPosition(mode);

        String selection = "mode" + "=" + "'" + columnMode + "'";
        db.delete("launcheradd", selection, null);

        ArrayList<AppInfo> addAppInfo = listLoader.loadAllowedXMLIntoDatabase(mode);
        for (AppInfo info : addAppInfo) {
            db.insert("launcheradd", null, mOpenHelper.mappingForLauncherAddList(info, mode));
        }

        // Only fixed=1 rows are removed here; fixed=0 rows stay for the re-placement step below.
        selection = "mode" + "=" + "'" + columnMode + "' AND " + "fixed" + "=" + "'" + String.valueOf(1) + "'";
        db.delete("launcherdefault", selection, null);

        ArrayList<AppInfo> defaultAppInfo = listLoader.loadDefaultXMLIntoDatabase(mode);
        for (AppInfo info : defaultAppInfo) {
            db.insert("launcherdefault", null, mOpenHelper.mappingForLauncherDefaultList(info, mode));
            // The row above is inserted whether or not its slot can be taken; a position past the
            // slot list or an already taken slot is just logged.
            occupyAppPosition(info.getPosition(), info.getPackageName());
        }

        // Re-place the non-fixed default entries that are still allowed, keeping their old position when free
        selection = "mode" + "=" + "'" + columnMode + "' AND " + "fixed" + "=" + "'" + String.valueOf(0) + "'";
        try {
            // These rows must be read before the delete below, because that delete removes them.
            cursorOldDefault = db.query("launcherdefault", new String[]{"package", "position"}, selection, null, null, null, null);
            if (cursorOldDefault != null && cursorOldDefault.moveToFirst()) {
                do {
                    String pkgName = cursorOldDefault.getString(cursorOldDefault.getColumnIndex("package"));
                    int oldPos = cursorOldDefault.getInt(cursorOldDefault.getColumnIndex("position"));

                    // Rows whose package has left the allowed list find no AppInfo and are dropped
                    // by the delete below. The returned AppInfo is the addAppInfo instance, whose
                    // launcheradd row is already written, so setting its position here does not
                    // affect launcheradd.
                    AppInfo appInfo = findAppInfo(addAppInfo, pkgName);
                    if (appInfo != null) {
                        // Gives -1 when this package already holds a slot, for example from a
                        // loaded default, or when no slot is free; with six slots and six loaded
                        // defaults, every old row is dropped.
                        int newPos = getBestAppPosition(oldPos, appInfo.getPackageName());
                        if (newPos != -1) {
                            appInfo.setPosition(newPos);
                            newAppInfoList.add(appInfo);
                        }
                    }
                } while (cursorOldDefault.moveToNext());
            }

            // Deletes all old fixed=0 rows of the mode, kept or not; the kept ones come back
            // through the inserts below with their new positions.
            db.delete("launcherdefault", selection, null);

            for (AppInfo info : newAppInfoList) {
                db.insert("launcherdefault", null, mOpenHelper.mappingForLauncherDefaultListInfoUpdate(info, mode));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The cursor is closed whether or not the step failed.
            if (cursorOldDefault != null) {
                cursorOldDefault.close();
            }
        }
    }


    /**
     * Returns the first entry whose package name is equal, ignoring class names; a null list or an
     * empty name gives null.
     */
    protected AppInfo findAppInfo(ArrayList<AppInfo> list, String pkgName) {
        if (list == null || TextUtils.isEmpty(pkgName))
            return null;

        for (AppInfo info : list) {
            if (pkgName.equals(info.getPackageName())) {
                return info;
            }
        }

        return null;
    }

    // Returns oldPosition if it is still free, otherwise the first free position.
    // Returns -1 if the package already holds a position or no position is free.
    protected int getBestAppPosition(int oldPosition, String pkgName) {
        int retPosition = 0;

        Elog.v(TAG , "getBestAppPosition name[" + pkgName + "] old position["+ oldPosition + "]");
        for (PositionInfo placedInfo : appPositionList) {
            if (placedInfo.getState() == 1 && pkgName.equals(placedInfo.getPackageName())) {
                // Package already placed - nothing to do.
                return -1;
            }
        }
        // An old position outside the slot list counts as taken, so the first free slot is used.
        PositionInfo posInfo = (oldPosition >= 0 && oldPosition < appPositionList.size())
                ? appPositionList.get(oldPosition) : new PositionInfo("OUT OF RANGE", 1);

        // Example with six slots where loaded defaults took 0 and 2: old position 4 is free and is
        // returned as it is; old position 2 is taken, so the scan below gives slot 1; old position
        // 7 is out of range and also scans, giving slot 1 as well if that is still free.
        if (posInfo.getState() == 0) {
            posInfo.setState(1);
            posInfo.setPackageName(pkgName);
            retPosition = oldPosition;
            Elog.v(TAG, "It got same position");
        } else {
            Elog.v(TAG, "State of same position : name[" + posInfo.getPackageName() + "] position State[" + posInfo.getState() + "]");
            boolean findEmptyPosition = false;
            // Scans from slot 0, so a displaced package takes the lowest free slot.
            for (int i = 0; i < appPositionList.size(); i++) {
                PositionInfo newPosInfo = appPositionList.get(i);
                if (newPosInfo.getState() == 0) {
                    newPosInfo.setState(1);
                    newPosInfo.setPackageName(pkgName);
                    findEmptyPosition = true;
                    retPosition = i;
                    Elog.v(TAG,"It got new position [" + retPosition + "]");
                    break;
                }
            }
            if (findEmptyPosition == false) {
                Elog.v(TAG, "Getting new position was failed");
                retPosition = -1;
            }
        }
        return retPosition;
    }

    /**
     * Slot counts: with country code jp every mode gets 9; otherwise mode 2 gets 9 and every other
     * mode, 0 and 1 included, gets 6. A missing property reads as unknown and takes the non-jp
     * branch.
     */
    protected void initAppPosition(int mode) {
        String countryIso = SystemProperties.get("ro.csc.countryiso_code", "unknown");
        boolean isJapan = "jp".equalsIgnoreCase(countryIso);

        int availableAppNumber = 0;

        appPositionList.clear();

        if (isJapan) {
            switch(mode) {
            case 1 :
                availableAppNumber = 9;
                break;

            case 2 :
                availableAppNumber = 9;
                break;

            default :
                availableAppNumber = 9;
                break;
            }
        } else {
            switch(mode) {
            case 1 :
                availableAppNumber = 6;
                break;

            case 2 :
                availableAppNumber = 9;
                break;

            default :
                availableAppNumber = 6;
                break;
            }
        }

        // All slots start free; occupyAppPosition and getBestAppPosition later mark the taken
        // ones.
        for (int i = 0; i < availableAppNumber; i++) {
            appPositionList.add(new PositionInfo("EMPTY", 0));
        }
    }


    /**
     * Returns true only when it took a free slot; a position at or past the slot count, or a taken
     * slot, returns false and changes nothing.
     */
    protected boolean occupyAppPosition(int position, String pkgName) {
        boolean result = false;

        int appPositionListSize = appPositionList.size();
        if (appPositionListSize <= position) {
            Elog.v(TAG ,"occupyAppPosition too high position[" + position + "] max size[" + appPositionListSize + "]");
        } else {
            PositionInfo posInfo = appPositionList.get(position);
            if (posInfo.getState() == 0) {
                posInfo.setState(1);
                posInfo.setPackageName(pkgName);
                result = true;
            } else {
                Elog.v(TAG, "occupyAppPosition already occupied : position state [" + posInfo.getState() + "] pkgName[" + posInfo.getPackageName() + "]");
                result = false;
            }
        }

        return result;
    }

    /**
     * commit writes synchronously, so the time is stored before the rebuild returns; when mSP is
     * null the time is not stored and only a log line is written.
     */
    protected synchronized void setLastUpdateTime(long time) {
        if (mSP != null) {
            SharedPreferences.Editor ed = mSP.edit();
            ed.putLong("LastUpdateTime", time);
            ed.commit();
        } else {
            Elog.d(TAG, "setLastUpdateTime mSP is null!");
        }
    }

    /**
     * Returns 0 when no time was ever stored, which updateTable() treats as needing a rebuild.
     */
    protected synchronized long getLastUpdateTime() {
        return mSP.getLong("LastUpdateTime", 0);
    }

    /**
     * One launcher slot. Its state is 0 when the slot is free and 1 when it is taken. A new slot
     * starts as ("EMPTY", 0).
     */
    public static class PositionInfo {
        private String mPackageName;
        private int mState;

        public PositionInfo(String pkgName, int state) {
            mPackageName = pkgName;
            mState = state;
        }

        public int getState() {
            return mState;
        }

        public void setState(int state) {
            mState = state;
        }

        public String getPackageName() {
            return mPackageName;
        }

        public void setPackageName(String newPkg) {
            mPackageName = newPkg;
        }
    }
}
