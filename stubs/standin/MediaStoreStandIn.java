/*
 * Stand-in for the phone's media store (the gallery), part of Android, the host, which Robolectric
 * lacks. Not in the app's manifest: runs and tests register it for the "media" authority
 * (Robolectric.setupContentProvider) and put images into it with addImage. A query of an image's
 * uri answers its MediaStore.Images.Media.DATA path.
 */
package standin;

import android.content.ContentUris;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public class MediaStoreStandIn extends ReadOnlyProvider {

    private final List<String> paths = new ArrayList<>();

    /** Adds the image file at the path; returns its uri, as the gallery's picker hands it on. */
    public Uri addImage(String path) {
        paths.add(path);
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, paths.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int index = (int) ContentUris.parseId(uri) - 1;
        if (index < 0 || index >= paths.size()) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (MediaStore.Images.Media.DATA.equals(projection[i])) {
                row[i] = paths.get(index);
            }
        }
        cursor.addRow(row);
        return cursor;
    }
}
