package com.brinotro.cdr;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

/**
 * 只读地向其他应用（安装程序、微信）提供缓存里的文件：
 * cache/update 下的安装包和 cache/wxcopy 下待复制 / 分享的文件。
 */
public class ApkProvider extends ContentProvider {
    /**
     * Every Uri built by uriIn carries this authority, and the system routes a content Uri to this
     * provider only when the authority matches the one the provider is declared with.
     */
    private static final String AUTHORITY = "com.brinotro.cdr.files";
    /**
     * These names are both the first Uri path segment and the subdirectory names under cacheDir;
     * openFile accepts no other first segment.
     */
    private static final String DIR_UPDATE = "update";
    private static final String DIR_COPY = "wxcopy";

    /** cache/update 下安装包的 content Uri。 */
    public static Uri uriFor(File apk) {
        return uriIn(DIR_UPDATE, apk);
    }

    /** cache/wxcopy 下文件的 content Uri。 */
    public static Uri uriForCopy(File file) {
        return uriIn(DIR_COPY, file);
    }

    /**
     * Only the file name is kept, so the parent path of the File passed in is dropped; for example
     * a File named app.apk under any directory gives the path /update/app.apk from uriFor, and
     * openFile looks for it under cacheDir/update.
     */
    private static Uri uriIn(String dir, File file) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath(dir).appendPath(file.getName()).build();
    }

    /** 按扩展名给出 MIME 类型；图片为 image/...，未知为 application/octet-stream。 */
    public static String mimeOf(String name) {
        // Null becomes an empty name, which falls through to the default type. With no dot,
        // lastIndexOf gives -1 and the substring starts at 0, so the whole name counts as the
        // extension: "png" alone maps to image/png, while "Photo.JPG" lowercases to jpg and gives
        // image/jpeg.
        String n = name == null ? "" : name.toLowerCase(Locale.US);
        String ext = n.substring(n.lastIndexOf('.') + 1);
        switch (ext) {
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "bmp": return "image/bmp";
            case "apk": return "application/vnd.android.package-archive";
            case "pdf": return "application/pdf";
            default: return "application/octet-stream";
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return mimeOf(uri.getLastPathSegment());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Exactly two segments are required, directory then name; a Uri with more or fewer
        // segments, or any other directory, is reported as not found rather than resolved.
        java.util.List<String> seg = uri.getPathSegments();
        if (seg.size() != 2 || !(DIR_UPDATE.equals(seg.get(0)) || DIR_COPY.equals(seg.get(0)))) {
            throw new FileNotFoundException(uri.toString());
        }
        File f = new File(new File(getContext().getCacheDir(), seg.get(0)), seg.get(1));
        // A missing path and a directory both fail here, so the caller gets FileNotFoundException
        // instead of a descriptor.
        if (!f.isFile()) throw new FileNotFoundException(uri.toString());
        // The descriptor is read-only whatever mode string the caller passed.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // No column data is offered, so callers that query for display name or size get null back.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("只读");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("只读");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("只读");
    }
}
