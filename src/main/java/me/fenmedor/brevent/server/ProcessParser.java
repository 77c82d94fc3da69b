/*
 * Reads a process dump line by line through parseLine and keeps name-to-pid for records whose user
 * matches the constructor's user. The caller stops feeding lines when parseLine returns true, then
 * reads getProcesses. A later record with the same process name replaces the earlier one.
 */
package me.fenmedor.brevent.server;

import android.util.ArrayMap;

/**
 * Collects the running processes of one user from the ProcessRecord lines of the activity
 * manager's process dump, e.g. "*APP* UID 10061 ProcessRecord{8c6e7f1 1234:com.example/u0a61}".
 */
class ProcessParser {

    private final int userId;
    private final ArrayMap<String, Integer> processes = new ArrayMap<>();

    ProcessParser(int userId) {
        this.userId = userId;
    }

    /**
     * true once the records end (at the LRU list or the uid states).
     */
    protected boolean parseLine(String line) {
        if (line.startsWith("Process LRU list") || line.startsWith("UID states:")) {
            return true;
        }
        if (line.contains("ProcessRecord{")) {
            // For the example, record is "8c6e7f1 1234:com.example/u0a61", pidName is
            // "1234:com.example" and user is "0", which stores 1234 under "com.example". A missing
            // "/u" gives "", which isDigits rejects. A missing '/' gives a null pidName.
            String record = StringParser.substringBetween(line, "ProcessRecord{", "}");
            String pidName = StringParser.substringBetween(record, " ", "/");
            String user = StringParser.substringBetween(record, "/u", "a");
            if (pidName != null && StringParser.isDigits(user) && EventSupport.parseUserId(user) == userId) {
                int index = pidName.indexOf(':');
                if (index > 0) {
                    // A pid that is not numeric is stored as -1.
                    processes.put(pidName.substring(index + 1), EventSupport.parsePid(pidName.substring(0, index)));
                }
            }
        }
        return false;
    }

    /**
     * Process name to pid.
     */
    ArrayMap<String, Integer> getProcesses() {
        return processes;
    }

}
