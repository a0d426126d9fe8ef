/*
 * Stand-in for Android's media provider (authority "media"), which belongs to the host and which
 * Robolectric lacks: an in-memory table of images doing the insert, query and delete that the app
 * calls. Like the real provider, it gives each row an _id and, when none is given, a new _data path
 * in the public Pictures folder. The app never registers it: each run and test does the host's
 * part with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {

    private final Map<Long, ContentValues> rows = new HashMap<>();
    private long lastId = 0;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        long id = ++lastId;
        row.put("_id", id);
        if (!row.containsKey("_data")) {
            File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            row.put("_data", new File(pictures, "IMG_" + id + ".jpg").getPath());
        }
        rows.put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) {
            return new MatrixCursor(projection == null ? new String[0] : projection);
        }
        String[] columns = projection == null ? row.keySet().toArray(new String[0]) : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        MatrixCursor.RowBuilder builder = cursor.newRow();
        for (String column : columns) {
            builder.add(row.get(column));
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return rows.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Always returns 0 and changes nothing, unlike Android's media provider, which updates
        // matching rows and returns their count.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
