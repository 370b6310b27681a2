/*
 * Stands in for the system's MediaStore Downloads collection (authority "media") that
 * Uploader.exportToDownloads writes its fallback file through. Each inserted item becomes a file
 * named by its DISPLAY_NAME in the folder given to install; insert returns a content URI ending in
 * that name and registers a file stream for it, which Robolectric's ContentResolver.openOutputStream
 * hands out before trying the provider. (The openFile route writes, but closing its
 * ParcelFileDescriptor needs java.io opened to Robolectric on JDK 17.)
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;

import org.robolectric.android.controller.ContentProviderController;

/** 「下载」目录替身：插入的条目按显示名落成 dir 里的文件。 */
public final class DownloadsProvider extends ContentProvider {

    private final File dir;

    private DownloadsProvider(File dir) { this.dir = dir; }

    /** 以 "media" 权限注册到 Robolectric；导出的文件落在 dir。 */
    public static void install(File dir) {
        dir.mkdirs();
        ContentProviderController.of(new DownloadsProvider(dir)).create("media");
    }

    @Override public boolean onCreate() { return true; }

    @Override public Uri insert(Uri uri, ContentValues v) {
        String name = v.getAsString(MediaStore.Downloads.DISPLAY_NAME);
        Uri u = Uri.withAppendedPath(uri, name);
        shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(u, () -> {
            try { return new FileOutputStream(new File(dir, name)); }
            catch (FileNotFoundException e) { throw new UncheckedIOException(e); }
        });
        return u;
    }

    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
