/*
 * Collects the pids of app processes listed as clients in an audio-server dump, fed one line at a
 * time through onLine. A header line containing "Active Client" fixes the column offset and opens
 * the client section, and a line containing "Effect Chains" closes it. Rows in between are cut at
 * fixed widths from that offset and kept only if they are app processes whose row has the token "
 * 3 " after the client column. getClients is read once the dump is done and returns the same set
 * that onLine filled.
 */
package me.fenmedor.brevent.server;

import android.os.Process;

import java.util.Collection;

import android.util.ArraySet;

public class AudioTrackParser implements DumpPipeReader.LineListener {

    private boolean inClients = false;
    /**
     * Column where "Active" starts in the header; -1 means no header was seen, which getClients
     * reports as a parse failure.
     */
    private int activeOffset = -1;
    private final Collection<Integer> clients = new ArraySet<>();
    /**
     * Static, so the failure check in getClients runs once per process rather than once per
     * parser.
     */
    private static boolean parseFailureLogged;

    AudioTrackParser() {
        // ignore
    }

    @Override
    public boolean onLine(String line) {
        if (line.contains("Active Client")) {
            activeOffset = line.indexOf("Active");
            inClients = true;
            ServerLog.logDebug("found Active Client, start parse clients");
        } else if (line.contains("Effect Chains")) {
            inClients = false;
            ServerLog.logDebug("found Effect Chains, finish parse clients");
        } else if (inClients && line.length() > activeOffset + 14) {
            String active = line.substring(activeOffset, activeOffset + 6).trim();
            String client = line.substring(activeOffset + 7, activeOffset + 13).trim();
            if (!StringParser.isDigits(client)) {
                ServerLog.logDebugPair("[tracks] client: {}, line: {}", client, line);
            } else {
                int uid = EventSupport.getUid("/proc/" + client);
                // A uid below FIRST_APPLICATION_UID is not an app uid, so that client is skipped.
                if (uid < Process.FIRST_APPLICATION_UID) {
                    ServerLog.logDebugPair("[tracks] ignore client {}, uid: {}", client, uid);
                } else if (line.indexOf(" 3 ", activeOffset + 14) != -1) {
                    if ("yes".equalsIgnoreCase(active)) {
                        // The sign records the state: +pid for "yes", -pid for "no"; any other
                        // flag adds nothing.
                        clients.add(EventSupport.parsePid(client));
                    } else if ("no".equalsIgnoreCase(active)) {
                        clients.add(-EventSupport.parsePid(client));
                    }
                } else {
                    ServerLog.logDebugPair("[tracks] client: {}, line: {}(ignore)", client, line);
                }
            }
        }
        return false;
    }

    Collection<Integer> getClients() {
        if (!parseFailureLogged) {
            parseFailureLogged = true;
            if (activeOffset == -1) {
                ServerLog.logError("cannot parse media.audio_flinger");
            }
        }
        ServerLog.logCollection("tracks: {}", clients);
        return clients;
    }

}
