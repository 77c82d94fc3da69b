/*
 * Feeds each dump parser a fixed list of lines through the feed helper, then checks what it
 * collected. Each list holds several records, one that belongs to another user, one malformed
 * line, and records placed after a later section header. Each parser is built with the user id or
 * package it filters for. It receives lines one at a time through onLine and is then asked for its
 * result through its getters. No parser shares state with another, so the tests do not depend on
 * their order.
 */
package me.fenmedor.brevent.server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import android.util.ArrayMap;
import android.util.ArraySet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Each parser on dump text in the form it reads: several records, another user's record, a
 * malformed line.
 */
@RunWith(RobolectricTestRunner.class)
public class DumpParsersTest {

    /**
     * Passes the lines in order and stops at the first one for which onLine returns true, so no
     * later line reaches the parser. The parser comes back with its own type, so each test can
     * call its getter directly on the result.
     */
    private static <T extends DumpPipeReader.LineListener> T feed(T parser, String... lines) {
        for (String line : lines) {
            if (parser.onLine(line)) {
                break;
            }
        }
        return parser;
    }

    /**
     * Builds an ArraySet so expected and actual values compare as sets, whatever their order.
     * Getters that return other collection types are first copied through toArray into the same
     * kind of set.
     */
    private static Set<String> set(String... values) {
        return new ArraySet<>(Arrays.asList(values));
    }

    @Test
    public void windowsOnScreen() {
        // Built for user 0. The test expects the u10 window to be left out, along with the
        // invisible window, the window with type=zz and the window under MonitoringChannels. That
        // leaves mail and chat, including chat's window with type 2038.
        WindowDumpParser parser = feed(new WindowDumpParser(0),
                "  Interactive: true",
                "  Windows:",
                "    0: name='Window{a1 u0 com.example.mail/com.example.mail.Inbox}', visible=true, type=0x00000001, layer=1",
                "    1: name='Window{a2 u10 com.example.work/.Main}', visible=true, type=0x00000001, layer=2",
                "    2: name='Window{a3 u0 com.example.chat/.Bubble}', visible=true, type=2038, layer=3",
                "    3: name='Window{a4 u0 com.example.gone/.Main}', visible=false, type=0x00000001, layer=4",
                "    4: name='Window{a5 u0 com.example.bad/.Main}', visible=true, type=zz, layer=5",
                "  MonitoringChannels:",
                "    0: name='Window{a6 u0 com.example.late/.Main}', visible=true, type=0x00000001, layer=6");
        assertEquals(set("com.example.mail", "com.example.chat"), set(parser.getPackageNames().toArray(new String[0])));
    }

    @Test
    public void topTasks() {
        // Of the four task lines, the U=10 record is expected to be skipped for user 0, and the
        // one after ResumedActivity is expected never to count. Two records remain, in dump order.
        List<TaskRecord> records = feed(new ActivityStackParser(0),
                "  Stack #1: type=standard mode=fullscreen",
                "    * TaskRecord{1 #5 A=com.example.mail U=0 StackId=1 sz=2}",
                "      userId=0 effectiveUid=u0a71",
                "      intent={act=android.intent.action.MAIN cmp=com.example.mail/.Inbox}",
                "      Activities=[com.example.mail/.Inbox com.example.mail/.Compose]",
                "      isPersistable=true visible=true",
                "  Stack #2: type=standard mode=fullscreen",
                "    * TaskRecord{2 #6 A=com.example.work U=10 StackId=2 sz=1}",
                "      userId=10 effectiveUid=u10a71",
                "      intent={act=android.intent.action.MAIN cmp=com.example.work/.Main}",
                "      isPersistable=true visible=true",
                "  Stack #x: type=standard",
                "    * Task{3 #7 A=com.example.notes}",
                "      intent={act=android.intent.action.MAIN cmp=com.example.notes/.Main}",
                "      isPersistable=false visible=true",
                "  ResumedActivity: com.example.mail/.Inbox",
                "    * TaskRecord{4 #8 A=com.example.late U=0 StackId=3 sz=1}").getRecords();
        assertEquals(2, records.size());
        assertEquals("com.example.mail", records.get(0).packageName);
        // Both listed activities belong to mail, yet packageNames holds mail only once.
        assertEquals(set("com.example.mail"), records.get(0).packageNames);
        assertEquals(1, records.get(0).stack);
        assertEquals("com.example.notes", records.get(1).packageName);
        // The Stack #x header has no number, so the record under it is expected to get -1 rather
        // than the previous stack's 1. The Task{ form of the header line is read as well as
        // TaskRecord{.
        assertEquals(-1, records.get(1).stack);
    }

    @Test
    public void processesAndDependencies() {
        // Built for user 0 with an empty set as second argument. The u10 process and its work.lib
        // dependency are expected to be left out, and the process after the LRU header is expected
        // not to count.
        ProcessDependencyParser parser = feed(new ProcessDependencyParser(0, Collections.<String>emptySet()),
                "  *APP* UID 10071 ProcessRecord{1 1201:com.example.mail/u0a71}",
                "    user #0 uid=10071",
                "    packageList={com.example.mail}",
                "    packageDependencies={com.example.lib}",
                "  *APP* UID 10072 ProcessRecord{2 1202:com.example.maps/u0a72}",
                "    user #0 uid=10072",
                "    packageList={com.example.maps, com.example.maps.extra}",
                "    Connected Providers:",
                "      - 1a2b/com.example.contacts/.Provider->1202:com.example.maps/u0a72 s1/1 u0/0 +1m",
                "      - malformed -> line",
                "  *APP* UID 1010071 ProcessRecord{3 1203:com.example.work/u10a71}",
                "    user #10 uid=1010071",
                "    packageList={com.example.work}",
                "    packageDependencies={com.example.work.lib}",
                "  Process LRU list (sorted by oom_adj):",
                "  *APP* UID 10073 ProcessRecord{4 1204:com.example.late/u0a73}");
        ArrayMap<String, Set<String>> dependencies = parser.getDependencies();
        // Each key is a package that others depend on, and its value is the set of packages that
        // use it. packageDependencies lines and Connected Providers lines both add entries, and a
        // provider's own package becomes a key. The malformed arrow line adds nothing.
        assertEquals(set("com.example.lib", "com.example.contacts"), dependencies.keySet());
        assertEquals(set("com.example.mail"), dependencies.get("com.example.lib"));
        // The provider is connected to process 1202, whose packageList names two packages, so both
        // are mapped to it.
        assertEquals(set("com.example.maps", "com.example.maps.extra"), dependencies.get("com.example.contacts"));
        // getProcesses is keyed by the process name from the ProcessRecord line, with its pid as
        // the value: 1202:com.example.maps gives maps mapped to 1202. maps.extra appears only in
        // packageList and is not a key.
        assertEquals(set("com.example.mail", "com.example.maps"), parser.getProcesses().keySet());
        assertEquals(Integer.valueOf(1202), parser.getProcesses().get("com.example.maps"));
    }

    @Test
    public void packages() {
        // Two packages have User lines for users 0 and 10, in both orders. Only the User 0 line is
        // expected to decide, whichever comes first.
        PackageInfoParser parser = feed(new PackageInfoParser(0),
                "Packages:",
                "  Package [com.example.mail] (1a):",
                "    flags=[ HAS_CODE ALLOW_CLEAR_USER_DATA ]",
                "    User 0: ceDataInode=1 installed=true hidden=false stopped=false enabled=0 instant=false",
                "    User 10: ceDataInode=2 installed=true enabled=3 instant=false",
                "  Package [com.example.off] (1b):",
                "    User 10: installed=true enabled=0 instant=false",
                "    User 0: installed=true enabled=3 instant=false",
                "  Package [com.example.lib] (1c):",
                "    flags=[ HAS_CODE ]",
                "    privateFlags=[ STATIC_SHARED_LIBRARY ]",
                "    User 0: installed=true enabled=0 instant=false",
                "  Package [com.example.broken",
                "    User 0: installed=true enabled=x instant=false",
                "Hidden system packages:",
                "  Package [com.example.hidden] (1d):",
                "    User 0: installed=true enabled=0 instant=false");
        // For user 0, mail has enabled=0 and lands among enabled packages, while off has enabled=3
        // and lands among disabled ones. Their User 10 lines would give the opposite result. lib
        // is expected in neither set.
        assertEquals(set("com.example.mail"), parser.getEnabledPackages());
        assertEquals(set("com.example.off"), parser.getDisabledPackages());
        // lib, marked STATIC_SHARED_LIBRARY, is the only shared library. The unterminated Package
        // [ line, its enabled=x line and the package under Hidden system packages add nothing to
        // any of the three results.
        assertEquals(set("com.example.lib"), set(parser.getSharedLibraries().toArray(new String[0])));
    }

    @Test
    public void accountsWidgetsAndPower() {
        UserAccountParser accounts = feed(new UserAccountParser(1, "com.example.account"),
                "  UserInfo{10:Work:30} running",
                "    Account {name=w@example.com, type=com.example.account}",
                "  UserInfo{1:Guest:13} running",
                "    Account {name=a@example.com, type=com.example.account}",
                "    Account {name=b@example.com, type=com.other}",
                "    Account {malformed}",
                "  Active Sessions: 0");
        assertEquals(Collections.singletonList("a@example.com"), accounts.getNames());

        // Built for user 0 and the home package. The user 10 widget and the widget whose host has
        // user:x are expected to be left out. The provider after the Hosts: header is not read
        // either, leaving the clock provider's package.
        WidgetDumpParser widgets = feed(new WidgetDumpParser(0, "com.example.home"),
                "Widgets:",
                "  AppWidgetId{1:0} HostId{user:0, app:10072, hostId:1024, pkg:com.example.home}",
                "    ProviderId{user:0, app:10073, cmp:ComponentInfo{com.example.clock/com.example.clock.Widget}}",
                "  AppWidgetId{2:0} HostId{user:10, app:1010072, hostId:1024, pkg:com.example.home}",
                "    ProviderId{user:10, app:1010074, cmp:ComponentInfo{com.example.work/.Widget}}",
                "  AppWidgetId{3:0} HostId{user:x, pkg:com.example.home}",
                "    ProviderId{user:0, app:10075, cmp:ComponentInfo{com.example.weather/.Widget}}",
                "Hosts:",
                "    ProviderId{user:0, app:10076, cmp:ComponentInfo{com.example.late/.Widget}}");
        assertEquals(set("com.example.clock"), set(widgets.getWidgetNames().toArray(new String[0])));

        // The test expects the current and the voltage each to be divided by 1000 before they are
        // multiplied. 2000000 and 5000000 give 2000 × 5000 = 10000000.
        assertEquals(2000L * 5000L, feed(new BatteryParser(), "  AC powered: false",
                "  Max charging current: 2000000", "  Max charging voltage: 5000000").getPower());
        // USB powered is true but the current is unparsable, and the test expects 1 rather than a
        // product of the two values.
        assertEquals(1L, feed(new BatteryParser(), "  USB powered: true",
                "  Max charging current: abc", "  Max charging voltage: 5000000").getPower());
        // isPlugged follows mIsPowered on the single line. The last case splits the fields over
        // two lines and still expects false.
        assertTrue(feed(new PowerPlugParser(), "  mIsPowered=true mPlugType=2 mBatteryLevel=50").isPlugged());
        assertFalse(feed(new PowerPlugParser(), "  mIsPowered=false mPlugType=0 mBatteryLevel=50").isPlugged());
        assertFalse(feed(new PowerPlugParser(), "  mIsPowered=false", "  mPlugType=0").isPlugged());
    }

}
