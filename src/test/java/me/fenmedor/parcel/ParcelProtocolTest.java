/*
 * Robolectric tests that each parcel type survives serialization by BaseResult.writeTo and reading
 * back by BaseParcel.read, with fields compared one by one. Every check goes through roundTrip,
 * which writes into a byte array and reads the same bytes back, so the reader must rebuild the
 * right class from the stream alone. Further tests check that the shared singleton instances come
 * back as the same objects. They also check that MAX_SIZE is enforced both when writing and when
 * reading a declared length.
 */
package me.fenmedor.parcel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.util.ArrayMap;
import android.util.ArraySet;
import android.util.SparseIntArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.fenmedor.brevent.protocol.DisableRequest;
import me.fenmedor.brevent.protocol.RestoreRequest;
import me.fenmedor.common.parcel.ExitResult;

@RunWith(RobolectricTestRunner.class)
public class ParcelProtocolTest {

    /**
     * The null in the middle checks that a null package name keeps its place. Comparing against a
     * copied ArrayList checks order and length as well as content.
     */
    private static final List<String> NAMES = Arrays.asList("a.one", null, "c.three");

    @SuppressWarnings("unchecked")
    private static <T extends BaseResult> T roundTrip(BaseResult result) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        BaseResult.writeTo(result, new DataOutputStream(bytes));
        // BaseParcel.read gets no type argument, so the class it rebuilds is chosen by what
        // writeTo put in the stream. The unchecked cast to T only fails, with ClassCastException,
        // where the caller assigns the result.
        return (T) BaseParcel.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    @Test
    public void requestsRoundTripWithTokenAndLoginCode() throws IOException {
        PriorityRequest priority = new PriorityRequest(NAMES, true, false);
        // token and loginCode are set after construction, which checks that fields outside the
        // constructor are written too.
        priority.token = "token";
        priority.loginCode = "code";
        PriorityRequest p = roundTrip(priority);
        assertEquals("token", p.token);
        assertEquals("code", p.loginCode);
        assertEquals(NAMES, new ArrayList<>(p.packageNames));
        assertTrue(p.aggressive);
        assertFalse(p.background);

        RestoreRequest restore = roundTrip(new RestoreRequest(NAMES, true));
        assertEquals(NAMES, new ArrayList<>(restore.packageNames));
        assertTrue(restore.force);
        // A null package list comes back as an empty, non-null collection, and a loginCode that
        // was never set comes back null.
        DisableRequest disable = roundTrip(new DisableRequest(true, null));
        assertTrue(disable.enable);
        assertTrue(disable.packageNames.isEmpty());
        assertNull(disable.loginCode);

        BooleanRequest booleanRequest = new BooleanRequest();
        booleanRequest.enabled = true;
        assertTrue(((BooleanRequest) roundTrip(booleanRequest)).enabled);
        // A null text must come back as null rather than as some other string.
        assertNull(((StringRequest) roundTrip(new StringRequest((String) null))).text);
        assertEquals("p.q", ((SinglePackage) roundTrip(new SinglePackage("p.q"))).packageName);
        assertEquals(NAMES, new ArrayList<>(((PackageCollection) roundTrip(new PackageCollection(NAMES))).packageNames));
        PackageListWithGapps gapps = roundTrip(new PackageListWithGapps(NAMES, true));
        assertTrue(gapps.gapps);
        assertEquals(3, gapps.packageNames.size());
        PackageSettings settings = new PackageSettings("p.q", true);
        settings.restricted = true;
        PackageSettings s = roundTrip(settings);
        // enabled comes from the constructor and restricted is set afterwards; both must survive.
        assertTrue(s.enabled && s.restricted);

        // The ops 3, 7, 3 are compared as sets, so neither their order nor what happens to the
        // duplicate 3 is checked here.
        UidPackageIds ids = roundTrip(new UidPackageIds(-2, NAMES, Arrays.asList(3, 7, 3)));
        assertEquals(-2, ids.mode);
        assertEquals(new ArraySet<>(Arrays.asList(3, 7)), new ArraySet<>(ids.ops));
        // Each single-argument constructor (an op number, a package name) must carry its value
        // across. The no-argument OpList and RecordListResponse must come back with empty,
        // non-null lists.
        assertEquals(7, ((PackageTimeList) roundTrip(new PackageTimeList(7))).op);
        assertEquals("p.q", ((PackageOpList) roundTrip(new PackageOpList("p.q"))).packageName);
        assertTrue(((OpList) roundTrip(new OpList())).ops.isEmpty());
        assertTrue(((RecordListResponse) roundTrip(new RecordListResponse())).records.isEmpty());
    }

    @Test
    public void responsesRoundTripWithEveryItem() throws IOException {
        OpList.Op op = new OpList.Op();
        op.op = 5;
        op.switchOp = 4;
        op.defaultMode = 2;
        op.name = "CAMERA";
        // The second Op keeps all defaults, so its null permission must stay null while the first
        // keeps name and switchOp.
        OpList ops = roundTrip(new OpList(Arrays.asList(op, new OpList.Op())));
        assertEquals(2, ops.ops.size());
        assertEquals("CAMERA", ops.ops.get(0).name);
        assertEquals(4, ops.ops.get(0).switchOp);
        assertNull(ops.ops.get(1).permission);

        PackageOpList.OpTime opTime = new PackageOpList.OpTime();
        opTime.op = 26;
        opTime.mode = 1;
        opTime.time = 100;
        opTime.rejectTime = 200;
        // The same OpTime object is listed twice and must come back as two entries, each with
        // rejectTime 200.
        PackageOpList packageOps = roundTrip(new PackageOpList(Arrays.asList(opTime, opTime)));
        assertEquals(2, packageOps.entries.size());
        assertEquals(200, packageOps.entries.get(1).rejectTime);

        PackageTimeList.PackageTime time = new PackageTimeList.PackageTime();
        time.packageName = "p.q";
        time.mode = 2;
        // A default PackageTime has a null packageName, which must come back null rather than
        // break the list.
        PackageTimeList times = roundTrip(new PackageTimeList(Arrays.asList(time, new PackageTimeList.PackageTime())));
        assertEquals("p.q", times.entries.get(0).packageName);
        assertNull(times.entries.get(1).packageName);

        RecordListResponse.Record record = new RecordListResponse.Record();
        record.op = 3;
        record.mode = 1;
        RecordListResponse records = roundTrip(new RecordListResponse(Arrays.asList(record, record)));
        assertEquals(2, records.records.size());
        assertEquals(3, records.records.get(1).op);

        Map<String, Object> map = new HashMap<>();
        map.put("key", 5);
        map.put("none", null);
        // The PropertyMap read back is checked by writing it again and comparing the bytes with a
        // map holding the text "5". After a round trip, the Integer 5 must therefore have become
        // the string "5", and the null value must stay null.
        PropertyMap properties = roundTrip(new PropertyMap(map));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        BaseResult.writeTo(properties, new DataOutputStream(bytes));
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        Map<String, Object> texts = new HashMap<>();
        texts.put("key", "5");
        texts.put("none", null);
        BaseResult.writeTo(new PropertyMap(texts), new DataOutputStream(expected));
        assertArrayEquals(expected.toByteArray(), bytes.toByteArray());

        ArrayMap<String, TimeStamps> stats = new ArrayMap<>();
        TimeStamps stamps = new TimeStamps();
        stamps.firstTime = 1;
        stamps.lastTime = 2;
        stats.put("a", stamps);
        // "b" holds a default TimeStamps, which must still count, giving a size of 2.
        stats.put("b", new TimeStamps());
        StatsMapParcel statsMap = roundTrip(new StatsMapParcel(stats));
        assertEquals(2, statsMap.timesByPackage.size());
        assertEquals(2, statsMap.timesByPackage.get("a").lastTime);
    }

    @Test
    public void stateResponseKeepsPackagesTagsModesAndFlags() throws IOException {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = "p.q";
        packageInfo.firstInstallTime = 11;
        // The uid 10042 and targetSdkVersion 30 reach PackageInfoParcel only through
        // applicationInfo, so it must be filled in, not left null.
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = "p.q";
        packageInfo.applicationInfo.uid = 10042;
        packageInfo.applicationInfo.targetSdkVersion = 30;
        ArrayMap<String, Set<String>> tagMap = new ArrayMap<>();
        tagMap.put("tag", new ArraySet<>(Arrays.asList("p.q", "r.s")));
        ArrayMap<String, SparseIntArray> modes = new ArrayMap<>();
        SparseIntArray sparse = new SparseIntArray();
        sparse.put(-3, 2);
        sparse.put(26, 1);
        modes.put("p.q", sparse);
        // The same PackageInfo is wrapped twice, once with true and once with false, so apps holds
        // two entries for one package name.
        StateResponse state = roundTrip(new StateResponse(NAMES,
                Arrays.asList(new PackageInfoParcel(packageInfo, true), new PackageInfoParcel(packageInfo, false)),
                null, NAMES, null, null, tagMap, null, null, null, null, null, null, "why",
                null, modes, null, null, NAMES, 7, 8, 9, 69));
        assertEquals(2, state.apps.size());
        PackageInfoParcel app = state.apps.iterator().next();
        assertEquals("p.q", app.packageName);
        assertEquals(10042, app.uid);
        assertEquals(30, app.targetSdkVersion);
        assertTrue(app.enabled);
        // getPackageNames collapses the two apps named p.q into one name.
        assertEquals(Collections.singleton("p.q"), state.getPackageNames());
        assertEquals(2, state.tagMap.get("tag").size());
        assertEquals(1, state.opModes.get("p.q").get(26));
        // For the array with entries -3 → 2 and 26 → 1, getPriorityCount gives 2.
        assertEquals(2, StateResponse.getPriorityCount(state.opModes.get("p.q")));
        assertEquals("why", state.reason);
        assertEquals(9, state.seconds);
        assertTrue(state.allowAll && state.allowBackground && state.allowUsage);
        assertFalse(state.allowSystem || state.complete);
        // whitelistApps comes back empty, not null.
        assertTrue(state.whitelistApps.isEmpty());

        // In the four-argument form, a null last argument gives complete true and allowBackground
        // false. Passing NAMES in that place gives allowBackground true.
        StateResponse complete = roundTrip(new StateResponse(NAMES, NAMES, modes, null));
        assertTrue(complete.complete);
        assertFalse(complete.allowBackground);
        StateResponse blocked = roundTrip(new StateResponse(NAMES, NAMES, modes, NAMES));
        assertTrue(blocked.allowBackground);
    }

    @Test
    public void singletonsComeBackAsThemselves() throws IOException {
        // assertSame compares by reference, so each check passes only if reading maps the bytes
        // back to the existing shared instance instead of building a new object.
        assertSame(EmptyRequest.EMPTY, roundTrip(EmptyRequest.EMPTY));
        assertSame(EmptyResponse.EMPTY, roundTrip(EmptyResponse.EMPTY));
        assertSame(PropertyMap.EMPTY, roundTrip(PropertyMap.EMPTY));
        assertSame(ExitResult.INSTANCE, roundTrip(ExitResult.INSTANCE));
        assertSame(UnknownResult.INSTANCE, roundTrip(UnknownResult.INSTANCE));
        // readFrom, unlike read, returns null for this two-byte input rather than a parcel.
        assertNull(BaseParcel.readFrom(new DataInputStream(new ByteArrayInputStream(new byte[]{0, 0}))));
    }

    @Test
    public void oversizedParcelsAreRefusedBothWays() throws IOException {
        // MAX_SIZE / 8 strings of 16 characters hold 2 × MAX_SIZE characters in total, so the
        // collection is over the limit whatever each entry adds.
        List<String> many = Collections.nCopies(BaseResult.MAX_SIZE / 8, "0123456789abcdef");
        try {
            BaseResult.writeTo(new PackageCollection(many), new DataOutputStream(new ByteArrayOutputStream()));
            fail();
        } catch (BaseResult.TooLargeException e) {
            // getSize reports the length writeTo computed, which must exceed MAX_SIZE.
            assertTrue(e.getSize() > BaseResult.MAX_SIZE);
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(header);
        out.writeShort(2);
        // The stream holds only a short and a declared length of MAX_SIZE + 1, with no body.
        // TooLargeException with that exact size therefore shows that read checks the length
        // before reading any body bytes; reading first would end the stream early instead.
        out.writeInt(BaseResult.MAX_SIZE + 1);
        try {
            BaseParcel.read(new DataInputStream(new ByteArrayInputStream(header.toByteArray())));
            fail();
        } catch (BaseResult.TooLargeException e) {
            assertEquals(BaseResult.MAX_SIZE + 1, e.getSize());
        }
    }

}
