/*
 * Serves content://com.zalvarex.sejilli.library/<profile>/<book>.pdf, the URIs that LibraryFiles
 * hands to a PDF viewer or share target, read-only from files/library. Not exported: a reader gets
 * in only through the read grant on the intent.
 */
package com.zalvarex.sejilli;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Each URI carries exactly two path segments, profile and file name; insert, delete and update all
 * throw, so the provider only ever hands out read-only bytes and the two openable columns.
 */
public class LibraryProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // Nothing is prepared here, because fileFor resolves the files directory through
        // getContext() on every call.
        return true;
    }

    /** The book's file; both path parts pass through LibraryFiles.safe as they did when it was named. */
    private File fileFor(Uri uri) throws FileNotFoundException {
        List<String> parts = uri.getPathSegments();
        // For /main/b1.pdf the segments are [main, b1.pdf]; any other segment count, or a last
        // segment without the .pdf suffix, counts as a missing file rather than a bad request.
        if (parts.size() != 2 || !parts.get(1).endsWith(".pdf")) throw new FileNotFoundException(uri.toString());
        // Drops the four characters of ".pdf", so "b1.pdf" gives "b1", which is cleaned by
        // LibraryFiles.safe before ".pdf" is added back; the file looked up is the one
        // LibraryFiles would have named for that book.
        String book = parts.get(1).substring(0, parts.get(1).length() - 4);
        File f = new File(new File(new File(getContext().getFilesDir(), "library"),
                LibraryFiles.safe(parts.get(0))), LibraryFiles.safe(book) + ".pdf");
        // A directory or an absent file also ends here, and query turns this exception into a null
        // cursor.
        if (!f.isFile()) throw new FileNotFoundException(uri.toString());
        return f;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" passes; "w" or "rw" raise SecurityException, not
        // FileNotFoundException.
        if (!"r".equals(mode)) throw new SecurityException("read-only: " + uri);
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Answers the PDF type for any URI, without checking that the book exists.
        return "application/pdf";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File f;
        try {
            f = fileFor(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        // With no projection the cursor gets display name and size, the columns a receiving app
        // reads to name and size the file.
        if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor c = new MatrixCursor(projection, 1);
        MatrixCursor.RowBuilder row = c.newRow();
        // Columns other than the two known ones get null, so the single row is always as wide as
        // the projection.
        for (String col : projection) {
            // The display name is the stored file name, for example "b1.pdf", not the title the
            // page shows.
            if (OpenableColumns.DISPLAY_NAME.equals(col)) row.add(f.getName());
            else if (OpenableColumns.SIZE.equals(col)) row.add(f.length());
            else row.add(null);
        }
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
