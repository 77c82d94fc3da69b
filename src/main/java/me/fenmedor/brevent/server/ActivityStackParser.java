/*
 * Turns an activity dump, read one line at a time, into TaskRecord objects for one user. A stack
 * header line sets the stack id and type, and marks only the next task as top. A task header
 * starts a new record, and the lines after it fill its fields. A line containing " visible="
 * closes the record and decides whether it is kept. onLine returns true only on the focused or
 * resumed activity lines; getRecords returns whatever has been collected so far.
 */
package me.fenmedor.brevent.server;

import android.content.ComponentName;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import android.util.ArraySet;

class ActivityStackParser implements DumpPipeReader.LineListener {

    /**
     * Accepted tasks in dump order; getRecords returns this same list, not a copy.
     */
    private final List<TaskRecord> records = new ArrayList<>();
    private final int userId;

    /**
     * The task being filled; null between a closing " visible=" line and the next task header, so
     * lines in that gap are ignored.
     */
    private TaskRecord current = null;
    /**
     * Both are overwritten by each stack header; they stay at -1 and null if a task appears before
     * any header.
     */
    private int stackId = -1;
    private String stackType = null;
    private boolean topStack = false;

    ActivityStackParser(int userId) {
        this.userId = userId;
    }

    /**
     * Tries the colon form first and falls back to the parenthesis form; "Stack #3:" yields 3. If
     * neither yields digits, it logs a warning and returns -1.
     */
    private int parseStackId(String line) {
        // either "Stack #<id>:" or "Stack #<id> ("
        String value = StringParser.substringBetween(line, "Stack #", ":");
        if (!StringParser.isDigits(value)) {
            value = StringParser.substringBetween(line, "Stack #", "(");
        }
        if (StringParser.isDigits(value)) {
            return EventSupport.parseInt(value);
        }
        ServerLog.logWarning("Can't parse stack: " + line);
        return -1;
    }

    private String parseStackType(String line) {
        return StringParser.substringBetween(line, "type=", " ");
    }

    /**
     * Each line sets at most one field, tested in the order shown, so a line holding both userId=
     * and cmp= only sets userId. The package keeps the first cmp= seen, and "inactive for 42s"
     * stores 42. Activities= is read only for top tasks, because only those get a packageNames set
     * in onLine.
     */
    private void parseTaskLine(TaskRecord task, String line) {
        if (line.contains("userId=")) {
            String userId = StringParser.substringBetween(line, "userId=", " ");
            if (StringParser.isDigits(userId)) {
                task.userId = EventSupport.parseInt(userId);
            }
        } else if (task.packageName == null && line.contains(" cmp=")) {
            String packageName = StringParser.substringBetween(line, " cmp=", "/");
            if (!TextUtils.isEmpty(packageName)) {
                task.packageName = packageName;
            }
        } else if (task.top && line.contains("Activities=[")) {
            String activities = StringParser.substringBetween(line, "Activities=[", "]");
            TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(' ');
            splitter.setString(activities);
            while (splitter.hasNext()) {
                ComponentName name = ComponentName.unflattenFromString(splitter.next());
                if (name != null) {
                    task.packageNames.add(name.getPackageName());
                }
            }
        } else if (line.contains("inactive for ")) {
            String value = StringParser.substringBetween(line, "inactive for ", "s");
            if (!TextUtils.isEmpty(value) && TextUtils.isDigitsOnly(value)) {
                task.inactive = EventSupport.parseInt(value);
            }
        } else if (line.contains(" state=")) {
            task.state = StringParser.substringBetween(line, " state=", " ");
        } else if (line.contains(" isPersistable=")) {
            task.isPersistable = Boolean.parseBoolean(StringParser.substringBetween(line, " isPersistable=", " "));
        }
    }

    @Override
    public boolean onLine(String rawLine) {
        // The stop check uses the trimmed line, while the matching below runs on the raw line.
        String line = rawLine.trim();
        if (line.startsWith("mFocusedActivity:") || line.startsWith("ResumedActivity:")) {
            return true;
        }
        // A stack header makes only the next task top; topStack is cleared when that task closes,
        // so later tasks in the same stack are not top.
        if (rawLine.contains("Stack #")) {
            topStack = true;
            stackId = parseStackId(rawLine);
            stackType = parseStackType(rawLine);
        } else if (rawLine.contains("* TaskRecord{") || rawLine.contains("* Task{")) {
            current = new TaskRecord();
            current.top = topStack;
            current.stack = stackId;
            // The set is created only here, which keeps parseTaskLine's Activities= branch limited
            // to top tasks.
            if (current.top) {
                current.packageNames = new ArraySet<>();
            }
        } else if (current != null) {
            parseTaskLine(current, rawLine);
            // A line with " visible=" ends the task block. The task is kept if it is top or
            // persistable, is not in the "assistant" stack, and its userId is unknown or equals
            // this parser's user.
            if (rawLine.contains(" visible=")) {
                if (current.top || current.isPersistable) {
                    if ("assistant".equals(stackType)) {
                        ServerLog.logInfo("ignore assistant " + current.toString());
                    } else if (current.userId == null || current.userId == userId) {
                        records.add(current);
                    }
                } else {
                    ServerLog.logInfo("ignore " + current.toString());
                }
                topStack = false;
                current = null;
            }
        }
        return false;
    }

    /**
     * Static, so the empty-result error is logged at most once per process, no matter how many
     * parsers are created.
     */
    private static boolean warnedEmpty;

    /**
     * Logs the count and every record on each call; the one-time check only covers the first call
     * overall.
     */
    List<TaskRecord> getRecords() {
        if (!warnedEmpty) {
            warnedEmpty = true;
            if (records.isEmpty()) {
                ServerLog.logError("cannot parse activities");
            }
        }
        ServerLog.logObject("records: {}", records.size());
        for (TaskRecord task : records) {
            ServerLog.logObject("{}", task);
        }
        return records;
    }

}
