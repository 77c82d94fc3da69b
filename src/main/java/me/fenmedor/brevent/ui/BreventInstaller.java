/*
 * Prepares the native brevent binary and a shell script that points to it, returning the script
 * path or null. installBrevent finds the app data directory and gets the brevent library path from
 * the class loader or nativeLibraryDir. When that path points inside an apk, the library is copied
 * out. It then writes brevent.sh from a raw resource once per process and widens permissions so
 * the script and binary can be read outside the app. Each failure records a message in a
 * thread-local that getFailReason returns to the same thread.
 */
package me.fenmedor.brevent.ui;

import android.content.Context;
import android.os.Build;
import android.system.ErrnoException;
import android.system.Os;
import android.system.StructStat;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import me.fenmedor.brevent.R;
import me.fenmedor.common.util.ZipUtils;

public class BreventInstaller {

    /**
     * Per-thread, so a caller sees only the reason from its own last installBrevent call, which
     * clears it first.
     */
    private static final ThreadLocal<String> failReason = new ThreadLocal<>();

    public static String getFailReason() {
        String message = BreventInstaller.failReason.get();
        if (message != null) {
            return message;
        } else {
            return "(unknown reason)";
        }
    }

    private static File getDataDir(Context context) {
        File dataDir;
        File filesDir = context.getFilesDir();
        File parentDir = filesDir.getParentFile();
        if (parentDir == null) {
            BreventInstaller.setFailReason("cannot find parent of " + filesDir);
            return null;
        }
        // From N on the credential-protected parent can be unreadable, so the device-protected
        // storage directory is tried instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !parentDir.canRead()) {
            filesDir = context.createDeviceProtectedStorageContext().getFilesDir();
            parentDir = filesDir.getParentFile();
            if (parentDir == null) {
                BreventInstaller.setFailReason("cannot find parent of " + filesDir);
                return null;
            }
        }
        if (parentDir.canRead()) {
            // A readable parent is rebuilt under the resolved form of its grandparent, so a link
            // or alias of /data/data is written as /data/data plus the package directory name.
            String path = BreventInstaller.resolveDataPath(parentDir.getParent());
            dataDir = new File(path, parentDir.getName());
        } else {
            dataDir = parentDir;
        }
        if (!dataDir.canRead()) {
            BreventInstaller.setFailReason("parent " + dataDir + " is non-readable");
            return null;
        } else {
            return dataDir;
        }
    }

    /**
     * Follows symbolic links recursively until the path is /data/data, or a non-link whose device
     * and inode match /data/data; otherwise the last path reached is returned.
     */
    private static String resolveDataPath(String path) {
        if ("/data/data".equals(path)) {
            return path;
        }
        try {
            return resolveDataPath(Os.readlink(path));
        } catch (ErrnoException e) {
            // not a symbolic link, compare with /data/data below
        }
        try {
            final StructStat dataData = Os.stat("/data/data");
            final StructStat parentData = Os.stat(path);
            // Same device and inode means the same directory reached through another name.
            if (dataData.st_dev == parentData.st_dev && dataData.st_ino == parentData.st_ino) {
                return "/data/data";
            } else {
                return path;
            }
        } catch (ErrnoException e) {
            return path;
        }
    }

    private static void setFailReason(String message) {
        DebugLog.e(message);
        BreventInstaller.failReason.set(message);
    }

    private static void setFailReasonWithCause(String message, Throwable cause) {
        DebugLog.ef(message, cause);
        BreventInstaller.failReason.set(message);
    }

    /**
     * Returns path itself when it is a real file. Otherwise path has the form apk!entry:
     * /x/base.apk!/lib/arm64/libbrevent.so gives apk /x/base.apk and, after leading slashes are
     * stripped, entry lib/arm64/libbrevent.so, which is copied to dataDir/brevent.
     */
    private static File extractFromApk(File dataDir, String path, boolean force) {
        File file = new File(path);
        if (file.exists()) {
            DebugLog.i("use " + path);
            return file;
        }
        File brevent = new File(dataDir, "brevent");
        int pos = path.lastIndexOf('!');
        String apk = path.substring(0, pos);
        String name = path.substring(pos + 1);
        while (name.charAt(0) == '/') {
            name = name.substring(1);
        }
        DebugLog.i("apk: " + apk + ", name: " + name);
        // Re-extract when forced, when no script has been written in this process, when the copy
        // is missing, or when it is not newer than the apk; otherwise reuse the existing copy.
        if (force || !scriptWritten || !brevent.exists() || brevent.lastModified() <= new File(apk).lastModified()) {
            try (ZipInputStream zif = new ZipInputStream(new FileInputStream(apk))) {
                while (true) {
                    ZipEntry ze = zif.getNextEntry();
                    if (ze == null) {
                        BreventInstaller.setFailReason("cannot find " + name);
                        return null;
                    }
                    DebugLog.d("ze name: " + ze.getName());
                    if (Objects.equals(name, ze.getName())) {
                        if (ZipUtils.copyEntry(zif, brevent)) {
                            DebugLog.i("copied brevent");
                            return brevent;
                        } else {
                            BreventInstaller.setFailReason("cannot copy brevent");
                            return null;
                        }
                    }
                }
            } catch (IOException e) {
                BreventInstaller.setFailReasonWithCause("cannot unpack " + name, e);
                return null;
            }
        } else {
            DebugLog.i("use exists " + brevent);
            return brevent;
        }
    }

    /**
     * Set once brevent.sh is written; until then extractFromApk always re-extracts.
     */
    private static boolean scriptWritten;

    public static String installBrevent(Context context) {
        BreventInstaller.failReason.set(null);
        File dataDir = BreventInstaller.getDataDir(context);
        if (dataDir == null) {
            return null;
        }
        ClassLoader cl = context.getClassLoader();
        // A BaseDexClassLoader knows the app's native libraries; with another class loader the
        // library is looked for where the package installer extracts them. The library path may
        // point inside the apk, which extractFromApk handles.
        File library = new File(String.valueOf(context.getApplicationInfo().nativeLibraryDir),
                System.mapLibraryName("brevent"));
        // A null from findLibrary or a missing library file both end as the same failure.
        String path = cl instanceof BaseDexClassLoader ? ((BaseDexClassLoader) cl).findLibrary("brevent")
                : library.isFile() ? library.getPath() : null;
        if (path == null) {
            BreventInstaller.setFailReason("cannot find library brevent");
            return null;
        }
        File breventBin = BreventInstaller.extractFromApk(dataDir, path, false);
        if (breventBin == null) {
            return null;
        }
        File script = new File(dataDir, "brevent.sh");
        String target = script.getAbsolutePath();
        // The script is written only once per process; later calls still reapply the permissions
        // below.
        if (!BreventInstaller.scriptWritten) {
            try (InputStream bis = context.getResources().openRawResource(R.raw.brevent);
                 OutputStream out = new FileOutputStream(script);
                 PrintWriter w = new PrintWriter(out)) {
                w.println("path=" + breventBin);
                // True when the library path contains 64 anywhere, for example a path under
                // lib/arm64.
                w.println("abi64=" + path.contains("64"));
                w.println();
                w.flush();
                byte[] buff = new byte[1024];
                while (true) {
                    int read = bis.read(buff);
                    if (read == -1) {
                        break;
                    }
                    out.write(buff, 0, read);
                }
                scriptWritten = true;
            } catch (IOException e) {
                BreventInstaller.setFailReasonWithCause("Can't copy brevent", e);
                return null;
            }
        }
        try {
            // 0751 lets others traverse but not list the data directory, and 0644 makes the script
            // readable by all; the binary is only changed when it was extracted into that
            // directory, not when used in place.
            Os.chmod(dataDir.getPath(), 0751);
            Os.chmod(target, 0644);
            if (Objects.equals(breventBin.getParentFile(), dataDir)) {
                Os.chmod(breventBin.getPath(), 0644);
            }
        } catch (ErrnoException e) {
            BreventInstaller.setFailReasonWithCause("Can't chmod brevent", e);
            return null;
        }
        return target;
    }

}
