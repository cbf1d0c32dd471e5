/*
 * Drives the self-check screen through Robolectric. Each test first sets shadow device states:
 * permissions, GPS provider, Bluetooth adapter, battery-optimization exemption, notifications and
 * power-save. It then starts the app through Launch.start and clicks real views by id. Results are
 * read back from the result TextView, from view visibility, and from the shadows' started intents,
 * permission requests, toasts and clipboard. States must be set before start() to be seen at
 * launch, and selfCheck() must run before a test expects the fix buttons, the copy button or the
 * channel image to show.
 */
package dev.talmevex.cnslink.kr.co.talmevex.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

/** Each test starts the app from its launcher entry (Launch.start) and taps its real views. */
@RunWith(RobolectricTestRunner.class)
public class MainSelfCheckActivityTest {

    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    private static final String BACKGROUND = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
    private static final String SCAN = Manifest.permission.BLUETOOTH_SCAN;
    /**
     * Report row prefixes in order; index i pairs with FIX_BUTTONS[i], so one index checks both a
     * row's text and its button. Each prefix ends in ": ", so checking for ": OK" never matches a
     * ": NOK" line.
     */
    private static final String[] ROWS = {"1. 앱 권한 확인 : ", "2. 위치 ON 확인 : ", "3. 블루투스 ON 확인 : ",
            "4. 배터리 최적화 제외 확인 : ", "5. 알림표시 확인 : ", "6. 절전모드 확인 : "};
    /**
     * Entry 0 requests permissions instead of opening a settings page, so the settings-page test
     * starts at index 1.
     */
    private static final int[] FIX_BUTTONS = {R.id.btn_permission, R.id.btn_location, R.id.btn_bluetooth,
            R.id.btn_battery_usage, R.id.btn_permission_bgr, R.id.btn_sound};

    private Application app;
    /**
     * Kept so a test can pause and resume the same activity instance.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Sets all six checked states to passing. */
    private void allPass() {
        // These are three of the four parts of the permission row; notifications(true) below
        // supplies the fourth.
        shadowOf(app).grantPermissions(COARSE, BACKGROUND, SCAN);
        gps(true);
        bluetooth(true);
        batteryExempt(true);
        notifications(true);
        // Power-save passes when it is off, the reverse of the other five states.
        powerSave(false);
    }

    private void gps(boolean on) {
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    private void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    private void batteryExempt(boolean exempt) {
        // The exemption is recorded per package, so it is set for the app's own package name.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), exempt);
    }

    private void notifications(boolean on) {
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(on);
    }

    private void powerSave(boolean on) {
        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(on);
    }

    /**
     * Device states set before this call are what the activity sees when it is created.
     */
    private void start() throws Exception {
        controller = Launch.start();
        activity = controller.get();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void tap(int id) {
        view(id).performClick();
    }

    private String selfCheck() {
        tap(R.id.btn_self_check);
        // Advances eight seconds of main-looper time, so work the check posts with a delay up to
        // that length has run before the text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        return ((TextView) view(R.id.tv_test_result)).getText().toString();
    }

    private PermissionsRequest lastRequest() {
        // Only the most recent request is kept; a newer request replaces it, and
        // permissionButtonWalksItsOrder relies on this through assertSame.
        return shadowOf(activity).getLastRequestedPermission();
    }

    /**
     * Checks only the first requested permission and the request code. The tests expect codes 1 to
     * 4 for coarse location, background location, scan and notifications.
     */
    private void assertRequested(String permission, int code) {
        assertEquals(permission, lastRequest().requestedPermissions[0]);
        assertEquals(code, lastRequest().requestCode);
    }

    private void assertVisible(boolean visible, int id) {
        assertEquals(visible ? View.VISIBLE : View.GONE, view(id).getVisibility());
    }

    /**
     * A passing row shows a checked box with the ok_check background and a hidden fix button. A
     * failing row shows an unchecked box, nok_check and a visible button.
     */
    private void assertRow(boolean ok, int box, int fixButton) {
        assertEquals(ok, ((CheckBox) view(box)).isChecked());
        // Drawables are compared by the resource id they were built from, because two loaded
        // drawables are different objects.
        assertEquals(ok ? R.drawable.ok_check : R.drawable.nok_check,
                shadowOf(view(box).getBackground()).getCreatedFromResId());
        assertVisible(!ok, fixButton);
    }

    private void assertDetailsPageOpened() {
        // Each call takes the oldest started intent not yet read, so every call consumes one, and
        // it returns null when none remain.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), intent.getData());
    }

    @Test
    public void opensWithFixButtonsCopyAndChannelHidden() throws Exception {
        start();
        for (int id : FIX_BUTTONS) {
            assertVisible(false, id);
        }
        assertVisible(false, R.id.btn_self_check_copy);
        assertVisible(false, R.id.img_kakao_channel);
        assertVisible(true, R.id.btn_self_check);
        assertVisible(true, R.id.btn_main_edit_mode);
    }

    @Test
    public void selfCheckReportsAllRowsOk() throws Exception {
        allPass();
        start();
        // With allPass, all six rows end in OK, and the closing line asks the user to copy the
        // result.
        assertEquals("앱 진단 결과 :"
                + "\n1. 앱 권한 확인 : OK(허용)"
                + "\n2. 위치 ON 확인 : OK(켜짐)"
                + "\n3. 블루투스 ON 확인 : OK(켜짐)"
                + "\n4. 배터리 최적화 제외 확인 : OK(제한없음)"
                + "\n5. 알림표시 확인 : OK(허용)"
                + "\n6. 절전모드 확인 : OK(미사용)"
                + "\n\n앱 진단 결과를 복사하여 카카오톡 채널에 문의하시기 바랍니다.", selfCheck());
        assertVisible(true, R.id.btn_self_check_copy);
        assertVisible(true, R.id.img_kakao_channel);
        // A second run sees a grant lost since the first.
        notifications(false);
        // Turning off notifications alone fails the permission row as well, matching what
        // eachFailingCheckGivesItsNokLineAndFixButton expects.
        assertTrue(selfCheck().contains(ROWS[0] + "NOK"));
    }

    @Test
    public void copyPutsReportOnClipboard() throws Exception {
        start();
        // No states are set, so only equality between the shown text and the clipboard is checked,
        // whatever the rows say.
        String report = selfCheck();
        tap(R.id.btn_self_check_copy);
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals(report, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("앱 진단 결과를 복사하였습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void infoButtonsExplainTheirRows() throws Exception {
        start();
        tap(R.id.ib_permission_info);
        assertEquals("위치, 백그라운드 위치, 근처기기, 알림의 권한을 확인합니다.", ShadowToast.getTextOfLatestToast());
        tap(R.id.ib_sound_info);
        assertEquals("절전모드 실행을 확인합니다. 꺼져있어야 OK입니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionButtonAsksCoarseThenGrantAsksBackground() throws Exception {
        start();
        tap(R.id.btn_permission);
        assertRequested(COARSE, 1);
        // Delivers a dialog result directly; a grant on code 1 must be followed by a background
        // request on code 2.
        activity.onRequestPermissionsResult(1, new String[]{COARSE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertRequested(BACKGROUND, 2);
    }

    @Test
    public void fixButtonsOpenTheirSettingsPages() throws Exception {
        // Only these three are made to fail, yet the loop expects the Bluetooth and battery
        // buttons visible too, so the default shadow states must already fail those rows.
        gps(false);
        notifications(false);
        powerSave(true);
        start();
        selfCheck();
        String[] actions = {Settings.ACTION_LOCATION_SOURCE_SETTINGS, Settings.ACTION_BLUETOOTH_SETTINGS,
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Settings.ACTION_APP_NOTIFICATION_SETTINGS,
                Settings.ACTION_BATTERY_SAVER_SETTINGS};
        // actions[i] pairs with FIX_BUTTONS[i + 1], which skips the permission button.
        for (int i = 0; i < actions.length; i++) {
            assertVisible(true, FIX_BUTTONS[i + 1]);
            tap(FIX_BUTTONS[i + 1]);
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(actions[i], intent.getAction());
            // The battery-exemption page needs a package: URI, and the notification page takes the
            // package name as an extra instead.
            if (i == 2) {
                assertEquals(Uri.parse("package:" + app.getPackageName()), intent.getData());
            } else if (i == 3) {
                assertEquals(app.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
            }
        }
    }

    @Test
    public void returnFromSettingsRefreshesRowsBothWays() throws Exception {
        // Everything passes except GPS, so only the location fix button is shown before leaving.
        allPass();
        gps(false);
        start();
        selfCheck();
        tap(R.id.btn_location);
        // Pausing and resuming mimics leaving for the settings page and coming back. States
        // changed while paused must be picked up on resume without another self-check tap.
        controller.pause();
        gps(true);
        powerSave(true);
        controller.resume();
        // GPS now passes, power-save now fails, and the unchanged Bluetooth row stays OK, so rows
        // refresh in both directions.
        assertRow(true, R.id.btn_chk_permission_loc, R.id.btn_location);
        assertRow(false, R.id.btn_chk_permission_recall, R.id.btn_sound);
        assertRow(true, R.id.btn_chk_bluetooth, R.id.btn_bluetooth);
    }

    @Test
    public void channelImageOpensChat() throws Exception {
        start();
        selfCheck();
        tap(R.id.img_kakao_channel);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://pf.kakao.com/_CHANNEL_ID/chat"), intent.getData());
    }

    @Test
    public void doorListButtonOpensDoorList() throws Exception {
        start();
        tap(R.id.btn_main_edit_mode);
        assertEquals(MainScanDoorList.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachFailingCheckGivesItsNokLineAndFixButton() throws Exception {
        Runnable[] breaks = {
                () -> shadowOf(app).denyPermissions(COARSE),
                () -> gps(false),
                () -> bluetooth(false),
                () -> batteryExempt(false),
                () -> notifications(false),
                () -> powerSave(true)};
        // Each pass resets every state with allPass, breaks one, then starts a fresh activity. So
        // pass i breaks exactly the check behind ROWS[i], except for the notification case noted
        // below.
        for (int broken = 0; broken < breaks.length; broken++) {
            allPass();
            breaks[broken].run();
            start();
            String report = selfCheck();
            for (int row = 0; row < ROWS.length; row++) {
                // Notifications off fails the permission row too.
                boolean nok = row == broken || (broken == 4 && row == 0);
                // The message carries the pass index and full report, so a failure shows which
                // break caused it.
                assertTrue(broken + ": " + report, report.contains(ROWS[row] + (nok ? "NOK" : "OK")));
                assertVisible(nok, FIX_BUTTONS[row]);
            }
        }
    }

    @Test
    public void noBluetoothAdapterGivesNokAndToast() throws Exception {
        allPass();
        // With Bluetooth unsupported, the device is expected to have no adapter: row 2 fails and a
        // toast explains why.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start();
        assertTrue(selfCheck().contains(ROWS[2] + "NOK"));
        assertEquals("BLE가 지원되지 않는 기기 입니다", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionRowNeedsAllFourOnSdk35() throws Exception {
        // Each entry removes one of the four parts on its own, and each alone must fail the
        // permission row.
        Runnable[] missing = {
                () -> shadowOf(app).denyPermissions(COARSE),
                () -> shadowOf(app).denyPermissions(BACKGROUND),
                () -> shadowOf(app).denyPermissions(SCAN),
                () -> notifications(false)};
        for (Runnable deny : missing) {
            allPass();
            deny.run();
            start();
            assertTrue(selfCheck().contains(ROWS[0] + "NOK"));
        }
    }

    @Test
    public void permissionButtonWalksItsOrder() throws Exception {
        // With coarse granted and notifications off, the expected order is scan (code 3), then
        // background (code 2), then notifications (code 4). The grants between taps simulate the
        // user accepting.
        shadowOf(app).grantPermissions(COARSE);
        notifications(false);
        start();
        tap(R.id.btn_permission);
        assertRequested(SCAN, 3);
        shadowOf(app).grantPermissions(SCAN);
        tap(R.id.btn_permission);
        assertRequested(BACKGROUND, 2);
        shadowOf(app).grantPermissions(BACKGROUND);
        tap(R.id.btn_permission);
        assertRequested(Manifest.permission.POST_NOTIFICATIONS, 4);
        notifications(true);
        // Once all parts pass, a tap makes no new request, so the recorded request stays the same
        // object.
        PermissionsRequest last = lastRequest();
        tap(R.id.btn_permission);
        assertSame(last, lastRequest());
    }

    @Test
    public void permissionDenialsOpenDetailsPageForCodesOneAndTwo() throws Exception {
        start();
        // Denials on codes 1 and 2 open the app-details page, and an empty result for code 1
        // counts as a denial too. Denials on codes 3 and 4 open nothing.
        int denied = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(1, new String[]{COARSE}, new int[]{denied});
        assertDetailsPageOpened();
        activity.onRequestPermissionsResult(2, new String[]{BACKGROUND}, new int[]{denied});
        assertDetailsPageOpened();
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertDetailsPageOpened();
        activity.onRequestPermissionsResult(3, new String[]{SCAN}, new int[]{denied});
        activity.onRequestPermissionsResult(4, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{denied});
        // Null because each earlier assertDetailsPageOpened consumed its own intent, so any intent
        // left here came from codes 3 or 4.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
