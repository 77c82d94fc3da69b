/*
 * A headless activity for shortcut commands. It accepts only the COMMAND action with a command
 * that starts with a known prefix, and the user's level must reach that command's minimum. The
 * command is then sent on a pool thread, and the activity finishes at once in every case without
 * waiting for the answer.
 */
package me.fenmedor.brevent.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import me.fenmedor.DaemonClient;

/**
 * Runs the command of a shortcut made by a ShortcutPickerActivity: the server carries it out
 * through DaemonClient. Only the commands the pickers build are sent, under the same paid level
 * check the picker has. Shows nothing and closes at once.
 */
public class BreventCmd extends Activity {

    static final String ACTION_COMMAND = "me.fenmedor.brevent.intent.action.COMMAND";

    static final String EXTRA_COMMAND = "me.fenmedor.brevent.intent.extra.COMMAND";

    /**
     * Maps a command to its minimum level. "launch-gms x" gives BreventShortcutGms.MIN_LEVEL.
     * Null, an unknown prefix or a bare "launch-gms" with no trailing space gives -1, which means
     * unsupported.
     */
    static int getMinLevel(String command) {
        if (command == null) {
            return -1;
        } else if (command.startsWith("launch-instant ")) {
            return BreventShortcutInstant.MIN_LEVEL;
        } else if (command.startsWith("launch-gms ")) {
            return BreventShortcutGms.MIN_LEVEL;
        } else {
            return -1;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        final String command = intent == null ? null : intent.getStringExtra(EXTRA_COMMAND);
        int minLevel = getMinLevel(command);
        BreventBaseApplication application = (BreventBaseApplication) getApplication();
        // Both the action and a known prefix are required; anything else is only logged.
        if (!ACTION_COMMAND.equals(intent == null ? null : intent.getAction()) || minLevel < 0) {
            DebugLog.i("unsupported command: " + command);
        } else if (application.getTotalRemaining() + application.getServerDays() < minLevel) {
            DebugLog.i("command needs level " + minLevel + ": " + command);
        } else {
            // The application context is used because this activity finishes right away while the
            // job keeps running.
            final Context context = getApplicationContext();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    String response = DaemonClient.sendCommand(context, command);
                    DebugLog.d("command: " + command + ", response: " + response);
                }
            });
        }
        // Reached on every path, so the activity never stays on screen.
        finish();
    }

}
