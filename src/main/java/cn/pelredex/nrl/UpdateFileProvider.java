/*
 * Content provider that serves files from the app's cache/upgrade directory by file name. uriFor
 * builds the URI, and openFile and query map its last path segment back onto that directory. Only
 * reads are supported: insert, delete and update throw UnsupportedOperationException, and getType
 * reports every URI as an APK.
 */
package cn.pelredex.nrl;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Lets the package installer read a downloaded update from cache/upgrade/, read-only. */
public final class UpdateFileProvider extends ContentProvider {

    public static Uri uriFor(Context context, File apk) {
        return Uri.parse("content://" + context.getPackageName() + ".update/" + Uri.encode(apk.getName()));
    }

    private File fileOf(Uri uri) {
        // getLastPathSegment decodes the segment, and new File(...).getName() then keeps only its
        // final name component, so a segment decoding to "../x" maps to cache/upgrade/x.
        return new File(new File(getContext().getCacheDir(), "upgrade"), new File(uri.getLastPathSegment()).getName());
    }

    @Override
    public boolean onCreate() {
        // Nothing to prepare; the cache directory is looked up on each request.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Always opened read-only, whatever mode is asked for; a missing file raises
        // FileNotFoundException.
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        File file = fileOf(uri);
        // A missing file gives an empty cursor, not null, so a caller reading DISPLAY_NAME and
        // SIZE simply sees no rows.
        if (file.isFile()) cursor.addRow(new Object[] {file.getName(), file.length()});
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("read-only");
    }
}
