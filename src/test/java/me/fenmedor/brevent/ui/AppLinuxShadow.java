/*
 * Extends the server's pipe shadow with stat and readlink on libcore.io.Linux, both answered from
 * the host's file system through java.nio. App code run under Robolectric therefore sees real
 * device and inode numbers and real link targets, and can also start a server that needs pipe2.
 */
package me.fenmedor.brevent.ui;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NotLinkException;
import java.nio.file.Paths;
import java.util.Map;

import me.fenmedor.brevent.server.ServerLinuxShadow;

/**
 * Stand-in for the device's readlink(2) and stat(2), which Robolectric leaves unimplemented
 * (null) or fills without device and inode: both read the real file through java.nio. The
 * server's pipe(2) comes with it, for a server started in the app's run.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class AppLinuxShadow extends ServerLinuxShadow {

    @Override
    @Implementation
    public StructStat stat(String path) throws ErrnoException {
        try {
            // Reads only the fields StructStat needs. Any IOException, such as one for a missing
            // file, is reported as ENOENT.
            Map<String, Object> a = Files.readAttributes(Paths.get(path), "unix:dev,ino,mode,nlink,uid,gid,rdev,size");
            // The three times and the block count are 0 and the block size is 4096. Only the
            // fields read from the file carry real values.
            return new StructStat((Long) a.get("dev"), (Long) a.get("ino"), (Integer) a.get("mode"),
                    (Integer) a.get("nlink"), (Integer) a.get("uid"), (Integer) a.get("gid"),
                    (Long) a.get("rdev"), (Long) a.get("size"), 0L, 0L, 0L, 4096L, 0L);
        } catch (IOException e) {
            throw new ErrnoException("stat", OsConstants.ENOENT);
        }
    }

    @Implementation
    protected String readlink(String path) throws ErrnoException {
        try {
            // Returns the target as stored in the link, without resolving it against the link's
            // directory.
            return Files.readSymbolicLink(Paths.get(path)).toString();
        } catch (NotLinkException e) {
            // NotLinkException is a subclass of IOException and is caught first, so a path that is
            // not a link gives EINVAL rather than ENOENT.
            throw new ErrnoException("readlink", OsConstants.EINVAL);
        } catch (IOException e) {
            throw new ErrnoException("readlink", OsConstants.ENOENT);
        }
    }

}
