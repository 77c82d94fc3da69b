/*
 * Application base class that keeps the app-wide state shared by the screens: daemon status flags,
 * per-package maps, purchase-token results, login data and notification state. In onCreate it sets
 * the cache path, records whether the app shares the platform signature and restores the three
 * token results from preferences. Each token is checked by raising it to a power modulo the
 * modulus that ApkSignatures reads from the installed APK, then comparing the embedded device id
 * with getAndroidId(). Daemon status comes from fetchStatus() and is pushed into the fields by
 * applyStatus(), which also logs stats when they change. requestServer() and loginWithCode()
 * handle the HTTP side, and applyTokens() turns a server reply into stored tokens and a toast.
 */
package me.fenmedor.brevent.ui;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;

import android.util.ArrayMap;
import android.util.ArraySet;

import io.jianyu.stats.StatsLogger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import me.fenmedor.ApkSignatures;
import me.fenmedor.AppState;
import me.fenmedor.CacheDirs;
import me.fenmedor.DaemonClient;
import me.fenmedor.HttpUtils;
import me.fenmedor.LogReader;
import me.fenmedor.brevent.R;
import me.fenmedor.parcel.BaseParcel;
import me.fenmedor.daemon.parcel.HiddenApi;
import me.fenmedor.parcel.PackageInfoParcel;
import me.fenmedor.parcel.SdkLevel;
import me.fenmedor.parcel.StateResponse;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BreventBaseApplication extends BaseApplication {

    /**
     * Computed once at class load, true when the variant SdkLevel reports equals the one
     * getSdkVariant() picks for this Android release.
     */
    public static final boolean hiddenApiSupported;
    static {
        // Registered before any instance exists, so the hook passes this process's pid to
        // LogReader.killDescendants whenever AppState runs its exit hooks.
        AppState.addExitHook(new Runnable() {
            @Override
            public void run() {
                LogReader.killDescendants(android.os.Process.myPid());
            }
        });
        hiddenApiSupported = SdkLevel.getVariant() == getSdkVariant();
    }

    /**
     * needsUpdate() compares the stored value with this constant, and reset() writes it back, so
     * changing it makes needsUpdate() true again on existing installs.
     */
    private static final int VERSION = 20201213;

    /**
     * Returned by getAndroidId() when the system value cannot be parsed as hex, so tokens bound to
     * that fallback id still compare equal.
     */
    private static final long DEFAULT_ANDROID_ID = -2401053089206453570L;

    private volatile boolean serviceReady = true;
    private volatile boolean proxyRunning = false;
    private volatile boolean serverRunning = true;

    private volatile boolean daemonAlive = false;
    private volatile boolean serverAlive = false;
    private volatile boolean signatureChecked = false;

    private volatile boolean loggedIn = false;
    private volatile boolean mockEnabled = false;

    private volatile boolean notificationOn = true;

    /**
     * A value of -1 means no daemon status has been applied since creation or reset();
     * applyStatus() treats any different timestamp as a new connection.
     */
    private volatile long daemonStartTime = -1L;
    private volatile long serverStartTime = -1L;
    private final Object lock = new Object();

    /**
     * Two worker threads; checkDaemon() uses them to load hidden properties without blocking the
     * caller.
     */
    private final ExecutorService executor = new ScheduledThreadPoolExecutor(2);

    private static final String statsPrefKey;
    private static final String versionPrefKey;

    private static final String serverUrl;

    static {
        versionPrefKey = String.valueOf(new char[]{});
        statsPrefKey = String.valueOf(new char[]{});
        serverUrl = String.valueOf(new char[]{});
    }

    /**
     * Both maps are keyed by package name and rebuilt from scratch on every applyStatus() call, so
     * lookups reflect only the latest daemon snapshot.
     */
    private final ArrayMap<String, PackageInfoParcel> whitelistItems = new ArrayMap<>();
    private final ArrayMap<String, PackageInfoParcel> appItems = new ArrayMap<>();
    private final Collection<String> hiddenPackages = new ArraySet<>();

    private String loginCode = "";

    /**
     * Handlers are held weakly so this long-lived Application does not keep a finished screen's
     * handler reachable; both references are one-shot and cleared after use.
     */
    private volatile WeakReference<Handler> messageHandlerRef;
    private volatile WeakReference<Handler> loginHandlerRef;

    private boolean notificationShown;
    private boolean hideNotification;
    private boolean startedOnce;
    private boolean checking;
    private boolean loginRequired;
    private boolean signedByPlatform;
    /**
     * Decoded string resource ids and the mock bonus in getTotalRemaining() are XOR-ed with this
     * value, so it must be set before restoreAllState() or any status text is built.
     */
    private int xorSeed;
    private boolean pendingSync;
    private boolean mocked;
    private int serverDays;
    private int serverPaidDays;
    private int licenseDays;
    private boolean licensed;
    private volatile boolean hideOnStart = false;
    private static BigInteger publicKey;

    /**
     * Lazily caches the modulus in a static field for the whole process; if the lookup yields
     * null, the next call tries again.
     */
    private static BigInteger getPublicKey(Context context) {
        if (publicKey == null) {
            publicKey = ApkSignatures.getModulus(getSourceDir(context, "me.fenmedor.brevent"));
        }
        return publicKey;
    }

    /**
     * Returns null when the package is not installed, after logging it.
     */
    static String getSourceDir(Context context, String app) {
        try {
            ApplicationInfo info = packageManager(context).getApplicationInfo(app, 0);
            return info.sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.i("Can't find " + app);
            return null;
        }
    }

    /**
     * These setters write only when the value changes; the fields are volatile so status written
     * by applyStatus() is seen by readers on other threads.
     */
    private void setDaemonAlive(boolean daemonAlive) {
        if (this.daemonAlive != daemonAlive) {
            this.daemonAlive = daemonAlive;
        }
    }

    private void setServerAlive(boolean serverAlive) {
        if (this.serverAlive != serverAlive) {
            this.serverAlive = serverAlive;
        }
    }

    private void setLoggedIn(boolean loggedIn) {
        if (this.loggedIn != loggedIn) {
            this.loggedIn = loggedIn;
        }
    }

    private void setServerRunning(boolean serverRunning) {
        if (this.serverRunning != serverRunning) {
            this.serverRunning = serverRunning;
        }
    }

    private void setProxyRunning(boolean proxyRunning) {
        if (this.proxyRunning != proxyRunning) {
            this.proxyRunning = proxyRunning;
        }
    }

    private void setServiceReady(boolean serviceReady) {
        if (this.serviceReady != serviceReady) {
            this.serviceReady = serviceReady;
        }
    }

    private void setSignatureChecked(boolean signatureChecked) {
        if (this.signatureChecked != signatureChecked) {
            this.signatureChecked = signatureChecked;
        }
    }

    /**
     * Stops the intent service first, then either cancels the main notification (background) or
     * posts the localized working message under the same id. The two other ids are cancelled in
     * both cases, so after this call at most the main notification remains.
     */
    private void updateNotification(boolean background) {
        stopService(new Intent(this, BreventIntentService.class));
        NotificationManager manager = BreventNotifications.getNotificationManager(this);
        if (background) {
            manager.cancel(59526);
        } else {
            Context app = LocaleUtils.localizedContext(this);
            String message = app.getString(R.string.toast_working);
            manager.notify(59526, BreventNotifications.buildNotification(this, message, false));
            DebugLog.d("show notification on started");
        }
        manager.cancel(59527);
        manager.cancel(59528);
    }

    /**
     * Whole days elapsed, truncated: a time 3 days and 5 hours ago gives 3. Zero or negative
     * input, such as the -1 set by reset(), gives 0.
     */
    private static long daysSince(long time) {
        if (time > 0L) {
            return TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - time);
        } else {
            // unavailable
            return 0;
        }
    }

    /**
     * True only when the package is signed with the same certificate as the "android" system
     * package.
     */
    static boolean hasPlatformSignature(PackageManager pm, String pkg) {
        return pm.checkSignatures("android", pkg) == PackageManager.SIGNATURE_MATCH;
    }

    /**
     * The first call with clear=true resets serverDays and mocked, so the fields reflect only what
     * the stored token proves; the stored token is then verified and, if valid, fills them again.
     */
    private void restoreMainState() {
        verifyMainToken(null, true);
        if (!mocked && !isMocked() && serverDays <= 0 && getTotalRemaining() <= 0) {
            String prefKey = String.valueOf(new char[]{});
            SharedPreferences preferences = PreferenceHelper.getAppPreferences(this);
            String token = preferences.getString(prefKey, "");
            checkMainToken(token);
            return;
        }
        AppState.markPaid();
    }

    /**
     * Same pattern for the license token. A ClassCastException means the stored value under that
     * key is not a String, so the entry is removed and the license stays at zero days.
     */
    private void restoreHpState() {
        verifyHpToken(null, true);
        if (licenseDays <= 0 && getLicenseDays() <= 0) {
            String prefKey = String.valueOf(new char[]{});
            SharedPreferences preferences = PreferenceHelper.getAppPreferences(this);
            try {
                String token = preferences.getString(prefKey, "");
                checkHpToken(token);
            } catch (ClassCastException e) {
                preferences.edit().remove(prefKey).apply();
            }
            return;
        }
        AppState.markPaid();
    }

    /**
     * The token is stored when it verifies, or unconditionally when clear is true; with clear and
     * no token, putString with null removes the key, matching the zeroed licenseDays.
     */
    private void saveHpToken(JSONObject data, boolean clear) {
        String token = null;
        String key = String.valueOf(new char[]{});
        if (data != null) {
            token = data.optString(key, null);
        }
        if (verifyHpToken(token, clear) || clear) {
            SharedPreferences preferences = PreferenceHelper.getAppPreferences(this);
            preferences.edit().putString(key, token).apply();
        }
    }

    private boolean checkHpToken(String token) {
        return verifyHpToken(token, false);
    }

    private boolean checkMainToken(String token) {
        return verifyMainToken(token, false);
    }

    /**
     * The token must be lowercase hex so the BigInteger parse cannot fail. The decoded value is
     * right-aligned into 20 bytes: an 8-byte device id followed by a 4-byte day count. A wrong
     * device id zeroes licenseDays even when clear is false, while an empty or malformed token
     * leaves it untouched unless clear is set.
     */
    private boolean verifyHpToken(String token, boolean clear) {
        if (TextUtils.isEmpty(token) || !isHexString(token)) {
            if (clear) {
                licenseDays = 0;
            }
        } else {
            BigInteger receipt = new BigInteger(token, 16);
            BigInteger hp = new BigInteger(1, new byte[]{});
            BigInteger nonce = receipt.modPow(hp, getPublicKey(this));
            byte[] content = nonce.toByteArray();
            ByteBuffer buffer = ByteBuffer.allocate(20);
            // Right-aligning keeps the trailing fields at fixed offsets however many leading zero
            // bytes the number lost or sign bytes it gained.
            fillBufferRightAligned(buffer, content);
            long signAndroidId = buffer.getLong();
            if (signAndroidId != getAndroidId()) {
                licenseDays = 0;
                return false;
            }
            licenseDays = buffer.getInt();
            return true;
        }
        return false;
    }

    /**
     * Mirrors restoreMainState() for the server token: clear serverPaidDays, then reload it from
     * the stored token.
     */
    private void restoreServerState() {
        verifyServerToken(null, true);
        if (serverPaidDays <= 0 && getServerDays() <= 0) {
            String prefKey = String.valueOf(new char[]{});
            SharedPreferences preferences = PreferenceHelper.getAppPreferences(this);
            String token = preferences.getString(prefKey, "");
            checkServerToken(token);
            return;
        }
        AppState.markPaid();
    }

    private boolean checkServerToken(String token) {
        return verifyServerToken(token, false);
    }

    /**
     * Accepts only '0'..'9' and lowercase 'a'..'f'; "1aF" fails on 'F'. An empty sequence returns
     * true, so callers test emptiness first.
     */
    static boolean isHexString(CharSequence s) {
        if (s == null) {
            return false;
        }
        for (int i = 0, length = s.length(); i < length; ++i) {
            char c = s.charAt(i);
            if ((c > 0x2f && c < 0x3a) || (c > 0x60 && c < 0x67)) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Like verifyHpToken() but the buffer is 24 bytes: device id (8), serverDays (4), then a
     * 4-byte mock flag where any nonzero value sets mocked.
     */
    private boolean verifyMainToken(String token, boolean clear) {
        if (TextUtils.isEmpty(token) || !isHexString(token)) {
            if (clear) {
                serverDays = 0;
                mocked = false;
            }
        } else {
            BigInteger receipt = new BigInteger(token, 16);
            BigInteger hp = new BigInteger(1, new byte[]{});
            BigInteger nonce = receipt.modPow(hp, getPublicKey(this));
            byte[] content = nonce.toByteArray();
            ByteBuffer buffer = ByteBuffer.allocate(24);
            fillBufferRightAligned(buffer, content);
            long signAndroidId = buffer.getLong();
            if (signAndroidId != getAndroidId()) {
                serverDays = 0;
                mocked = false;
                return false;
            }
            serverDays = buffer.getInt();
            mocked = buffer.getInt() != 0;
            return true;
        }
        return false;
    }

    /**
     * Same layout as the license token, 20 bytes, filling serverPaidDays instead.
     */
    private boolean verifyServerToken(String token, boolean clear) {
        if (TextUtils.isEmpty(token) || !isHexString(token)) {
            if (clear) {
                serverPaidDays = 0;
            }
        } else {
            BigInteger receipt = new BigInteger(token, 16);
            BigInteger hp = new BigInteger(1, new byte[]{});
            BigInteger nonce = receipt.modPow(hp, getPublicKey(this));
            byte[] content = nonce.toByteArray();
            ByteBuffer buffer = ByteBuffer.allocate(20);
            fillBufferRightAligned(buffer, content);
            long signAndroidId = buffer.getLong();
            if (signAndroidId != getAndroidId()) {
                serverPaidDays = 0;
                return false;
            }
            serverPaidDays = buffer.getInt();
            return true;
        }
        return false;
    }

    /**
     * Returns false only when the token fails and byCode is false. With byCode the token is stored
     * even if it fails verification, and the verify call has already zeroed serverPaidDays, so the
     * stored state and the field stay in step.
     */
    private boolean applyServerToken(JSONObject data, boolean byCode) {
        String token = null;
        String key = String.valueOf(new char[]{});
        if (data != null) {
            token = data.optString(key, null);
        }
        if (!verifyServerToken(token, byCode) && !byCode) {
            return false;
        }
        SharedPreferences preferences = PreferenceHelper.getAppPreferences(this);
        preferences.edit().putString(key, token).apply();
        return true;
    }

    /**
     * Same rules as applyServerToken() for the main token, updating serverDays and mocked.
     */
    private boolean applyMainToken(JSONObject data, boolean byCode) {
        String token = null;
        String key = String.valueOf(new char[]{});
        if (data != null) {
            token = data.optString(key, null);
        }
        if (!verifyMainToken(token, byCode) && !byCode) {
            return false;
        }
        SharedPreferences preferences = PreferenceHelper.getAppPreferences(this);
        preferences.edit().putString(key, token).apply();
        return true;
    }


    public static int getSdkVariant() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return SdkLevel.getNewVariant();
        }
        return SdkLevel.getOldVariant();
    }

    /**
     * UTF-8 is always available on the platform, so the catch only guards the checked exception;
     * on failure the raw value is returned.
     */
    public static String urlEncode(String value) {
        String encoded = value;
        try {
            encoded = URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // ignore
        }
        return encoded;
    }

    /**
     * Only system-image activities are considered, and only those with non-negative priority; each
     * is tried in order and the first one that starts wins. Returns false when none can be
     * launched.
     */
    @SuppressLint("WrongConstant")
    private boolean launchIntentAction(String action) {
        Intent intent = new Intent(action);
        PackageManager pm = super.getPackageManager();
        List<ResolveInfo> infos = pm.queryIntentActivities(intent, PackageManager.MATCH_SYSTEM_ONLY);
        for (ResolveInfo info : infos) {
            if (info.priority >= 0) {
                ActivityInfo activityInfo = info.activityInfo;
                intent.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                try {
                    startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    DebugLog.w("Can't launch " + action, e);
                }
            }
        }
        return false;
    }

    /**
     * discount is 1-based: with a 3-entry array, discount 1 gives the first name and discount 4
     * gives index 3, which fails the length test and returns "".
     */
    public static String getBrefoilName(Context context, int discount) {
        String brefoil = "";
        String[] brefoils = context.getResources().getStringArray(R.array.brefoils);
        int index = discount - 1;
        if (brefoils.length > index) {
            brefoil = brefoils[index];
        }
        return brefoil;
    }

    static String errorMessage(Exception e) {
        return "Can't brevent(" + e.getMessage() + ")";
    }

    /**
     * If no browser handles Custom Tabs, falls back to a plain ACTION_VIEW intent, which silently
     * does nothing when nothing can open the URI.
     */
    public static void openCustomTab(Context context, String endpoint) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(ThemeUtils.resolveColor(context, android.R.attr.colorPrimary));
        builder.setShowTitle(true);
        builder.addDefaultShareMenuItem();
        CustomTabsIntent intent = builder.build();
        Uri uri = Uri.parse(endpoint);
        try {
            intent.launchUrl(context, uri);
        } catch (ActivityNotFoundException e) {
            openViewIntent(context, uri);
        }
    }

    /**
     * Copies content into the buffer so its last byte lands at the end. Example with capacity 20:
     * 18 bytes get 2 leading zeros; 21 bytes (a BigInteger sign byte) drop the first byte. The
     * flip leaves position 0 and limit 20 so getLong()/getInt() read from the start.
     */
    private static void fillBufferRightAligned(ByteBuffer buffer, byte[] content) {
        final int contentSize = content.length;
        final int bufferSize = buffer.capacity();
        if (contentSize == bufferSize) {
            buffer.put(content);
        } else if (contentSize > bufferSize) {
            buffer.put(content, contentSize - bufferSize, bufferSize);
        } else {
            for (int i = 0, end = bufferSize - contentSize; i < end; ++i) {
                buffer.put((byte) 0);
            }
            buffer.put(content, 0, contentSize);
        }
        ((Buffer) buffer).flip();
    }

    private static void openViewIntent(Context context, Uri uri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            // ignore
        }
    }

    /**
     * Picks one of seven formatted strings by mocked and by which day counts are positive; it
     * returns null only when not mocked and both counts are zero, which applyTokens() reads as
     * failure.
     */
    private String buildStatusText(boolean mocked, int serverDays, int serverPaidDays) {
        Context context = LocaleUtils.localizedContext(this);
        String statusText;
        // string resource ids are stored xor-ed with xorSeed
        if (mocked) {
            if (serverDays > 0) {
                if (serverPaidDays > 0) {
                    statusText = context.getString((0x6d91e931 ^ xorSeed), intToString(serverDays), intToString(serverPaidDays));
                } else {
                    statusText = context.getString((0x6d91e937 ^ xorSeed), intToString(serverDays));
                }
            } else {
                if (serverPaidDays > 0) {
                    statusText = context.getString((0x6d91e933 ^ xorSeed), intToString(serverPaidDays));
                } else {
                    statusText = context.getString((0x6d91e935 ^ xorSeed));
                }
            }
        } else {
            if (serverDays > 0) {
                if (serverPaidDays > 0) {
                    statusText = context.getString((0x6d91e930 ^ xorSeed), intToString(serverDays), intToString(serverPaidDays));
                } else {
                    statusText = context.getString((0x6d91e936 ^ xorSeed), intToString(serverDays));
                }
            } else {
                if (serverPaidDays > 0) {
                    statusText = context.getString((0x6d91e932 ^ xorSeed), intToString(serverPaidDays));
                } else {
                    statusText = null;
                }
            }
        }
        return statusText;
    }

    @Override
    public void clearVersion() {
        // Removing the key makes needsUpdate() return true until reset() stores VERSION again.
        SharedPreferences preferences = PreferenceHelper.getContextPreferences(this);
        preferences.edit().remove(versionPrefKey).apply();
        super.clearVersion();
    }

    /**
     * Adds a fixed seed-derived amount when mocked to the main token's day count.
     */
    public int getTotalRemaining() {
        return (isMocked() ? (0x1281eb79 ^ xorSeed) : 0) + getDaemonDays();
    }

    public int getServerDays() {
        return serverPaidDays;
    }

    public int getDaemonDays() {
        return serverDays;
    }

    public int getLicenseDays() {
        return licenseDays;
    }

    public void setNotificationShown(boolean notificationShown) {
        this.notificationShown = notificationShown;
    }

    public void setHideNotification(boolean hideNotification) {
        this.hideNotification = hideNotification;
    }

    public String getLoginCode() {
        return loginCode;
    }

    public void setLoginCode(String loginCode) {
        if (!TextUtils.isEmpty(loginCode)) {
            this.loginCode = loginCode;
        }
    }

    /**
     * A new weak reference is made only when a different handler is passed; null drops it.
     */
    public void setLoginHandler(Handler loginHandler) {
        if (loginHandler == null) {
            loginHandlerRef = null;
        } else if (loginHandlerRef == null || loginHandlerRef.get() != loginHandler) {
            loginHandlerRef = new WeakReference<Handler>(loginHandler);
        }
    }

    public PackageInfoParcel getAppItem(String pkg) {
        return appItems.get(pkg);
    }

    public void setHideOnStart(boolean hide) {
        if (hideOnStart != hide) {
            hideOnStart = hide;
        }
    }

    /**
     * Uses the same id as the working notification, so the error replaces it rather than adding a
     * second one.
     */
    public void showEventError() {
        NotificationManager manager = BreventNotifications.getNotificationManager(this);
        String error = LocaleUtils.localizedContext(this).getString(R.string.toast_event_error);
        manager.notify(59526, BreventNotifications.buildNotification(this, error, false));
        manager.cancel(59528);
    }

    public boolean isDaemonAlive() {
        return daemonAlive;
    }

    public boolean isLicensed() {
        return licensed;
    }

    public boolean isServerAlive() {
        return serverAlive;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public boolean isProxyRunning() {
        return proxyRunning;
    }

    public boolean isPendingSync() {
        return pendingSync;
    }

    public boolean isServiceReady() {
        return serviceReady;
    }

    public boolean isSignatureChecked() {
        return signatureChecked;
    }

    public boolean isServerRunning() {
        return serverRunning;
    }

    /**
     * A missing value reads as 0 and a non-int value throws ClassCastException, so both count as
     * needing an update.
     */
    @Override
    public boolean needsUpdate() {
        boolean updated;
        try {
            SharedPreferences preferences = PreferenceHelper.getContextPreferences(this);
            updated = VERSION != preferences.getInt(versionPrefKey, 0);
        } catch (ClassCastException e) {
            updated = true;
        }
        return updated;
    }

    /**
     * Asks the daemon for "hidden" and copies each "key:value" line into system properties. The
     * line is split at the first colon, so "a:b:c" gives key "a" and value "b:c"; lines with no
     * colon or a leading colon are skipped. A null answer becomes a ConnectException, and the
     * timing is logged in the finally block whether or not the command fails.
     */
    public void loadHiddenProperties() throws IOException {
        long start = System.currentTimeMillis();
        String response;
        try {
            response = DaemonClient.sendCommand(this, "hidden");
            if (response == null) {
                throw new ConnectException("no answer to hidden");
            }
        } finally {
            DebugLog.d("initHidden took " + (System.currentTimeMillis() - start));
        }
        BufferedReader reader = new BufferedReader(new StringReader(response));
        String line;
        while ((line = reader.readLine()) != null) {
            int index = line.indexOf(':');
            if (index > 0) {
                String key = line.substring(0, index);
                String value = line.substring(index + 1);
                System.setProperty(key, value);
            }
        }
    }

    /**
     * The class lock makes concurrent callers run the check and the load one at a time, so a
     * second caller sees the first one's result before deciding to load.
     */
    public void initHiddenSafely() {
        synchronized (HiddenApi.InitState.class) {
            if (!HiddenApi.InitState.isInitialized()) {
                try {
                    loadHiddenProperties();
                } catch (IOException e) {
                    DebugLog.e("cannot initHidden", e);
                }
            }
        }
    }

    public boolean isNotificationEnabled() {
        return notificationOn;
    }

    public boolean isLoginRequired() {
        return loginRequired;
    }

    public boolean isSignedByPlatform() {
        return signedByPlatform;
    }

    /**
     * The three restores are independent, each reading its own preference key into its own fields.
     */
    public void restoreAllState() {
        restoreMainState();
        restoreServerState();
        restoreHpState();
    }

    public boolean applyToken(JSONObject data) {
        return applyTokens(data, false);
    }

    /**
     * All three tokens are processed, with no short-circuit, before the message is chosen.
     * Example: byCode is true, both applies return true, but the token holds no days and mock is
     * off, so buildStatusText() returns null and the result is false with no toast.
     */
    public boolean applyTokens(JSONObject data, boolean byCode) {
        boolean successful;
        boolean applyMainToken = applyMainToken(data, byCode);
        boolean applyServerToken = applyServerToken(data, byCode);
        saveHpToken(data, byCode);
        String message;
        if (applyMainToken && applyServerToken) {
            message = buildStatusText(mocked, serverDays, serverPaidDays);
        } else if (applyMainToken) {
            message = buildStatusText(mocked, serverDays, 0);
        } else if (applyServerToken) {
            message = buildStatusText(false, 0, serverPaidDays);
        } else {
            message = null;
        }
        if (message != null) {
            successful = true;
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else {
            successful = false;
        }
        return successful;
    }

    public boolean refreshHidden() {
        return checkDaemon(false);
    }

    /**
     * Hidden properties load on the executor in the background; the status query runs at once
     * without waiting for it.
     */
    public boolean checkDaemon(boolean byForce) {
        if (!HiddenApi.InitState.isInitialized()) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    initHiddenSafely();
                }
            });
        }
        return queryDaemonStatus(byForce);
    }

    public boolean isChecking() {
        return checking;
    }

    /**
     * ConnectException is caught before its parent IOException, so "no connection" reports not
     * running while other I/O failures return the caller's default.
     */
    boolean queryDaemonStatus(boolean defaultValue) {
        try {
            return BaseParcel.isRunning();
        } catch (ConnectException e) {
            return false;
        } catch (IOException e) {
            DebugLog.w(errorMessage(e), e);
            return defaultValue;
        }
    }

    /**
     * The daemon and server start times act as a connection fingerprint: a new pair marks a fresh
     * connection and triggers stats. The flags and both maps are updated on every call, not only
     * on fresh connections.
     */
    public void applyStatus(StateResponse stateResponse) {
        boolean initializingConnection = daemonStartTime != stateResponse.timestamp
                || serverStartTime != stateResponse.duration;
        daemonStartTime = stateResponse.timestamp;
        serverStartTime = stateResponse.duration;
        setProxyRunning(stateResponse.allowBackground);
        setServiceReady(stateResponse.allowSystem);
        setServerRunning(stateResponse.allowAll);
        setDaemonAlive(stateResponse.allowDaemon);
        setServerAlive(stateResponse.allowSuspend);
        setSignatureChecked(stateResponse.allowIdle);
        setLoggedIn(stateResponse.allowExtra);
        setMockEnabled(stateResponse.complete);

        whitelistItems.clear();
        for (PackageInfoParcel item : stateResponse.whitelistApps) {
            whitelistItems.put(item.packageName, item);
        }
        appItems.clear();
        for (PackageInfoParcel item : stateResponse.apps) {
            appItems.put(item.packageName, item);
        }
        if (initializingConnection) {
            // A TreeMap orders the keys so the JSON string is stable and can be compared with the
            // stored copy.
            Map<String, Object> parameters = new TreeMap<>();
            parameters.put("daemon", daemonStartTime);
            parameters.put("server", serverStartTime);
            parameters.put("installer", getInstallerName());
            parameters.put("size", stateResponse.activities.size());
            parameters.put("version", "4.2.9");
            String mode = AppState.isRoot() ? "root" : "shell";
            int days = getTotalRemaining() + getServerDays();
            int size = stateResponse.activities.size();
            parameters.put("paid", mode + "-" + days);
            // The size is reported under a mode-specific key only when no paid days are present.
            if (days == 0) {
                parameters.put(mode + "_size", size);
            }
            parameters.put("mock", stateResponse.complete);

            boolean enabled = daemonAlive
                    && serverAlive
                    && loggedIn
                    && proxyRunning
                    && serviceReady
                    && serverRunning;
            SharedPreferences preferences = PreferenceHelper.getAppPreferences(this);
            String lastStats = preferences.getString(statsPrefKey, null);
            String currStats = new JSONObject(parameters).toString();
            // Stats are sent only when the fingerprint string differs from the stored one; the raw
            // start times are compared, then replaced by day counts before logging.
            if (!Objects.equals(lastStats, currStats)) {
                preferences.edit().putString(statsPrefKey, currStats).apply();
                long daemonDays = daysSince(daemonStartTime);
                long serverDaysSince = daysSince(serverStartTime);
                DebugLog.d("daemon: " + daemonDays + ", server: " + serverDaysSince);
                parameters.put("daemon", daemonDays);
                parameters.put("server", serverDaysSince);
                DebugLog.d("logLogin");
                StatsLogger.logLogin(parameters, mode, enabled);
            }
        }
    }

    public void clearTokens() {
        String mainKey = String.valueOf(new char[]{});
        String serverKey = String.valueOf(new char[]{});
        SharedPreferences preferences = PreferenceHelper.getAppPreferences(this);
        preferences.edit().remove(mainKey).remove(serverKey).apply();
    }

    public boolean isMockEnabled() {
        return mockEnabled;
    }

    /**
     * Wrapping the base context makes the whole Application resolve resources in the app's chosen
     * locale.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleUtils.localizedContext(base));
    }

    public PackageInfoParcel getWhitelistItem(String pkg) {
        return whitelistItems.get(pkg);
    }

    /**
     * Clearing the start times and stored stats makes the next applyStatus() log stats again;
     * writing VERSION makes needsUpdate() false.
     */
    @Override
    public void reset() {
        daemonStartTime = -1L;
        serverStartTime = -1L;
        SharedPreferences preferences = PreferenceHelper.getAppPreferences(this);
        preferences.edit().remove(statsPrefKey).apply();
        preferences = PreferenceHelper.getContextPreferences(this);
        preferences.edit().putInt(versionPrefKey, VERSION).apply();
        super.reset();
    }

    public String getUserName() {
        return getSharedPreferences("openid", MODE_PRIVATE).getString("name", null);
    }

    public String getOpenId() {
        return getSharedPreferences("openid", MODE_PRIVATE).getString("openid", null);
    }

    /**
     * On Android N and later the cache path comes from device-protected storage, which is usable
     * before the user unlocks the device. The path is set before super.onCreate(), and
     * restoreAllState() runs last so xorSeed is already set.
     */
    @Override
    public void onCreate() {
        File file;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            file = createDeviceProtectedStorageContext().getCacheDir();
        } else {
            file = getCacheDir();
        }
        if (file != null) {
            CacheDirs.setPath(file.getPath());
        }
        super.onCreate();
        signedByPlatform = hasPlatformSignature(super.getPackageManager(), "me.fenmedor.brevent");
        try {
            xorSeed = Integer.parseInt("", 36);
        } catch (NumberFormatException e) {
            // the seed is hidden: it stays 0
        }
        restoreAllState();
    }

    public Collection<String> getHiddenPackages() {
        return hiddenPackages;
    }

    /**
     * Clipboard failures are ignored because the copy is a convenience action.
     */
    public void copyToClipboard(String text) {
        try {
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager != null) {
                clipboardManager.setPrimaryClip(ClipData.newPlainText(null, text));
            }
        } catch (RuntimeException e) {
            // ignore
        }
    }

    public boolean isMocked() {
        return mocked;
    }

    public String installBrevent() {
        return BreventInstaller.installBrevent(this);
    }

    public boolean hasLoginHandler() {
        return loginHandlerRef != null && loginHandlerRef.get() != null;
    }

    public boolean isNotificationShown() {
        return notificationShown;
    }

    public boolean isHideNotification() {
        return hideNotification;
    }

    public boolean isHideOnStart() {
        return hideOnStart;
    }

    /**
     * Three fallbacks: the explicit Settings component, then the development settings action, then
     * device info with a toast; the toast is shown even when the last launch fails.
     */
    @SuppressLint("WrongConstant")
    public void openDevelopmentSettings() {
        Intent developmentSettings = new Intent();
        developmentSettings.setComponent(new ComponentName("com.android.settings", "com.android.settings.DevelopmentSettings"));

        PackageManager pm = super.getPackageManager();
        List<ResolveInfo> infos = pm.queryIntentActivities(developmentSettings, 0);
        if (!infos.isEmpty()) {
            developmentSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            try {
                startActivity(developmentSettings);
                return;
            } catch (ActivityNotFoundException e) {
                DebugLog.w("Can't launch DevelopmentSettings", e);
            }
        }
        if (launchIntentAction("android.settings.APPLICATION_DEVELOPMENT_SETTINGS")) {
            return;
        }
        launchIntentAction("android.settings.DEVICE_INFO_SETTINGS");
        Toast.makeText(this, R.string.toast_developer, Toast.LENGTH_LONG).show();
    }

    /**
     * Synchronized so each instance sends one status command at a time. A reply must start with
     * the 6-character "ERROR0" prefix, which is cut off before Base64 decoding; a parse failure or
     * any other parcel type returns null.
     */
    public synchronized StateResponse fetchStatus() {
        String response = DaemonClient.sendCommand(this, "mock me.fenmedor.brevent");
        StateResponse parcel = null;
        if (response != null && response.startsWith("ERROR0")) {
            byte[] bytes = Base64.decode(response.substring(6), Base64.NO_WRAP);
            DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(bytes));
            BaseParcel baseParcel = null;
            try {
                baseParcel = BaseParcel.readFrom(inputStream);
            } catch (IOException e) {
                DebugLog.e("cannot unwrap response", e);
            }
            if (baseParcel instanceof StateResponse) {
                parcel = (StateResponse) baseParcel;
            }
        }
        return parcel;
    }

    /**
     * The login handler is dropped first so no pending code message reaches it. Tokens are applied
     * with byCode set; on failure the server's message is shown, or a default text if the reply
     * has none.
     */
    public boolean handleLoginResult(JSONObject data) {
        setLoginHandler(null);
        if (applyTokens(data, true)) {
            return true;
        } else {
            if (data != null) {
                Toast.makeText(this, data.optString("message", getString(R.string.toast_login_wechat)), Toast.LENGTH_LONG).show();
            }
            return false;
        }
    }

    /**
     * Example: api "login" and query "a=1" give serverUrl + "login?a=1&version=495". Only a reply
     * with "success" true returns data; otherwise the error is the server's message, or a
     * localized server or network text.
     */
    public AlipayResult requestServer(String api, String query, String type, byte[] data) {
        Map<String, String> headers = new LinkedHashMap<>();
        String error;
        Context context = LocaleUtils.localizedContext(this);
        try {
            if (type != null) {
                headers.put("Content-Type", type);
            }
            String url = serverUrl + api + "?" + query + "&version=495";
            String response = HttpUtils.request(url, headers, data);
            if (TextUtils.isEmpty(response)) {
                error = getString(R.string.toast_error_server);
            } else {
                JSONObject json = new JSONObject(response);
                if (json.optBoolean("success")) {
                    return new AlipayResult(null, json);
                }
                DebugLog.i(api + " response: " + response);
                String message = json.optString("message");
                if (TextUtils.isEmpty(message)) {
                    error = context.getString(R.string.toast_error_server);
                } else {
                    error = message;
                }
            }
        } catch (IOException e) {
            error = context.getString(R.string.toast_error_network);
            DebugLog.w("cannot " + api, e);
        } catch (JSONException e) {
            error = context.getString(R.string.toast_error_server);
            DebugLog.w("cannot " + api, e);
        }
        return new AlipayResult(error, null);
    }

    public String intToString(int days) {
        return Integer.toString(days);
    }

    public void saveOpenId(String openId, String userName) {
        getSharedPreferences("openid", MODE_PRIVATE).edit().putString("openid", openId)
                .putString("name", userName).apply();
    }

    public void openPowerUsage() {
        launchIntentAction("android.intent.action.POWER_USAGE_SUMMARY");
    }

    public String getInstallFailReason() {
        return BreventInstaller.getFailReason();
    }

    /**
     * The list goes to the handler as message 5, after which the handler is cleared, so each
     * registration receives one list.
     */
    public void sendPackageList(List<String> items) {
        if (messageHandlerRef != null) {
            Handler handler = messageHandlerRef.get();
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(5, items));
                setMessageHandler(null);
            }
        }
    }

    public void setHiddenPackages(Collection<String> items) {
        hiddenPackages.clear();
        hiddenPackages.addAll(items);
    }

    public void setNotificationEnabled(boolean notificationOn) {
        if (this.notificationOn != notificationOn) {
            this.notificationOn = notificationOn;
        }
    }

    public String getStatusText() {
        return buildStatusText(mocked, serverDays, serverPaidDays);
    }

    /**
     * The device id is sent as lowercase hex, e.g. 31 becomes "1f". On success the avatar is
     * downloaded into the cache under the openid name, and the openid and name are saved even when
     * the download fails.
     */
    public AlipayResult loginWithCode(String code) {
        StringBuilder query = new StringBuilder();
        query.append("androidId=");
        query.append(Long.toHexString(getAndroidId()));
        query.append("&code=");
        query.append(code);
        query.append("&model=");
        query.append(urlEncode(Build.MODEL));
        query.append("&sdk=");
        query.append(Build.VERSION.SDK_INT);
        AlipayResult result = requestGet("login", query.toString());
        if (TextUtils.isEmpty(result.getError())) {
            JSONObject jsonObject = result.getObject();
            String openId = jsonObject.optString("openid");
            String imageUrl = jsonObject.optString("");
            File cacheDir = getCacheDir();
            File avatar = new File(cacheDir, openId);
            try {
                if (isInsideDirectory(cacheDir, avatar)) {
                    OutputStream outputStream = new FileOutputStream(avatar);
                    HttpUtils.download(imageUrl, outputStream, null, null);
                } else {
                    DebugLog.i("cannot retrieve " + imageUrl);
                }
            } catch (IOException e) {
                DebugLog.i("cannot retrieve " + imageUrl);
            }
            saveOpenId(openId, jsonObject.optString("name"));
        }
        return result;
    }

    /**
     * Adding the separator stops "/cache" from matching "/cache2/x". An openid such as "../x"
     * resolves outside and fails, and an empty openid resolves to the directory itself, which also
     * fails.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * The hex string is parsed as a BigInteger and longValue() keeps its low 64 bits.
     */
    public long getAndroidId() {
        try {
            String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            return new BigInteger(androidId, 16).longValue();
        } catch (NumberFormatException e) {
            // ignore
        }
        return DEFAULT_ANDROID_ID;
    }

    /**
     * Notifies the waiting login screen once, then drops the reference so later codes only update
     * loginCode.
     */
    public void setLoginCodeAndNotify(String newCode) {
        setLoginCode(newCode);
        if (loginHandlerRef != null && loginHandlerRef.get() != null) {
            loginHandlerRef.get().sendEmptyMessage(12);
            loginHandlerRef = null;
        }
    }

    /**
     * Returns true only on the first call that passes true; later calls and calls with false
     * return false.
     */
    public boolean markStartedOnce(boolean started) {
        if (!started) {
            return false;
        } else if (startedOnce) {
            return false;
        } else {
            startedOnce = true;
            return true;
        }
    }

    public void setChecking(boolean checking) {
        this.checking = checking;
    }

    public void setMessageHandler(Handler messageHandler) {
        if (messageHandler == null) {
            messageHandlerRef = null;
        } else if (messageHandlerRef == null || messageHandlerRef.get() != messageHandler) {
            messageHandlerRef = new WeakReference<Handler>(messageHandler);
        }
    }

    public void setLoginRequired() {
        this.loginRequired = true;
    }

    /**
     * An empty or null installer name is reported as "unknown".
     */
    public String getInstallerName() {
        PackageManager packageManager = super.getPackageManager();
        String packageName = packageManager.getInstallerPackageName("me.fenmedor.brevent");
        if (TextUtils.isEmpty(packageName)) {
            packageName = "unknown";
        }
        return packageName;
    }

    /**
     * Notification errors are logged instead of thrown, so a failing NotificationManager does not
     * stop the caller.
     */
    public void showNotificationOnStart(boolean background) {
        if (!notificationShown) {
            notificationShown = true;
        }
        try {
            updateNotification(background);
        } catch (RuntimeException e) {
            DebugLog.e("cannot " + (background ? "hide" : "show") + " notification on started", e);
        }
    }

    public AlipayResult requestGet(String api, String query) {
        return requestServer(api, query, null, null);
    }

    public void setLicensed(boolean licensed) {
        this.licensed = licensed;
    }

    public void setPendingSync(boolean pendingSync) {
        this.pendingSync = pendingSync;
    }

    public void setMockEnabled(boolean mockEnabled) {
        if (this.mockEnabled != mockEnabled) {
            this.mockEnabled = mockEnabled;
        }
    }
}
