// Stand-in for the support library's FileProvider, for the one root in res/xml/file_paths.xml:
// a file under getExternalFilesDir(Pictures) is served as content://<authority>/pictures/<relative path>.
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class FileProvider extends ContentProvider {
    private static final String ROOT_NAME = "pictures";

    public static Uri getUriForFile(Context context, String authority, File file) {
        String path = relativePath(context, file);
        if (path == null) {
            throw new IllegalArgumentException("Not under the " + ROOT_NAME + " root: " + file);
        }
        Uri.Builder uri = new Uri.Builder().scheme("content").authority(authority).appendPath(ROOT_NAME);
        for (String segment : path.split("/")) {
            uri.appendPath(segment);
        }
        return uri.build();
    }

    // The path of file below the root, or null if it is not below it.
    private static String relativePath(Context context, File file) {
        File root = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (root == null) {
            return null;
        }
        try {
            String rootPath = root.getCanonicalPath() + File.separator;
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(rootPath) ? filePath.substring(rootPath.length()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        File root = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (root == null || segments.size() < 2 || !ROOT_NAME.equals(segments.get(0))) {
            throw new FileNotFoundException("No file for " + uri);
        }
        File file = new File(root, TextUtils.join("/", segments.subList(1, segments.size())));
        if (relativePath(getContext(), file) == null) {
            throw new FileNotFoundException("No file for " + uri);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Gives null, unlike the support library, whose query returns a cursor with the file's
        // display name and size.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null. The support library's getType answers a MIME type from the file extension,
        // defaulting to application/octet-stream.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing and returns 0. The support library's provider deletes the file and
        // returns 1 when it succeeds.
        return 0;
    }
}
