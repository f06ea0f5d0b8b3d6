/*
 * Replays a file of provider calls named by the calls property and prints each result under an
 * echo of its line. Blank lines and lines starting with # are skipped. Each remaining line splits
 * on | into a call of the form "verb path" followed by its fields, which field, args and values
 * turn into resolver arguments.
 */
package com.sec.android.provider.emergencymode;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A client app's part, for the README's start command: makes each call of the file named by
 * -Dcalls through the application's ContentResolver, so that the host creates EmergencyProvider
 * from the manifest, and prints what comes back. The line format is in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderClient {

    /**
     * A missing or empty field gives null, so "query x | | | package" passes no selection or
     * arguments but does pass an order.
     */
    private static String field(String[] fields, int i) {
        return i < fields.length && !fields[i].isEmpty() ? fields[i] : null;
    }

    /**
     * Splits on commas with optional spaces: "2 , 0" becomes ["2", "0"].
     */
    private static String[] args(String[] fields, int i) {
        String arg = field(fields, i);
        return arg == null ? null : arg.split("\\s*,\\s*");
    }

    /**
     * Each pair needs an '='. The limit of 2 keeps further '=' characters in the value, and all
     * values are stored as strings.
     */
    private static ContentValues values(String pairs) {
        ContentValues values = new ContentValues();
        for (String pair : pairs.split("\\s*,\\s*")) {
            String[] kv = pair.split("\\s*=\\s*", 2);
            values.put(kv[0], kv[1]);
        }
        return values;
    }

    private static void print(Cursor c) {
        if (c == null) {
            System.out.println("null");
            return;
        }
        // The header is the column names. A null cell prints as "null", and the row count follows
        // the rows.
        System.out.println(String.join(" | ", c.getColumnNames()));
        while (c.moveToNext()) {
            String[] row = new String[c.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = c.getString(i);
            }
            System.out.println(String.join(" | ", row));
        }
        System.out.println("(" + c.getCount() + " rows)");
        c.close();
    }

    @Test
    public void run() throws IOException {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            // The -1 limit keeps trailing empty fields, so field indices stay fixed. A call needs
            // a path after the verb.
            String[] f = line.trim().split("\\s*\\|\\s*", -1);
            String[] call = f[0].split("\\s+");
            Uri uri = Uri.parse("content://com.sec.android.emergencymode/" + call[1]);
            System.out.println("> " + line);
            switch (call[0]) {
                case "query":
                    print(resolver.query(uri, null, field(f, 1), args(f, 2), field(f, 3)));
                    break;
                case "insert":
                    System.out.println(resolver.insert(uri, values(f[1])));
                    break;
                case "bulkInsert":
                    // Every field after the call is one row's values.
                    ContentValues[] rows = new ContentValues[f.length - 1];
                    for (int i = 1; i < f.length; i++) {
                        rows[i - 1] = values(f[i]);
                    }
                    System.out.println(resolver.bulkInsert(uri, rows));
                    break;
                case "update":
                    // Fields are the values, then the selection, then the arguments, in that
                    // order.
                    System.out.println(resolver.update(uri, values(f[1]), field(f, 2), args(f, 3)));
                    break;
                case "delete":
                    System.out.println(resolver.delete(uri, field(f, 1), args(f, 2)));
                    break;
                case "getType":
                    System.out.println(resolver.getType(uri));
                    break;
                default:
                    System.out.println("unknown call: " + call[0]);
            }
        }
    }
}
