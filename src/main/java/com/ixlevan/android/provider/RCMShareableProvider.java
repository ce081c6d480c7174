/*
 * A read-only content provider that gives other apps details of the account currently signed in.
 * query() maps the URI to one of four codes. The account id, settings and account codes each build
 * a one-row MatrixCursor from values read by the private query helpers. The badge code runs a
 * strict SQLiteQueryBuilder query on that user's rcm.db file. The current user id comes from the
 * general settings table, and the insert, update, delete and getType methods change nothing and
 * return null or zero.
 */
package com.ixlevan.android.provider;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.model.dictionary.CountryRecord;
import com.ixlevan.android.utils.FileUtils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class is for pulling account data which can be shared to other applications.
 *
 */

public class RCMShareableProvider extends RCMProviderBase {

    private static final String TAG = "[RC]RCMShareableProvider";

    private static final String AUTHORITY = "com.ixlevan.android.provider.thirdpartyprovider";

    /**
     * Codes that uriMatcher returns. Only QUERY_ACCOUNT_BADGE_TYPE falls through to the default
     * branch of query(), and it is the only code that getTableName() maps to a table.
     */
    private static final int QUERY_ACCOUNT_OAUTH_ID_TYPE = 0;
    private static final int QUERY_ACCOUNT_BADGE_TYPE = 1;
    private static final int QUERY_ACCOUNT_SETTINGS = 2;
    private static final int QUERY_ACCOUNT_TYPE = 3;

    private static final String URI_PATH_ACCOUNT_OAUTH_ID = "account_id";
    private static final String URI_PATH_ACCOUNT_BADGE = "account_badge";
    private static final String URI_PATH_ACCOUNT_SETTINGS = "account_settings";
    private static final String URI_PATH_ACCOUNT = "account";

    /**
     * isFeatureEnabled() reports true only when a flag column holds this value, and it is used for
     * both the RCTEAMS_ENABLED and REST_VIDEO_ENABLED flags.
     */
    private static final String IS_GLIP_ENABLED = "1";

    /**
     * Any URI outside the four paths registered below under AUTHORITY yields NO_MATCH, for which
     * query() logs and returns null.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(AUTHORITY, URI_PATH_ACCOUNT_OAUTH_ID, QUERY_ACCOUNT_OAUTH_ID_TYPE);
        uriMatcher.addURI(AUTHORITY, URI_PATH_ACCOUNT, QUERY_ACCOUNT_TYPE);
        uriMatcher.addURI(AUTHORITY, URI_PATH_ACCOUNT_BADGE, QUERY_ACCOUNT_BADGE_TYPE);
        uriMatcher.addURI(AUTHORITY, URI_PATH_ACCOUNT_SETTINGS, QUERY_ACCOUNT_SETTINGS);
    }

    /**
     * No setup happens here; each query opens the databases it needs when it runs.
     */
    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projectionIn, String selection, String[] selectionArgs,
            String sortOrder) {
        // Decode the URI to choose which action to take
        int match = uriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            Logger3.error(TAG, "query(): Wrong URI " + uri.toString());
            return null;
        }

        Cursor cursor;
        // getCurrentUserId() gives 0 when no current_user setting exists, so the branches below
        // then work with user id 0.
        long userId = getCurrentUserId();
        // The settings branch compares this parameter as a string, while the badge branch parses
        // it as a number; the other two branches ignore it.
        String mailboxId = uri.getQueryParameter("mailboxId");
        switch (match) {
            case QUERY_ACCOUNT_OAUTH_ID_TYPE:
                // Example: with current user 42 this returns a single row whose account_id is 42,
                // whatever mailboxId was passed.
                MatrixCursor mc = new MatrixCursor(new String[] {"account_id"});
                mc.newRow().add("account_id", userId);
                cursor = mc;
                break;
            case QUERY_ACCOUNT_SETTINGS:
                // The comparison is on the string form. Example: for user 42, mailboxId "42"
                // passes, but "042" or a missing parameter gives a null cursor.
                if (TextUtils.isEmpty(mailboxId) || !mailboxId.equals(String.valueOf(userId))) {
                    // mailbox does not belong to the current user
                    cursor = null;
                } else {
                    String[] accountSettingColumns = { "caller_id", "mobile_number", "country_id", "country_code", "area_code", "sms_sender" };
                    MatrixCursor matrixCursor = new MatrixCursor(accountSettingColumns);
                    MatrixCursor.RowBuilder row = matrixCursor.newRow();
                    // caller_id and sms_sender are read from the account settings table in the
                    // user's own rcm.db. mobile_number comes from general settings, and
                    // country_code and area_code come from user settings.
                    row.add("caller_id", querySingleValue(userId, DatabaseTables.AccountSettingsTable.getInstance().getName(), "DEFAULT_CALLER_ID", null));
                    row.add("mobile_number", queryGeneralSetting("device_number"));

                    CountryRecord countryRecord = null;
                    // The dialing plan is stored as JSON for a CountryRecord. When the setting is
                    // missing or fails to parse, the failure is logged and country_id falls back
                    // to 0.
                    String currentDialingPlan = queryUserSetting(userId,"current_dialing_plan");
                    if (!TextUtils.isEmpty(currentDialingPlan)) {
                        try {
                            Gson gson = new Gson();
                            countryRecord = gson.fromJson(currentDialingPlan, new TypeToken<CountryRecord>(){}.getType());
                        } catch (Throwable ex) {
                            Logger3.infoWithException(TAG, "get dialing plan fail:", ex);
                        }
                    }
                    row.add("country_id", countryRecord != null ? countryRecord.getId() : 0);
                    row.add("country_code", queryUserSetting(userId, "current_calling_code"));
                    row.add("area_code", queryUserSetting(userId, "current_region_area_code"));
                    row.add("sms_sender", querySingleValue(userId, DatabaseTables.AccountSettingsTable.getInstance().getName(), "DEFAULT_TEXT_DID", null));

                    cursor = matrixCursor;
                }
                break;
            case QUERY_ACCOUNT_TYPE:
                // This parameter is optional. checkPermission() lets an empty value through, so
                // the account row is then returned with no permission check.
                String permissionID = uri.getQueryParameter("permission_id");
                cursor = buildAccountCursor(userId, permissionID);
                break;
            default:
                // Given the matcher, only the badge code reaches this branch, and it requires a
                // numeric mailboxId that equals the current user.
                if (TextUtils.isEmpty(mailboxId)) {
                    Logger3.error(TAG, "query(): Wrong URI: no mailboxID: " + uri);
                    return null;
                }

                long mlbxID;
                try {
                    mlbxID = Long.parseLong(mailboxId);
                } catch (NumberFormatException e) {
                    Logger3.errorWithStack(TAG, "query(): Wrong mailboxID: " + mailboxId, e);
                    return null;
                }
                // The comparison is numeric, so unlike the settings branch "042" matches user 42.
                // A non-numeric value has already returned null above.
                if (mlbxID != userId) {
                    Logger3.error(TAG, "The Glip's login user doesn't same as RC's login user, return null");
                    return null;
                }

                // appendWhere limits the rows to this mailbox, and SQLiteQueryBuilder combines it
                // with the caller's selection using AND.
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setStrict(true);
                builder.appendWhere("mailboxId=" + mlbxID);
                builder.setTables(getTableName(match));
                // callers name only the table's own columns and, from Android 10, use no SELECT in their clauses
                Map<String, String> columns = new LinkedHashMap<String, String>();
                // The map holds _id and mailboxId first, then every column that the badge table
                // schema reports, each mapped to itself.
                columns.put("_id", "_id");
                columns.put("mailboxId", "mailboxId");
                for (String column : DatabaseTables.tables.get(getTableName(match)).getColumns()) {
                    columns.put(column, column);
                }
                builder.setProjectionMap(columns);
                // setStrictGrammar exists only from API level 29 (Q), so older devices get only
                // the projection-map check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    builder.setStrictGrammar(true);
                }

                RCMDbHelper dbHelper;
                SQLiteDatabase learnDb;

                try {
                    // The per-user database is rcm.db under the directory FileUtils gives for this
                    // mailbox. A missing file returns null before any helper is built, so this
                    // query never creates the file.
                    String dbFilePath = FileUtils.getDbFilePath(IxleVanApp.getAppContext(), mlbxID);
                    final File dbFile = new File(dbFilePath, "rcm.db");
                    final String dbFileAbsPath = dbFile.getAbsolutePath();
                    if (!dbFile.exists()) {
                        Logger3.error(TAG, "File does not exist: "+dbFileAbsPath);
                        return null;
                    }

                    dbHelper = new RCMDbHelper(getContext(), dbFileAbsPath, false, "");
                    learnDb = dbHelper.getReadableDatabase();
                } catch (SQLiteException e) {
                    Logger3.errorWithStack(TAG, "query(): Error opening readable database", e);
                    return null;
                }

                synchronized (dbHelper) {
                    try {
                        // Grouping and having are null. Any exception, including a projection
                        // rejected by strict mode, is logged and gives null. The cursor goes back
                        // to the caller still open.
                        cursor = builder.query(learnDb, projectionIn, selection, selectionArgs,
                                null, null, sortOrder);
                    }
                    catch (Throwable e) {
                        Logger3.errorWithStack(TAG, "query(): Exception at db query", e);
                        return null;
                    }
                }
                // getCount() runs the query at this point, so the row count is known before the
                // cursor is returned.
                Logger3.info(TAG, "query(): Cursor has "+cursor.getCount()+" rows");
                break;
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Only the badge code has a table. Any other code throws an Error, which query() does not hit
     * because it handles those codes in their own cases.
     */
    private String getTableName(int match) {
        switch(match) {
            case QUERY_ACCOUNT_BADGE_TYPE:
                return DatabaseTables.BadgeTable.getInstance().getName();
            default:
                throw new Error(TAG + " No table defined for #" + match);
        }
    }

    /**
     * A missing or empty current_user setting gives 0. A non-numeric value makes Long.parseLong
     * throw, and that exception is not caught here.
     */
    private long getCurrentUserId(){
        long currentUserId = 0;
        String sUserId = queryGeneralSetting("current_user");
        if(!TextUtils.isEmpty(sUserId)) {
            currentUserId = Long.parseLong(sUserId);
        }
        return currentUserId;
    }

    /**
     * Reads from the general settings table through DatabaseHelper rather than a per-user file. It
     * returns the first matching row's value, or null when there is no row or an error occurs. The
     * finally block closes the cursor and the database.
     */
    private String queryGeneralSetting(String key) {
        SQLiteDatabase readableDb = null;
        Cursor cursor = null;
        try {
            SQLiteQueryBuilder builder;
            DatabaseHelper dbHelper = new DatabaseHelper(getContext());
            builder = new SQLiteQueryBuilder();
            builder.setTables(DatabaseTables.GeneralSettingsTable.getInstance().getName());

            readableDb = dbHelper.getReadableDatabase();
            cursor = builder.query(readableDb, new String[]{"value"},
                    "key= \"" + key + "\"", null, null, null, null);

            String value = null;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    value = cursor.getString(cursor.getColumnIndex("value"));
                }
            }
            return value;
        } catch (Throwable e) {
            Logger3.errorWithStack(TAG, "simpleQuery4GeneralSettings(): Exception at db query", e);
            return null;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable e) {
                    Logger3.errorWithStack(TAG, "simpleQuery4GeneralSettings(): Exception at closing cursor", e);
                }
            }
            if (readableDb != null) {
                readableDb.close();
            }
        }
    }

    /**
     * Works like queryGeneralSetting(), but reads the user settings table and adds a mailboxId
     * filter, so only rows of that mailbox can match the key.
     */
    private String queryUserSetting(long mailboxId, String key) {
        SQLiteDatabase learnDb = null;
        Cursor c = null;
        try {
            SQLiteQueryBuilder builder;
            DatabaseHelper dbHelper = new DatabaseHelper(getContext());
            builder = new SQLiteQueryBuilder();
            builder.appendWhere("mailboxId="+mailboxId);
            builder.setTables(DatabaseTables.UserSettingsTable.getInstance().getName());

            learnDb = dbHelper.getReadableDatabase();
            c = builder.query(learnDb, new String[]{"value"},
                    "key= \"" + key + "\"", null, null, null, null);

            String value = null;
            if (c != null) {
                if (c.moveToFirst()) {
                    value = c.getString(c.getColumnIndex("value"));
                }
            }

            return value;
        } catch (Throwable e) {
            Logger3.errorWithStack(TAG, "simpleQuery4UserSettings(): Exception at db query", e);
            return null;
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Throwable e) {
                    Logger3.errorWithStack(TAG, "simpleQuery4UserSettings(): Exception at closing cursor", e);
                }
            }
            if (learnDb != null) {
                learnDb.close();
            }
        }
    }

    /**
     * Opens the mailbox's own rcm.db and returns the named column from the first row that matches
     * both the mailbox filter and the optional selection. It returns null when the file is
     * missing, the open fails, no row matches or the query throws. The finally block closes the
     * cursor and the database even after the returns inside try.
     */
    private String querySingleValue(long mailboxID, String tableName, String columnName, String selection) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.appendWhere("mailboxId=" + mailboxID);
        builder.setTables(tableName);

        RCMDbHelper dbHelper;
        SQLiteDatabase learnDb;

        try {
            String dbFilePath = FileUtils.getDbFilePath(IxleVanApp.getAppContext(), mailboxID);
            final File dbFile = new File(dbFilePath, "rcm.db");
            final String dbFileAbsPath = dbFile.getAbsolutePath();
            if (!dbFile.exists()) {
                Logger3.error(TAG, "File does not exist: " + dbFileAbsPath);
                return null;
            }

            dbHelper = new RCMDbHelper(getContext(), dbFileAbsPath, false, "");

            learnDb = dbHelper.getReadableDatabase();
        } catch (SQLiteException e) {
            Logger3.errorWithStack(TAG, "simpleQuery(): Error opening readable database", e);
            return null;
        }

        synchronized(dbHelper) {
            Cursor c = null;
            try {
                c = builder.query(learnDb, new String[] {columnName},
                        selection, null, null, null, null);

                String value;
                if (c == null) {
                    Logger3.info(TAG, "simpleQuery(): null cursor received; return \"\"");
                    return null;
                } else if (c.moveToFirst()) {
                    value = c.getString(0);
                    if (value == null) {
                        Logger3.info(TAG, "simpleQuery(): cursor returned null; return \"\"");
                    }
                    return value;
                } else {
                    Logger3.info(TAG, "simpleQuery(): empty cursor received; return \"\", count: "+
                            c.getCount());
                    return null;
                }
            }
            catch (Throwable e) {
                Logger3.errorWithStack(TAG, "simpleQuery(): Exception at db query", e);
                return null;
            }
            finally {
                try {
                    if (c != null && !c.isClosed())
                        c.close();

                    learnDb.close();
                }
                catch (Exception e2) {
                    Logger3.errorWithStack(TAG, "simpleQuery(): Exception at closing cursor", e2);
                }
            }
        }
    }

    /**
     * Returns null when the permission check fails. Otherwise it returns one row holding the
     * mailbox id and the display name.
     */
    private Cursor buildAccountCursor(long mailboxId, String permissionID) {
        Cursor cursor = null;
        if (checkPermission(mailboxId, permissionID)) {
            String name = getUserDisplayName(mailboxId);
            MatrixCursor mc = new MatrixCursor(new String[] { "account_id", "account_name"});
            MatrixCursor.RowBuilder row = mc.newRow();
            row.add("account_id", mailboxId);
            row.add("account_name", name);
            cursor = mc;
        } else {
            Logger3.warn(TAG, "queryAccount: has no permission.");
        }

        return cursor;
    }

    /**
     * Example: a null or empty permission gives true, "Glip" and "Meetings" defer to their checks,
     * and any other value, including "glip", gives false, because TextUtils.equals is
     * case-sensitive.
     */
    private boolean checkPermission(long accountID, String permission) {
        if (TextUtils.isEmpty(permission)) {
            return true;
        } else if (TextUtils.equals(permission, "Glip")) {
          return isGlipEnabled(accountID);
        } else if (TextUtils.equals(permission, "Meetings")) {
            return isMeetingsEnabled(accountID);
        } else {
            return false;
        }
    }

    /**
     * Both conditions must hold: a Glip row must be in the permission table, and the
     * RCTEAMS_ENABLED flag must equal "1".
     */
    private boolean isGlipEnabled(long mailboxId) {
        return isPermissionGranted(mailboxId, "Glip") && isFeatureEnabled(mailboxId, "RCTEAMS_ENABLED");
    }

    private boolean isMeetingsEnabled(long mailboxId) {
        return isPermissionGranted(mailboxId, "Meetings") && isFeatureEnabled(mailboxId, "REST_VIDEO_ENABLED");
    }

    private boolean isPermissionGranted(long mailboxId, String permission) {
        // The lookup compares in lower case and the result is compared ignoring case, so a stored
        // "GLIP" counts as granted. When no row matches, querySingleValue returns null and
        // equalsIgnoreCase gives false.
        String where = "lower(permission_id)=" + "\"" + permission.toLowerCase() + "\"";
        return permission.equalsIgnoreCase(querySingleValue(mailboxId, DatabaseTables.PermissionTable.getInstance().getName(), "permission_id", where));
    }

    private boolean isFeatureEnabled(long mailboxId, String key) {
        // Example: a flag value of "1" gives true, while "0", an empty value or a missing row
        // gives false.
        return TextUtils.equals(querySingleValue(mailboxId, DatabaseTables.FeatureFlagTable.getInstance().getName(), key, null), IS_GLIP_ENABLED);
    }

    /**
     * Each name is a separate querySingleValue call that opens the database again. Example: "Ann "
     * and " Lee" give "Ann Lee", only a last name gives " Lee" with a leading space, and neither
     * gives "".
     */
    private String getUserDisplayName(long mailboxId) {
        String firstName = querySingleValue(mailboxId, DatabaseTables.AccountSettingsTable.getInstance().getName(),"FIRST_NAME", null);
        String lastName = querySingleValue(mailboxId, DatabaseTables.AccountSettingsTable.getInstance().getName(),"LAST_NAME", null);
        StringBuilder builder = new StringBuilder();
        if (firstName != null) {
            builder.append(firstName.trim());
        }

        if (lastName != null) {
            builder.append(' ');
            builder.append(lastName.trim());
        }

        return builder.toString();
    }
}
