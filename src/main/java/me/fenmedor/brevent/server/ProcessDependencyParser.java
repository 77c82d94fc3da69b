/*
 * Reads a process dump one line at a time. Every trimmed line goes to both the superclass
 * parseLine and parseRecord, which groups lines into process records. A record's packageList names
 * the packages running in one process. packageDependencies lines and provider connections with a
 * positive time add pending dependencies. commitRecord runs at each new ProcessRecord line and at
 * the end markers, and records that every pending package is depended on by the record's packages.
 * Packages that share a process are linked into groups, and getDependencies copies each package's
 * dependents to its group before returning the map.
 */
package me.fenmedor.brevent.server;

import android.text.TextUtils;

import java.util.Collection;
import java.util.Set;

import android.util.ArrayMap;
import android.util.ArraySet;

/**
 * Maps each package to the packages whose processes depend on it, for the given user. The data
 * comes from packageDependencies lines and from connected provider lines.
 */
class ProcessDependencyParser extends ProcessParser implements DumpPipeReader.LineListener {

    private final int userId;
    private final ArrayMap<String, Set<String>> dependencies;
    private final ArrayMap<String, Collection<String>> packageGroups;
    private final Set<String> ignoredPackages;

    /**
     * Per-record state; commitRecord resets all four fields.
     */
    private boolean inProviders = false;
    private Integer currentUserId = null;

    private Collection<String> packages = new ArraySet<>();
    private Collection<String> pendingDependencies = new ArraySet<>();

    ProcessDependencyParser(int userId, Set<String> ignoredPackages) {
        super(userId);
        this.userId = userId;
        this.dependencies = new ArrayMap<>();
        this.packageGroups = new ArrayMap<>();
        this.ignoredPackages = ignoredPackages;
    }

    /**
     * Adds the current packages to each member's group, and to the groups of packages already
     * linked with that member. Only direct members of an existing group are updated, so links are
     * not followed further.
     */
    private void linkPackages() {
        for (String key : packages) {
            Collection<String> group = packageGroups.get(key);
            if (group == null) {
                group = new ArraySet<>();
                packageGroups.put(key, group);
            } else {
                for (String otherKey : group) {
                    Collection<String> otherGroup = packageGroups.get(otherKey);
                    if (otherGroup != null) {
                        otherGroup.addAll(packages);
                    }
                }
            }
            group.addAll(packages);
        }
    }

    /**
     * Takes the package between the first two slashes, and requires a " s<digits>/" count after
     * the second slash with a value above zero. For a line like "u/com.example/.P s12/0", the
     * count is 12 and the result is com.example. A slash at position 0, a missing second slash, a
     * zero count or an ignored package gives an empty set.
     */
    private Set<String> parseDependency(String line) {
        Set<String> pendings = new ArraySet<>();
        int first = line.indexOf('/');
        if (first <= 0) {
            return pendings;
        }
        int last = line.indexOf('/', first + 1);
        if (last < 0) {
            return pendings;
        }
        String substring = line.substring(last);
        String seconds = StringParser.substringBetween(substring, " s", "/");
        if (!StringParser.isDigits(seconds) || Long.parseLong(seconds) <= 0) {
            return pendings;
        }
        String packageName = line.substring(first + 1, last);
        if (!ignoredPackages.contains(packageName)) {
            pendings.add(packageName);
        }
        return pendings;
    }

    /**
     * Skips the '=' and the opening bracket, and drops the final character. So "packageList={a,
     * b}" gives the set a and b. A line without '=' gives an empty set.
     */
    static Collection<String> parsePackageList(String line) {
        int index = line.indexOf('=');
        Set<String> packageList = new ArraySet<>();
        if (index < 0) {
            return packageList;
        }
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
        splitter.setString(line.substring(index + 2, line.length() - 1));
        while (splitter.hasNext()) {
            packageList.add(splitter.next().trim());
        }
        return packageList;
    }

    /**
     * Self-dependencies are removed first. Each remaining pending package then maps to the
     * record's packages, added to any entry it already has.
     */
    private void commitRecord() {
        int index;
        pendingDependencies.removeAll(packages);
        for (String pendingDependency : pendingDependencies) {
            index = dependencies.indexOfKey(pendingDependency);
            if (index >= 0) {
                dependencies.valueAt(index).addAll(packages);
            } else {
                dependencies.put(pendingDependency, new ArraySet<>(packages));
            }
        }
        pendingDependencies.clear();
        packages.clear();
        currentUserId = null;
        inProviders = false;
    }

    /**
     * For each grouped package that has dependents, copies those dependents to every package in
     * its group. It runs on every getDependencies call and changes the shared map in place.
     */
    private void propagateDependencies() {
        int size = packageGroups.size();
        for (int i = 0; i < size; ++i) {
            String key = packageGroups.keyAt(i);
            Collection<String> group = packageGroups.valueAt(i);
            Set<String> currentDependencies = dependencies.get(key);
            int index;
            if (currentDependencies == null) {
                // ignore
                continue;
            }
            for (String relatedPackage : group) {
                index = dependencies.indexOfKey(relatedPackage);
                if (index >= 0) {
                    dependencies.valueAt(index).addAll(currentDependencies);
                } else {
                    dependencies.put(relatedPackage, new ArraySet<>(currentDependencies));
                }
            }
        }
    }

    protected final boolean parseRecord(String line) {
        // End markers commit the last record and report this parser as done.
        if (line.startsWith("Process LRU list") || line.startsWith("UID states:")) {
            commitRecord();
            return true;
        }
        if (line.contains("ProcessRecord")) {
            commitRecord();
            return false;
        }
        // "user #0 ..." sets the user; a packageList seen before any such line is accepted for any
        // user.
        if (line.contains("user #")) {
            currentUserId = EventSupport.parseInt(StringParser.substringBetween(line, "user #", " "));
            return false;
        }
        if ((currentUserId == null || currentUserId == userId) && line.contains("packageList=")) {
            packages.addAll(parsePackageList(line));
            // disable package android
            if (packages.contains("android")) {
                packages.clear();
            }
            // Grouping is needed only when more than one package shares the process.
            if (packages.size() > 1) {
                linkPackages();
            }
            return false;
        }
        // Dependency lines count only inside a record whose packages were accepted.
        if (packages.isEmpty()) {
            return false;
        }
        if (line.contains("packageDependencies=")) {
            pendingDependencies.addAll(parsePackageList(line));
        } else if (line.contains("Connected Providers")) {
            inProviders = true;
        } else if (inProviders && line.contains("->")) {
            pendingDependencies.addAll(parseDependency(line));
        }
        return false;
    }

    @Override
    public boolean onLine(String rawLine) {
        String line = rawLine.trim();
        // Both parsers see every line, and onLine returns true only when both report they are
        // done.
        final boolean processesDone = parseLine(line);
        final boolean recordsDone = parseRecord(line);
        return processesDone && recordsDone;
    }

    /**
     * Static, so the empty warning is logged at most once per process.
     */
    private static boolean warnedEmpty;

    ArrayMap<String, Set<String>> getDependencies() {
        propagateDependencies();
        if (!warnedEmpty) {
            warnedEmpty = true;
            if (dependencies.isEmpty()) {
                ServerLog.logWarning("dependencies is empty");
            }
        }
        ServerLog.logFormat("dependencies: {}", dependencies);
        return dependencies;
    }
}
