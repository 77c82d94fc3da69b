/*
 * Extracts a zip entry by writing it beside the target under a .tmp name and renaming it into
 * place, so a failed copy leaves the target untouched.
 */
package me.fenmedor.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipInputStream;

public final class ZipUtils {

    private ZipUtils() {

    }

    /**
     * Copies the zip stream's current entry into the file; false when it cannot be written.
     */
    public static boolean copyEntry(ZipInputStream zis, File file) {
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream os = new FileOutputStream(tmp)) {
            byte[] buffer = new byte[8192];
            int read;
            // Reads only the current entry: the stream returns -1 at that entry's end, not the
            // archive's.
            while ((read = zis.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // The partial .tmp file is removed before reporting failure.
            tmp.delete();
            return false;
        }
        return tmp.renameTo(file);
    }

}
