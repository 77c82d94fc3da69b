/*
 * Reads the device event log by polling EventLog.readEvents over every tag of the framework's tag
 * table, handing only events newer than the last call to an EventHandler. The position is kept in
 * a static counter shared by all calls, so successive calls continue where the previous one
 * stopped. Besides this, it finds the system_server pid by scanning /proc command lines and kills
 * a process tree by following parent pids in /proc stat files.
 */
package me.fenmedor;

import android.os.Process;
import android.util.EventLog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads the event log through the framework's EventLog, over the tags of the device's tag table.
 */
public final class LogReader {

    private static final long POLL_MILLIS = 100;

    /**
     * Number of buffered events already handed over by earlier calls; static and unguarded, so
     * every caller and handler shares one position.
     */
    private static int delivered;

    private LogReader() {

    }

    /**
     * Returns null instead of throwing, e.g. for a /proc entry that is not a process or a process
     * that exited between listing and reading.
     */
    private static String readFile(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * The pid of system_server; where the framework runs in this process (a host without one),
     * this process.
     */
    public static int getPid() {
        // Also covers non-process entries of /proc; their cmdline read fails and they are skipped.
        File[] files = new File("/proc").listFiles();
        if (files != null) {
            for (File file : files) {
                String cmdline = readFile(new File(file, "cmdline"));
                // The command line is NUL-separated, so startsWith tests the start of its first
                // argument only.
                if (cmdline != null && cmdline.startsWith("system_server")) {
                    return Integer.parseInt(file.getName());
                }
            }
        }
        return Process.myPid();
    }

    /**
     * The tags of the device's tag table (EventLog reads it on first use).
     */
    private static int[] getTags() {
        // A lookup forces EventLog to load its tag table, so the private map read below is filled
        // in.
        EventLog.getTagName(0);
        try {
            // Reads a private framework field by reflection; any failure yields an empty array,
            // which readEvents reports as no event tags.
            Field field = EventLog.class.getDeclaredField("sTagNames");
            field.setAccessible(true);
            synchronized (EventLog.class) {
                Map<?, ?> names = (Map<?, ?>) field.get(null);
                int[] tags = new int[names == null ? 0 : names.size()];
                int i = 0;
                // A null map gives a zero-length array, so the loop iterates an empty list.
                for (Object tag : names == null ? new ArrayList<>() : names.keySet()) {
                    tags[i++] = (Integer) tag;
                }
                return tags;
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            return new int[0];
        }
    }

    /**
     * Waits for events newer than those read before and hands them to the handler: those whose
     * tag it accepts go to onEvent. Returns the number of events handed over; 0 when the read
     * fails (told through onMessage) or the thread is interrupted.
     */
    public static int readEvents(int pid, EventHandler handler) {
        List<EventLog.Event> events = new ArrayList<>();
        try {
            // Each pass rereads every buffered event of all tags and sleeps 100 ms until there are
            // more than delivered, so the call blocks until something new arrives.
            while (true) {
                int[] tags = getTags();
                if (tags.length == 0) {
                    handler.onMessage("no event tags");
                    return 0;
                }
                events.clear();
                EventLog.readEvents(tags, events);
                // Example: delivered is 50 and the buffer now holds 30 events, so the position
                // restarts at 0 and all 30 count as new.
                if (events.size() < delivered) {
                    // the buffer was cleared or wrapped
                    delivered = 0;
                }
                if (events.size() > delivered) {
                    break;
                }
                Thread.sleep(POLL_MILLIS);
            }
        } catch (IOException e) {
            handler.onMessage("cannot read events: " + e.getMessage());
            return 0;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared, so the caller can still see
            // the interruption.
            Thread.currentThread().interrupt();
            return 0;
        }
        int count = 0;
        // Example: delivered 40 and 45 events read hand over indexes 40 to 44 only.
        for (int i = delivered; i < events.size(); ++i) {
            EventLog.Event event = events.get(i);
            // A pid of 0 or less accepts every process, and events without a process id always
            // pass the pid test.
            if ((pid <= 0 || event.getProcessId() <= 0 || event.getProcessId() == pid)
                    && handler.accept(event.getTag())) {
                handler.onEvent(event);
                ++count;
            }
        }
        // Advances past every event read, including those filtered out, so rejected events are
        // never offered again.
        delivered = events.size();
        return count;
    }

    /**
     * Kills the processes started by pid and, in turn, theirs.
     */
    public static void killDescendants(int pid) {
        // Walks all of /proc for each level, so the cost grows with the number of processes times
        // the depth of the tree.
        File[] files = new File("/proc").listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String stat = readFile(new File(file, "stat"));
            if (stat == null) {
                continue;
            }
            // pid (comm) state ppid ...
            int end = stat.lastIndexOf(')');
            // The command name may contain spaces or parentheses, so fields start after the last
            // ')' and a space; for "123 (a b) S 45 ..." fields[0] is "S" and fields[1] the parent
            // pid "45".
            String[] fields = stat.substring(end + 2).split(" ");
            if (fields.length > 1 && String.valueOf(pid).equals(fields[1])) {
                int child = Integer.parseInt(file.getName());
                // Children are handled before their parent is killed, while their parent pid still
                // links them into this tree.
                killDescendants(child);
                Process.killProcess(child);
            }
        }
    }

}
