package im.zego.zegodocs.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 内容Uri与zip文件工具类
 */
public class ZegoDocsReflection {
    /**
     * Returns a raw descriptor detached from its ParcelFileDescriptor, so the caller then owns it
     * and must close it. Returns 0 when the uri cannot be opened.
     */
    public static int getNativeFd(Context context, String path, String mode) {
        int nFd = 0;
        try {
            Uri fileUri = Uri.parse(path);
            ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(fileUri, mode);
            nFd = fd.detachFd();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nFd;
    }

    /**
     * Returns null on any failure, which callers treat as an invalid file. The caller closes it.
     */
    private static ParcelFileDescriptor openDescriptor(Context context, String path, String mode) {
        try {
            Uri fileUri = Uri.parse(path);
            return context.getContentResolver().openFileDescriptor(fileUri, mode);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * True only if the uri opens and its zip stream has an entry and can be read into the cache
     * directory without an IOException.
     */
    public static boolean isZipFileValid(Context context, String url, String mode) {
        try (ParcelFileDescriptor fileDescriptor = openDescriptor(context, url, mode)) {
            if (fileDescriptor == null) {
                return false;
            }
            return extractZip(context, fileDescriptor.getFileDescriptor());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean extractZip(Context context, FileDescriptor fd) {
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(fd)))) {
            boolean any = false;
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            // The loop stops after the first non-directory entry, so only that one file is
            // written. Directory entries before it are created.
            while ((ze = zis.getNextEntry()) != null) {
                any = true;
                String filename = ze.getName();

                // Need to create folders for zip file even if they're empty
                if (ze.isDirectory()) {
                    File fmd = cacheFile(context, filename);
                    fmd.mkdirs();
                    continue;
                }

                try (FileOutputStream fout = new FileOutputStream(cacheFile(context, filename))) {
                    // Read zip body
                    int count;

                    while ((count = zis.read(buffer)) != -1) {
                        // write buffer to file
                        fout.write(buffer, 0, count);

                    }
                }

                // Close zip entry
                zis.closeEntry();
                break;
            }

            // A stream that is not a zip has no entry
            return any;

        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Rejects any entry whose canonical path leaves the cache directory, for example a name
     * containing "../".
     */
    private static File cacheFile(Context context, String filename) throws IOException {
        String base = context.getCacheDir().getCanonicalPath();
        File file = new File(context.getCacheDir(), filename);
        if (!file.getCanonicalPath().startsWith(base + File.separator)) {
            throw new IOException("Zip entry outside cache directory: " + filename);
        }
        return file;
    }
}
