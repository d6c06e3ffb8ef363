// Stand-in for Android's MediaStore provider (authority "media"), which Robolectric lacks. Registered with
// Robolectric.setupContentProvider(MediaStoreProvider.class, "media"). Rows live in memory, one table per
// Uri path (e.g. /external/images/media); a row's _data names a real file, which openFile opens.
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Ids come from one counter shared by every table, and sortOrder is ignored, so rows come back in
 * insertion order.
 */
public class MediaStoreProvider extends ContentProvider {
    private final Map<String, List<ContentValues>> tables = new HashMap<String, List<ContentValues>>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The table's path: the Uri path without a trailing row id. */
    private static String table(Uri uri) {
        List<String> seg = uri.getPathSegments();
        String last = seg.isEmpty() ? "" : seg.get(seg.size() - 1);
        return last.matches("\\d+") ? uri.getPath().substring(0, uri.getPath().lastIndexOf('/')) : uri.getPath();
    }

    private List<ContentValues> rows(Uri uri) {
        List<ContentValues> all = tables.get(table(uri));
        List<ContentValues> out = new ArrayList<ContentValues>();
        if (all == null) {
            return out;
        }
        String last = uri.getLastPathSegment();
        for (ContentValues row : all) {
            if (!last.matches("\\d+") || last.equals(row.getAsString(MediaStore.MediaColumns._ID))) {
                out.add(row);
            }
        }
        return out;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        long id = nextId++;
        row.put(MediaStore.MediaColumns._ID, id);
        if (row.getAsString(MediaStore.MediaColumns.DATA) == null) {
            String folder = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
            if (folder == null) {
                // With no _data and no relative_path, the file goes under Movies when a Uri
                // segment is video and under Pictures otherwise, named by the display name or by
                // media plus the id.
                folder = uri.getPathSegments().contains("video") ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES;
            }
            String name = row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
            File file = new File(new File(Environment.getExternalStorageDirectory(), folder), name != null ? name : "media" + id);
            row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        List<ContentValues> all = tables.get(table(uri));
        if (all == null) {
            all = new ArrayList<ContentValues>();
            tables.put(table(uri), all);
        }
        all.add(row);
        return ContentUris.withAppendedId(uri, id);
    }

    /** Supports a null selection or "col=?" terms joined by " AND ", one argument each. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<ContentValues> found = rows(uri);
        if (selection != null) {
            String[] terms = selection.split("(?i)\\s+AND\\s+");
            for (int i = 0; i < terms.length; i++) {
                String[] colArg = terms[i].split("=");
                if (colArg.length != 2 || !colArg[1].trim().equals("?")) {
                    throw new IllegalArgumentException("selection not supported: " + selection);
                }
                String col = colArg[0].trim();
                List<ContentValues> kept = new ArrayList<ContentValues>();
                for (ContentValues row : found) {
                    if (selectionArgs[i].equals(row.getAsString(col))) {
                        kept.add(row);
                    }
                }
                found = kept;
            }
        }
        String[] columns = projection;
        if (columns == null) {
            Set<String> seen = new LinkedHashSet<String>();
            for (ContentValues row : rows(uri)) {
                seen.addAll(row.keySet());
            }
            columns = seen.toArray(new String[0]);
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : found) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<ContentValues> found = rows(uri);
        if (table(uri).equals(uri.getPath()) || found.isEmpty()) {
            throw new FileNotFoundException("no row for " + uri);
        }
        File file = new File(found.get(0).getAsString(MediaStore.MediaColumns.DATA));
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Gives no MIME type, where the real provider returns one for its media Uris.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Always returns 0 and changes no row, unlike the real provider, which updates the
        // matching rows.
        return 0;
    }

    /** Removes the Uri's rows and their files; a selection is not supported. */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<ContentValues> found = rows(uri);
        for (ContentValues row : found) {
            tables.get(table(uri)).remove(row);
            new File(row.getAsString(MediaStore.MediaColumns.DATA)).delete();
        }
        return found.size();
    }
}
