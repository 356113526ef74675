/*
 * Builds the environment the app sees under Robolectric: storage sizes, a charging battery,
 * installed packages with bindable services, a local HTTPS recommendation server, and the system
 * callbacks that start sync and jobs. Tests call app first, then install the packages they need.
 * They drive asynchronous work with waitUntil, which runs the main looper until a condition holds
 * or 20 seconds pass; waitForState builds on it for the state machine. Every binding goes through
 * bindable, which maps an explicit component intent to a binder taken from a service set up in
 * this process.
 */
package com.amazon.readynowcore;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Process;

import com.amazon.avod.VideoAppDownloadService;
import com.amazon.avod.VideoAppPurchasingService;
import com.amazon.readynow.api.content.ReadyNowContract;
import com.amazon.readynow.api.service.IReadyNowService;
import com.amazon.readynow.demo.ReadyNowClientServiceDemo;
import com.amazon.readynow.server.RecommendationServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The device's part, under Robolectric: what the OS, the other apps and the network give the app.
 */
public final class Device {

    /**
     * ReadyNow's package name; the explicit component intents for its service are built from it.
     */
    public static final String READYNOW = "com.amazon.readynowcore";
    /**
     * Name of the system property that startServer sets to the server's host and port.
     */
    public static final String ENDPOINT_SETTING = "NowAggregtorService.prod.ATVPDKIKX0DER";

    private Device() {
    }

    /** The app as Android created it, on a charging device with free space, whose apps can bind ReadyNow. */
    public static RNApplication app() {
        RNApplication app = (RNApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Worked sizes: 64,000,000,000 bytes total and 40,000,000,000 available on the volume of
        // the files directory.
        giveFreeSpace(app, 64_000_000_000L, 40_000_000_000L);
        // Sticky, so code that registers for the battery broadcast later still reads the last
        // value: level 80 of scale 100 (80%), on AC power.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        // Every bind to ReadyNow's service component returns this one binder, from a service
        // instance set up here.
        bindable(app, new ComponentName(READYNOW, ReadyNowManagerService.class.getName()),
                Robolectric.setupService(ReadyNowManagerService.class).onBind(new Intent()));
        return app;
    }

    /** Binds ReadyNow's service as a client app does. */
    public static IReadyNowService readyNowService(Application app) throws InterruptedException {
        // A one-element array lets the callback hand the binder back to this method.
        IReadyNowService[] service = new IReadyNowService[1];
        app.bindService(new Intent().setComponent(new ComponentName(READYNOW, ReadyNowManagerService.class.getName())),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        service[0] = IReadyNowService.Stub.asInterface(binder);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        // The connection is delivered through the main looper, which waitUntil runs.
        waitUntil("ReadyNow's service is bound", () -> service[0] != null);
        return service[0];
    }

    /** Total and available bytes of the internal storage that holds the cache. */
    public static void giveFreeSpace(Application app, long total, long available) {
        giveSpace(app.getFilesDir(), total, available);
    }

    private static void giveSpace(File volume, long total, long available) {
        // Byte sizes become block counts by dividing by BLOCK_SIZE; available is used for both the
        // free and the available count, and each count is cast to int, so it must stay below 2^31
        // blocks.
        ShadowStatFs.registerStats(volume, (int) (total / ShadowStatFs.BLOCK_SIZE),
                (int) (available / ShadowStatFs.BLOCK_SIZE), (int) (available / ShadowStatFs.BLOCK_SIZE));
    }

    /**
     * Inserts a blank SD card into the slot the environment's SECONDARY_STORAGE names: the card is
     * mounted and has the given total and available bytes.
     */
    public static File insertCard(long total, long available) throws IOException {
        // SECONDARY_STORAGE must be set in the test environment; with a null value, new File
        // throws NullPointerException.
        File card = new File(System.getenv("SECONDARY_STORAGE"));
        if (card.exists()) {
            try (Stream<Path> files = Files.walk(card.toPath())) {
                // Reverse order visits children before their parents, so each directory is empty
                // when deleted; the card root itself goes too and is recreated below.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        card.mkdirs();
        // Marks this path as mounted, so storage-state checks on the card see MEDIA_MOUNTED.
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        giveSpace(card, total, available);
        return card;
    }

    /** Installs the video app stand-in: its download and purchasing services. */
    public static void installVideoApp(Application app) {
        install(app, "com.amazon.avod");
        // Each service gets an intent filter for its AIDL action name, so binding by action
        // resolves to it, and binding its component returns the binder.
        addService(app, new ComponentName("com.amazon.avod", VideoAppDownloadService.class.getName()),
                "com.amazon.avod.sdk.internal.aidl.AivDownloadSdk",
                Robolectric.setupService(VideoAppDownloadService.class).onBind(new Intent()));
        addService(app, new ComponentName("com.amazon.avod", VideoAppPurchasingService.class.getName()),
                "com.amazon.avod.sdk.internal.aidl.AivPurchasingSdk",
                Robolectric.setupService(VideoAppPurchasingService.class).onBind(new Intent()));
    }

    /** Installs the demo client stand-in. */
    public static void installDemoClient(Application app) {
        installClient(app, Robolectric.setupService(ReadyNowClientServiceDemo.class).onBind(new Intent()));
    }

    /** Installs a client app whose service answers for the demo client. */
    public static void installClient(Application app, IBinder client) {
        install(app, "com.amazon.readynow.demo");
        addService(app, new ComponentName("com.amazon.readynow.demo", ReadyNowClientServiceDemo.class.getName()),
                "com.amazon.readynow.api.client.IReadyNowClient", client);
    }

    private static void install(Application app, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The data directory is a sibling of this app's own, under the same parent, and is created
        // at once so code that looks in it finds it.
        info.applicationInfo.dataDir = new File(app.getDataDir().getParentFile(), packageName).getPath();
        new File(info.applicationInfo.dataDir).mkdirs();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static void addService(Application app, ComponentName component, String action, IBinder binder) {
        // addServiceIfNotPresent keeps a second install from adding the component twice.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(action));
        bindable(app, component, binder);
    }

    /** Has binding the component (by an explicit intent) connect to the service's binder. */
    private static void bindable(Application app, ComponentName component, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component),
                component, binder);
    }

    /**
     * Starts the recommendation server stand-in on a free port of this machine with the catalogue,
     * points the endpoint setting at it and has the device trust its certificate.
     */
    public static RecommendationServer startServer(File catalogue) throws Exception {
        // Port 0 lets the server take any free port; getPort reads back the one it got.
        RecommendationServer server = new RecommendationServer(0, catalogue, new File("stubs/server/server.p12"));
        server.start();
        System.setProperty(ENDPOINT_SETTING, "localhost:" + server.getPort());
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server/truststore.p12")) {
            trust.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trustManagers.getTrustManagers(), null);
        // Replaces the JVM-wide default socket factory, so every later HttpsURLConnection in this
        // run trusts only what this trust store holds.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        return server;
    }

    /** Has the sync framework run ReadyNow's sync adapter, as it does at boot and on account changes. */
    public static void runSyncAdapter(Application app) throws Exception {
        // Each test is a new process on a device: the adapter SyncService keeps is not carried over.
        ReflectionHelpers.setStaticField(SyncService.class, "s_syncAdapter", null);
        // A newly set-up service builds a new adapter, because the static field was cleared above.
        IBinder binder = Robolectric.setupService(SyncService.class).onBind(new Intent("android.content.SyncAdapter"));
        // Binder calls look as if they come from the system UID during startSync; the finally
        // resets it so later calls don't keep that UID.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        try {
            ISyncAdapter.Stub.asInterface(binder).startSync(null, ReadyNowContract.AUTHORITY,
                    new Account("owner", "com.amazon.account"), new Bundle());
        } finally {
            ShadowBinder.reset();
        }
    }

    /** Starts the scheduled job on RNJobService, as JobScheduler does once its time has come. */
    public static void runJob(Application app, int jobId) {
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(jobId);
        if (job == null) {
            throw new AssertionError("job " + jobId + " is not scheduled");
        }
        // Parameters carry the pending job's id and extras; the remaining fields are null, zero or
        // false.
        JobParameters params = new JobParameters(null, null, jobId, job.getExtras(), null, null, 0, false, false,
                false, null, null, null);
        // onStartJob runs directly on a newly set-up service, on the calling thread.
        Robolectric.setupService(RNJobService.class).onStartJob(params);
    }

    /** Runs the main thread's work until the condition holds; fails after 20 seconds. */
    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, 20 seconds of real time, not the looper's clock.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting until " + what);
            }
            // Each pass runs the main looper, since many conditions change only through
            // main-thread work; the sleep gives other threads time to progress.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // One more idle after the condition holds runs any work the last step posted.
        ShadowLooper.idleMainLooper();
    }

    /** Waits until the state machine is in the state and idle. */
    public static void waitForState(RNApplication app, Class<? extends RNState> state) throws InterruptedException {
        StateController controller = app.getStateController();
        // Settled means three things at once: the state class matches, no refresh request is
        // pending, and the controller's handler queue is idle; checking the state alone could
        // return mid-transition.
        waitUntil("state " + state.getSimpleName(), () -> state.isInstance(controller.getCurrentRNState())
                && controller.getRefreshRequestType() == null && controller.mHandler.getLooper().getQueue().isIdle());
    }

    /** Rows of the provider, one line each: id, asin, title, state, sizes, root and path. */
    public static String rows(ContentResolver resolver) {
        StringBuilder out = new StringBuilder();
        // Sorted by _id, so lines come in insertion order.
        try (Cursor cursor = resolver.query(ReadyNowContract.ALL_CONTENT_URI, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                // getColumnIndex returns -1 for a missing column, so every column named here must
                // be in the result; the null projection above returns them all.
                out.append(String.format("%d %s \"%s\" state=%d total=%d downloaded=%d root=%d path=%s%n",
                        cursor.getLong(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("asin")),
                        cursor.getString(cursor.getColumnIndex("title")), cursor.getInt(cursor.getColumnIndex("state")),
                        cursor.getLong(cursor.getColumnIndex("total_size")),
                        cursor.getLong(cursor.getColumnIndex("downloaded_size")),
                        cursor.getInt(cursor.getColumnIndex("storage_root")),
                        cursor.getString(cursor.getColumnIndex("storage_path"))));
            }
        }
        return out.toString();
    }
}
