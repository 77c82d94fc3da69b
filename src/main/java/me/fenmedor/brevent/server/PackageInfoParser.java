/*
 * Sorts the packages in a package dump into enabled, user-disabled and static shared library sets
 * for one user. Each "Package [" line starts a record, and the lines after it set system and
 * shared-library flags, the user, the enabled state and the instant, installed and overlay
 * markers. After every line, once the user matches and the enabled state is known, the package is
 * classified and the record is reset. Later lines of that package, including blocks for other
 * users, are then skipped until the next "Package [".
 */
package me.fenmedor.brevent.server;

import android.content.pm.PackageManager;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import android.util.ArraySet;

public class PackageInfoParser implements DumpPipeReader.LineListener {

    private final int targetUserId;
    private final Set<String> enabledPackages;
    private final Set<String> disabledPackages;
    private final Set<String> sharedLibraries;

    /**
     * State of the package being read; null means the value has not been seen since the last
     * reset.
     */
    private String packageName;
    /**
     * The -1 starting values are harmless because packageName is null until the first "Package ["
     * line resets them.
     */
    private Integer userId = -1;
    private Integer enabled = -1;
    private Boolean instant;
    private Boolean installed;
    private Boolean overlay;
    private Boolean system;
    private Boolean staticShared;

    public PackageInfoParser(int targetUserId) {
        this.targetUserId = targetUserId;
        this.enabledPackages = new ArraySet<>();
        this.disabledPackages = new ArraySet<>();
        this.sharedLibraries = new TreeSet<>();
    }

    /**
     * Static shared libraries go only to sharedLibraries, and only when not flagged system. Other
     * packages are sorted by enabled state: default and enabled go to enabledPackages,
     * disabled-by-user goes to disabledPackages, and every other state is dropped.
     */
    private void addPackage(int enabled) {
        if (Boolean.TRUE.equals(staticShared)) {
            if (!Boolean.TRUE.equals(system)) {
                sharedLibraries.add(packageName);
            }
            return;
        }
        switch (enabled) {
            case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
            case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                enabledPackages.add(packageName);
                break;
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
                disabledPackages.add(packageName);
                break;
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED:
            default:
                // ignore
                break;
        }
    }

    private boolean parseLine(String line) {
        if (line.startsWith("Package [")) {
            resetPackage();
            packageName = StringParser.substringBetween(line, "Package [", "]");
        } else if (packageName != null) {
            if (line.startsWith("flags")) {
                // The surrounding spaces match SYSTEM only as a whole word in the flags list.
                system = line.contains(" SYSTEM ");
            }
            // Only ever set to TRUE; a package without the flag stays null, and addPackage treats
            // null as not shared.
            if (line.startsWith("privateFlags")) {
                if (line.contains(" STATIC_SHARED_LIBRARY ")) {
                    staticShared = Boolean.TRUE;
                }
            }
            // "User 0: ..." yields 0. A User block for another user leaves the match check false,
            // and the next User line overwrites it.
            if (line.startsWith("User ")) {
                userId = EventSupport.parseInt(StringParser.substringBetween(line, "User ", ":"));
            }
            // These checks are independent, so one line may set several fields, for example both
            // user and enabled state on the same line.
            if (line.contains("enabled=")) {
                enabled = EventSupport.parseInt(StringParser.substringBetween(line, "enabled=", " "));
            }
            if (line.contains("instant=")) {
                instant = Boolean.parseBoolean(StringParser.substringBetween(line, "instant=", " "));
            }
            if (line.contains("installed=")) {
                installed = Boolean.parseBoolean(StringParser.substringBetween(line, "installed=", " "));
            }
            // The package counts as an overlay when its overlay target names a different package.
            if (line.contains("overlayTarget")) {
                String target = StringParser.substringBetween(line, "overlayTarget=", "");
                overlay = !Objects.equals(packageName, target);
            }
        }
        // Runs after every line, so classification happens on the first line where the user
        // matches and the enabled state is known. The reset that follows stops the same package
        // from being added twice.
        if (packageName != null && userId != null && userId == targetUserId && enabled != null) {
            if (instant != null && instant) {
                ServerLog.logInfo("ignore instant package: " + packageName);
            } else if (installed != null && !installed) {
                ServerLog.logInfo("ignore non-installed package: " + packageName);
            } else if (overlay != null && overlay) {
                ServerLog.logInfo("ignore overlay package: " + packageName);
            } else {
                addPackage(enabled);
            }
            resetPackage();
        }
        return false;
    }

    private void resetPackage() {
        packageName = null;
        userId = null;
        enabled = null;
        instant = null;
        installed = null;
        overlay = null;
        system = null;
        staticShared = null;
    }

    public Collection<String> getDisabledPackages() {
        return disabledPackages;
    }

    /**
     * Static, so the empty-result error is logged at most once per process.
     */
    private static boolean warnedEmpty;

    public Collection<String> getEnabledPackages() {
        if (!warnedEmpty) {
            warnedEmpty = true;
            if (enabledPackages.isEmpty()) {
                ServerLog.logError("cannot parse packages");
            }
        }
        return enabledPackages;
    }

    @Override
    public boolean onLine(String line) {
        // These headers are compared before trimming, so they end parsing only when they appear
        // exactly, with no indentation.
        if ("Renamed packages:".equals(line) || "Hidden system packages:".equals(line)) {
            return true;
        }
        return parseLine(line.trim());
    }

    /**
     * A TreeSet, so names come back sorted.
     */
    public Collection<String> getSharedLibraries() {
        return sharedLibraries;
    }
}
