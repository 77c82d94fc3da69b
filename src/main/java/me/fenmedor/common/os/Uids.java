/*
 * Maps a uid to the user id that owns it, through the platform's UserHandle.
 */
package me.fenmedor.common.os;

import android.os.UserHandle;

public class Uids {

    private Uids() {
    }

    /**
     * The user that owns uid.
     */
    public static int getUserId(int uid) {
        return UserHandle.getUserId(uid);
    }

}
