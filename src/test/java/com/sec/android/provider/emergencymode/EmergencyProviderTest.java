/*
 * Drives the emergency-mode provider the way a client app would, through the application's
 * ContentResolver under Robolectric, and checks the seeded tables, vendor list files under
 * /system/csc, the insert, update and delete counts, and the updatetable pass. Helpers flatten
 * each query into comma-joined rows so that every expectation is a plain ordered list of strings.
 * Tests that need vendor files write them with cscFile, which records everything it creates in
 * made so that removeCscFiles can delete it after each test. Device traits are varied through
 * ShadowSystemProperties, the TelephonyManager shadow and the Resources shadow at the end.
 */
package com.sec.android.provider.emergencymode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Calls the provider as a client app does, through a ContentResolver on its authority. */
@RunWith(RobolectricTestRunner.class)
public class EmergencyProviderTest {

    /**
     * Expected rows in class,position,fixed form: in mode 0 the tests expect Torch fixed at
     * position 0 and Siren fixed at 1, ahead of every other default.
     */
    private static final String TORCH = "com.sec.android.emergencylauncher.Torch,0,1";
    private static final String SIREN = "com.sec.android.emergencylauncher.Siren,1,1";
    /**
     * These are bare class names because their position depends on the mode, so tests append it: 2
     * and 3 in mode 0, but 0 and 1 in modes 1 and 2.
     */
    private static final String CONTACTS = "com.android.contacts.activities.PeopleActivity";
    private static final String MMS = "com.android.mms.ui.ConversationComposer";
    /**
     * This is a real host path, so files written here outlive the test unless removeCscFiles
     * deletes them.
     */
    private static final File CSC = new File("/system/csc");

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    /**
     * The list holds files first and then the directories that cscFile had to create, each before
     * its parent, so deleting in list order empties a directory before deleting it.
     */
    private final List<File> made = new ArrayList<>();

    private static Uri uri(String path) {
        return Uri.parse("content://com.sec.android.emergencymode/" + path);
    }

    /**
     * Pairs must alternate String keys and values and have an even length; each value is stored as
     * a string, so a position of 4 becomes "4".
     */
    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
    }

    /** The rows of a query, each as its values joined by commas. */
    private List<String> rows(String path, String[] projection, String selection, String[] args, String order) {
        List<String> rows = new ArrayList<>();
        // A null column is appended as the text "null", which is why expectations read
        // "com.android.settings,null". A path that yields a null cursor throws here, so unknown
        // paths are checked with resolver.query directly.
        try (Cursor c = resolver.query(uri(path), projection, selection, args, order)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.append(i == 0 ? "" : ",").append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    private List<String> rows(String path) {
        return rows(path, null, null, null, null);
    }

    /**
     * The query is ordered by position, so the expected lists are in slot order.
     */
    private List<String> launcherDefault(int mode, int fixed) {
        return rows("launcherdefault", new String[]{"class", "position", "fixed"}, "mode=? AND fixed=?",
                new String[]{String.valueOf(mode), String.valueOf(fixed)}, "position");
    }

    /**
     * There is no ORDER BY, so the expected lists follow the order in which the provider returns
     * rows.
     */
    private List<String> launcherAdd(int mode) {
        return rows("launcheradd", new String[]{"package", "permission"}, "mode=?",
                new String[]{String.valueOf(mode)}, null);
    }

    /** A user-placed default (fixed 0), inserted as a launcher app does. */
    private void placeByUser(String pkg, int position, int mode) {
        // The class is always pkg + ".Main", which lets tests see when updatetable replaces it
        // with the allowed list's class name.
        resolver.insert(uri("launcherdefault"), values("package", pkg, "class", pkg + ".Main",
                "position", position, "fixed", 0, "mode", mode));
    }

    private void cscFile(String name, String content) throws IOException {
        // Only missing directories are recorded, from CSC upward, so directories that already
        // existed are never deleted.
        for (File dir = CSC; !dir.exists(); dir = dir.getParentFile()) {
            made.add(dir);
        }
        CSC.mkdirs();
        File file = new File(CSC, name);
        // The text is encoded as EUC-KR to match the declaration that favorites writes, so the
        // Korean class name in one test is read back unchanged.
        Files.write(file.toPath(), content.getBytes(Charset.forName("EUC-KR")));
        // Inserting the file at index 0 keeps it ahead of the directories in deletion order.
        made.add(0, file);
    }

    /**
     * Shortcuts are raw strings, so a test can pass a truncated element to make the XML
     * unparseable.
     */
    private static String favorites(String... shortcuts) {
        return "<?xml version=\"1.0\" encoding=\"EUC-KR\"?>\n<favorites>\n"
                + String.join("\n", shortcuts) + "\n</favorites>\n";
    }

    @After
    public void removeCscFiles() {
        // Return values are ignored, and a directory that is still not empty stays behind.
        for (File file : made) {
            file.delete();
        }
    }

    @Test
    public void firstCallSeedsTheDatabase() {
        // No setup is needed: the provider seeds its database on this first call.
        assertEquals(List.of("450,112,1", "310,911,0", "234,999,0"), rows("ecclist"));
        assertEquals(List.of(TORCH, SIREN, CONTACTS + ",2,1", MMS + ",3,1"), launcherDefault(0, 1));
        assertEquals(List.of(CONTACTS + ",0,1", MMS + ",1,1"), launcherDefault(1, 1));
        assertEquals(List.of(CONTACTS + ",0,1", MMS + ",1,1", "com.android.browser.BrowserActivity,2,1"),
                launcherDefault(2, 1));
        assertEquals(List.of("com.android.contacts,android.permission.READ_CONTACTS",
                "com.android.mms,android.permission.READ_SMS", "com.android.settings,null",
                "com.android.calculator2,null"), launcherAdd(0));
        assertEquals(3, launcherAdd(1).size());
        assertEquals(4, launcherAdd(2).size());
    }

    @Test
    public void vendorListFileReplacesTheBuiltInListAndAnEmptyOrBrokenOneFallsBack() throws IOException {
        // As the assertions show, default_apps.xml feeds mode 0, the _upsm files feed mode 1 and
        // the _bcm files feed mode 2.
        cscFile("default_apps.xml", favorites(
                "<appshortcut packageName=\"com.example.safety\" className=\"com.example.safety.안전\" iconPosition=\"0\"/>"));
        cscFile("allowed_apps_bcm.xml", favorites(
                "<appshortcut packageName=\"com.example.safety\" className=\"com.example.safety.안전\" permission=\"p\"/>"));
        cscFile("default_apps_upsm.xml", "");
        cscFile("allowed_apps_upsm.xml", favorites("<appshortcut packageName=\"com.example.safety\"/>", "<appshortcut"));

        // The vendor entry's iconPosition 0 becomes position 2, because Torch and Siren keep 0 and
        // 1.
        assertEquals(List.of(TORCH, SIREN, "com.example.safety.안전,2,1"), launcherDefault(0, 1));
        assertEquals(List.of("com.example.safety,p"), launcherAdd(2));
        // The empty default file and the broken allowed file both leave mode 1 with its built-in
        // lists.
        assertEquals(List.of(CONTACTS + ",0,1", MMS + ",1,1"), launcherDefault(1, 1));
        assertEquals(List.of("com.android.contacts,android.permission.READ_CONTACTS",
                "com.android.mms,android.permission.READ_SMS", "com.android.calculator2,null"), launcherAdd(1));
    }

    @Test
    public void queryHonoursProjectionSelectionArgumentsAndOrder() {
        // Mode 2 rows with a permission, sorted by package descending: mms, contacts, browser.
        assertEquals(List.of("com.android.mms", "com.android.contacts", "com.android.browser"),
                rows("launcheradd", new String[]{"package"}, "mode=? AND permission IS NOT NULL",
                        new String[]{"2"}, "package DESC"));
        assertNull(resolver.query(uri("unknown"), null, null, null, null));
    }

    @Test
    public void insertNeedsEachTablesKeys() {
        assertEquals(uri("whitelist/1"), resolver.insert(uri("whitelist"), values("pkg", "a", "allowflag", 1)));
        assertEquals(uri("prefsettings/1"), resolver.insert(uri("prefsettings"), values("pref", "a", "value", "b")));
        assertEquals(uri("disabledpkg/1"), resolver.insert(uri("disabledpkg"), values("pkg", "a", "value", "b")));
        assertEquals(uri("alarm/1"), resolver.insert(uri("alarm"), values("pkg", "a", "action", "b")));
        // The id is 4 because ecclist was seeded with three rows.
        assertEquals(uri("ecclist/4"), resolver.insert(uri("ecclist"), values("mcc", "1", "emcall", "2", "heatsensing", "3")));

        // A row missing a table's required column (action here, heatsensing below) gives null and
        // is not stored.
        assertNull(resolver.insert(uri("alarm"), values("pkg", "b")));
        assertNull(resolver.insert(uri("ecclist"), values("mcc", "5", "emcall", "6")));
        assertEquals(List.of("a,b"), rows("alarm"));
        assertEquals(4, rows("ecclist").size());
    }

    @Test
    public void bulkInsertAddsAllRowsOrNone() {
        assertEquals(2, resolver.bulkInsert(uri("whitelist"), new ContentValues[]{
                values("pkg", "a", "allowflag", 1), values("pkg", "b", "allowflag", 0)}));
        // The bad column in the second row also discards the first row, so the count is 0.
        assertEquals(0, resolver.bulkInsert(uri("alarm"), new ContentValues[]{
                values("pkg", "a", "action", "x"), values("pkg", "b", "nosuchcolumn", "y")}));
        resolver.bulkInsert(uri("launcheradd"), new ContentValues[]{values("package", "p", "mode", 0)});

        assertEquals(List.of("1,a,1", "2,b,0"), rows("whitelist"));
        assertEquals(List.of(), rows("alarm"));
        // The lone launcheradd row was not added: mode 0 still has its four seeded rows.
        assertEquals(4, launcherAdd(0).size());
    }

    @Test
    public void updateAndDeleteReturnTheirCounts() {
        // Seeded heatsensing values are 1, 0 and 0; updating the two zeros leaves three rows at 1,
        // which the delete then removes.
        assertEquals(2, resolver.update(uri("ecclist"), values("heatsensing", "1"), "heatsensing=?", new String[]{"0"}));
        assertEquals(3, resolver.delete(uri("ecclist"), "heatsensing=?", new String[]{"1"}));
        assertEquals(List.of(), rows("ecclist"));
    }

    @Test
    public void getTypeNamesThePath() {
        assertEquals("com.sec.android.emergencymode/alarm", resolver.getType(uri("alarm")));
        assertNull(resolver.getType(uri("unknown")));
    }

    @Test
    public void updateTableKeepsUserDefaultsThatAreStillAllowed() {
        // Per the assertions below, an unlisted package is dropped, and a user row for an app that
        // is already a fixed default (Contacts in mode 1) is dropped.
        placeByUser("com.example.gone", 4, 0);
        placeByUser("com.android.calculator2", 5, 0);
        placeByUser("com.android.settings", 2, 0);
        placeByUser("com.android.calculator2", 7, 1);
        placeByUser("com.android.contacts", 3, 1);

        assertNull(resolver.query(uri("updatetable"), null, null, null, null));

        assertEquals(List.of(TORCH, SIREN, CONTACTS + ",2,1", MMS + ",3,1"), launcherDefault(0, 1));
        // Settings asked for slot 2, which fixed Contacts holds, so it moves to the first free
        // slot, 4; Calculator keeps 5 and takes its listed class name. In mode 1 it moves from 7
        // to 2.
        assertEquals(List.of("com.android.settings.Settings,4,0", "com.android.calculator2.Calculator,5,0"),
                launcherDefault(0, 0));
        assertEquals(List.of("com.android.calculator2.Calculator,2,0"), launcherDefault(1, 0));
    }

    @Test
    public void updateTableRunsOnlyWhenTheListTimeChanges() throws IOException {
        cscFile("allowed_apps.xml", favorites("<appshortcut packageName=\"com.android.settings\"/>"));
        placeByUser("com.example.gone", 4, 0);
        // This pass prunes nothing, since the list file's time is unchanged since the database was
        // created by the insert above.
        resolver.query(uri("updatetable"), null, null, null, null);
        assertEquals(List.of("com.example.gone.Main,4,0"), launcherDefault(0, 0));

        // Any time different from the file's current one makes the next pass prune the unlisted
        // package.
        new File(CSC, "allowed_apps.xml").setLastModified(1_000_000_000_000L);
        resolver.query(uri("updatetable"), null, null, null, null);
        assertEquals(List.of(), launcherDefault(0, 0));
    }

    @Test
    public void olderDatabaseIsUpgradedByRebuildingMode0() {
        // The old database must exist before the first resolver call; otherwise the provider would
        // create a fresh one.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("emergency.db"), null);
        db.execSQL("CREATE TABLE launcherdefault(package TEXT, class TEXT, position INTEGER, fixed INTEGER, mode INTEGER)");
        db.execSQL("CREATE TABLE launcheradd(package TEXT, class TEXT, permission TEXT, mode INTEGER)");
        db.execSQL("INSERT INTO launcherdefault VALUES ('old', 'old.Main', 0, 1, 0), ('old', 'old.Main', 0, 1, 1)");
        db.setVersion(3);
        db.close();

        // After the upgrade, mode 0 is rebuilt from the defaults, the old mode 1 row stays, and
        // launcheradd gets its four mode 0 rows.
        assertEquals(List.of(TORCH, SIREN, CONTACTS + ",2,1", MMS + ",3,1"), launcherDefault(0, 1));
        assertEquals(List.of("old.Main,0,1"), launcherDefault(1, 1));
        assertEquals(4, launcherAdd(0).size());
    }

    @Test
    public void devicesWithoutTorchUseTheirOwnList() {
        ShadowSystemProperties.override("ro.product.device", "m2altexx");
        assertEquals(List.of(CONTACTS + ",0,1", MMS + ",1,1", "com.android.settings.Settings,2,1"),
                launcherDefault(0, 1));
    }

    @Test
    public void defaultListsKeepTheFirstEntryAtEachPositionAndRenumberOutsideMode2() throws IOException {
        String list = favorites(
                "<appshortcut className=\"a\" iconPosition=\"0\"/>",
                "<appshortcut className=\"b\" iconPosition=\"2\"/>",
                "<appshortcut className=\"c\" iconPosition=\"2\"/>",
                "<appshortcut className=\"d\" iconPosition=\"5\"/>");
        cscFile("default_apps.xml", list);
        cscFile("default_apps_bcm.xml", list);

        // The duplicate at position 2 keeps only b, so c is gone. Mode 0 renumbers after Siren: a
        // goes to 2, b to 3, d to 4. Mode 2 keeps positions 0, 2 and 5.
        assertEquals(List.of(TORCH, SIREN, "a,2,1", "b,3,1", "d,4,1"), launcherDefault(0, 1));
        assertEquals(List.of("a,0,1", "b,2,1", "d,5,1"), launcherDefault(2, 1));
    }

    @Test
    @Config(shadows = ShadowVoiceIncapableResources.class)
    public void contactsAndMmsAreLeftOutWithoutVoiceAndSms() {
        // With neither voice nor SMS, Contacts and Mms are left out, and the browser keeps
        // position 2 in mode 2.
        shadowOf(context.getSystemService(TelephonyManager.class)).setIsSmsCapable(false);
        assertEquals(List.of(TORCH, SIREN), launcherDefault(0, 1));
        assertEquals(List.of("com.android.browser.BrowserActivity,2,1"), launcherDefault(2, 1));
    }

    @Test
    public void mode2AndJapanHaveNineSlots() {
        placeByUser("com.example.gone", 3, 2);
        placeByUser("com.android.calculator2", 8, 2);
        resolver.query(uri("updatetable"), null, null, null, null);
        // Position 8 is kept in mode 2, while the unlisted package at 3 is dropped.
        assertEquals(List.of("com.android.calculator2.Calculator,8,0"), launcherDefault(2, 0));

        ShadowSystemProperties.override("ro.csc.countryiso_code", "JP");
        placeByUser("com.example.gone", 4, 0);
        placeByUser("com.android.calculator2", 8, 0);
        resolver.query(uri("updatetable"), null, null, null, null);
        // With country code JP, mode 0 also keeps a user app at position 8.
        assertEquals(List.of("com.android.calculator2.Calculator,8,0"), launcherDefault(0, 0));
    }

    /** Resources of a device that is not voice capable: config_voice_capable reads false. */
    @Implements(Resources.class)
    public static class ShadowVoiceIncapableResources extends ShadowResources {
        @RealObject private Resources resources;

        @Implementation
        protected boolean getBoolean(int id) {
            // This returns false only for config_voice_capable. The && skips the real lookup for
            // that id, and every other id goes to the unshadowed method.
            return id != Resources.getSystem().getIdentifier("config_voice_capable", "bool", "android")
                    && reflector(DirectResources.class, resources).getBoolean(id);
        }

        @ForType(Resources.class)
        interface DirectResources {
            @Direct
            boolean getBoolean(int id);
        }
    }
}
