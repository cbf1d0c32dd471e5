/*
 * Runs a six-row device self-check screen covering permissions, location, Bluetooth, battery
 * optimization, notifications and power saving, with a fix button for each failing row. Tapping
 * the self-check button clears every row and starts a chain of Runnables on a main-thread Handler.
 * Each Runnable checks one row and posts the next one a second later, and the last one turns the
 * checkbox states into a copyable text report. The fix buttons open permission prompts or system
 * settings pages and set isSettingsChanged, which makes onResume recheck every row when the user
 * comes back. Prompt answers arrive in onRequestPermissionsResult and update the isGranted array
 * that the checks share.
 */
package dev.talmevex.cnslink.kr.co.talmevex.setting;

import util.Logger;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/**
 * Lifecycle callbacks, click listeners and the Runnables posted to mainHandler all run on the main
 * thread, so the fields below are never touched from two threads at once.
 */
@SuppressLint({"StaticFieldLeak", "UseSwitchCompatOrMaterialCode"})
public class MainSelfCheckActivity extends Activity {

    // One checkbox per row. A check step checks it only when the row passes, and the result step
    // reports exactly these checked states.
    private CheckBox chkPermissonFw, chkLocation, chkBluetooth, chkBattery, chkPermissionBgr, chkSoundOnOff;
    // Info buttons. Only the permission and power-saving ones stay visible and show a toast; the
    // other four are hidden in onCreate and have empty listeners.
    private ImageButton ibPermissionFw, ibLocation, ibBluetooth, ibBatteryUsage, ibPermissionBgr, ibSoundOnOff;
    // Static, so it outlives a single pass through the lifecycle until onDestroy clears it. Toast
    // and click handlers test it for null, but the check steps and onResume use it directly.
    static Context appContext;
    static Activity currentActivity;
    // Opens the MainScanDoorList screen.
    private Button btnScanDoorList;

    // Fix buttons start hidden. A check step or onResume shows one only while its row fails, and
    // each button opens a prompt or settings page and sets isSettingsChanged.
    private Button btnPermissionFw;
    private Button btnLocation;
    private Button btnBluetooth;
    private Button btnBatteryUsage;
    private Button btnPermissionBgr;
    private Button btnSoundOnOff;
    // Read from preferences in onCreate. It is true when the stored key has never been written.
    boolean bleEnabled;

    private TextView tvTestResult;
    // Report text, rebuilt from the heading by the result step on every run.
    String finalText = "";
    private Button btnSelfCheck, btnSelfCheckCopy;

    // Index meaning: 0 = ACCESS_COARSE_LOCATION, 1 = ACCESS_BACKGROUND_LOCATION (Q+), 2 =
    // BLUETOOTH_SCAN (S+), 3 = notifications enabled. Permission request codes 1 to 4 map to
    // indexes 0 to 3 in onRequestPermissionsResult.
    boolean[] isGranted = {false, false, false, false}; // (1) 공통, (1) 배경, (2) 12이상 (5) 공통

    private ImageView imgKakaoChannel;
    private boolean isWhenTab = true;
    // Set by every fix button. onResume clears it after rechecking, so one return from a settings
    // page gives one refresh.
    private boolean isSettingsChanged = false;
    // Set when a coarse location grant chains the background prompt. Nothing in this class clears
    // it, so once it is set every later onResume rechecks the rows.
    private boolean isLocationPermissionRequested = false;

    // 메인 핸들러 (UI 업데이트를 위한 Handler)
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the views inflated from the layout pick it
        // up.
        setTheme(android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        setContentView(R.layout.activity_main_self_check);


        Logger.debug("MainSelfCheckActivity# onCreate()");
        // Both statics point at this instance until onDestroy. The click handlers and check steps
        // use appContext as their Context.
        appContext = this;
        currentActivity = this;

        // A new instance already starts with these false. A check step, a prompt result or
        // onResume later sets them from the live state.
        isGranted[0] = false; // 1 : 1 기본
        isGranted[1] = false; // 1 : 2 backgroud
        isGranted[2] = false; // 1 : 3 near
        isGranted[3] = false; // 1 : 5 notification

        chkPermissonFw = findViewById(R.id.btn_chk_permission_fw);
        chkLocation = findViewById(R.id.btn_chk_permission_loc);


        chkBluetooth = findViewById(R.id.btn_chk_bluetooth);
        chkBattery = findViewById(R.id.btn_chk_battery);
        chkPermissionBgr = findViewById(R.id.btn_chk_permission_bgr);
        chkSoundOnOff = findViewById(R.id.btn_chk_permission_recall);

        ibPermissionFw = findViewById(R.id.ib_permission_info);
        ibLocation = findViewById(R.id.ib_location_info);
        ibBluetooth = findViewById(R.id.ib_bluetooth_info);
        ibBatteryUsage = findViewById(R.id.ib_battery_info);
        ibPermissionBgr = findViewById(R.id.ib_bgr_info);
        ibSoundOnOff = findViewById(R.id.ib_sound_info);

        btnPermissionFw = findViewById(R.id.btn_permission);
        btnLocation = findViewById(R.id.btn_location);
        btnBluetooth = findViewById(R.id.btn_bluetooth);
        btnBatteryUsage = findViewById(R.id.btn_battery_usage);
        btnPermissionBgr = findViewById(R.id.btn_permission_bgr);
        btnSoundOnOff = findViewById(R.id.btn_sound);

        // Info buttons for location, Bluetooth, battery and notifications are hidden, leaving only
        // the permission and power-saving info buttons.
        ibLocation.setVisibility(View.GONE);
        ibBluetooth.setVisibility(View.GONE);
        ibBatteryUsage.setVisibility(View.GONE);
        ibPermissionBgr.setVisibility(View.GONE);

        // Every fix button starts hidden, so no row offers a fix before the first self-check or
        // refresh.
        btnPermissionFw.setVisibility(View.GONE);
        btnLocation.setVisibility(View.GONE);
        btnBluetooth.setVisibility(View.GONE);
        btnBatteryUsage.setVisibility(View.GONE);
        btnPermissionBgr.setVisibility(View.GONE);
        btnSoundOnOff.setVisibility(View.GONE);

        btnScanDoorList = findViewById(R.id.btn_main_edit_mode);
        tvTestResult = findViewById(R.id.tv_test_result);
        // The report scrolls inside the TextView when it is longer than the view. Long click and
        // focus are turned off, which leaves the copy button as the way to take the text.
        tvTestResult.setMovementMethod(new ScrollingMovementMethod()); // Make it scrollable
        tvTestResult.setLongClickable(false);
        tvTestResult.setFocusable(false);
        btnSelfCheck = findViewById(R.id.btn_self_check);
        btnSelfCheckCopy = findViewById(R.id.btn_self_check_copy);
        // The copy button and the channel image appear only after the result step has written a
        // report.
        btnSelfCheckCopy.setVisibility(View.GONE);

        imgKakaoChannel = findViewById(R.id.img_kakao_channel);
        imgKakaoChannel.setVisibility(View.GONE); //이미지 초기에 안보이도록...

        // Describes what the permission row covers in a long toast.
        ibPermissionFw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (appContext != null) {
                        Toast.makeText(appContext, "위치, 백그라운드 위치, 근처기기, 알림의 권한을 확인합니다.", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        // The listeners on the four hidden info buttons do nothing.
        ibLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        ibBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        ibPermissionBgr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        ibBatteryUsage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        // Info for the power-saving row, whose fix button opens battery saver settings.
        ibSoundOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (appContext != null) {
                        Toast.makeText(appContext, "절전모드 실행을 확인합니다. 꺼져있어야 OK입니다.", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        // Each tap requests at most one permission, the first one still missing, in this order:
        // coarse location, BLUETOOTH_SCAN (S+), background location (Q+), then POST_NOTIFICATIONS
        // when notifications are disabled. Below Android 13 (TIRAMISU), which has no
        // POST_NOTIFICATIONS, that last step opens this app's notification settings through
        // btnPermissionBgr instead. Repeated taps walk through the list one step at a time.
        btnPermissionFw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Request codes here match the switch in onRequestPermissionsResult. A grant for
                // code 1 there goes straight on to the background prompt on Android 10 and later,
                // so one tap can show two prompts.
                if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                } else {
                    // Example on Android 13: location and BLUETOOTH_SCAN are granted and
                    // background location is denied, so this tap requests code 2. After that
                    // grant, a next tap with notifications off requests code 4.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED) {
                            // Code 3 updates isGranted[2] when granted. A denial only logs, so the
                            // next tap requests it again.
                            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN}, 3);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            if (checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_DENIED) {
                                requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 2);
                            } else {
                                // POST_NOTIFICATIONS is requested only when notifications are
                                // disabled.
                                if (!NotificationManagerCompat.from(appContext).areNotificationsEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 4);
                                } else if (!NotificationManagerCompat.from(appContext).areNotificationsEnabled()) {
                                    // Falls back to the notification settings page by running
                                    // btnPermissionBgr's listener, which also sets
                                    // isSettingsChanged.
                                    btnPermissionBgr.performClick();
                                } else {
                                    Logger.debug("모든 권한이 이미 승인되었습니다.");
                                }
                            }
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!NotificationManagerCompat.from(appContext).areNotificationsEnabled()) {
                                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 4);
                            } else {
                                Logger.debug("모든 권한이 이미 승인되었습니다.");
                            }
                        } else {
                            Logger.debug("모든 권한이 이미 승인되었습니다.");
                        }

                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Android 10 and 11 have no BLUETOOTH_SCAN step. After background
                        // location, the notification step opens the settings page because
                        // POST_NOTIFICATIONS is not requestable there.
                        if (checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_DENIED) {
                            requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 2);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!NotificationManagerCompat.from(appContext).areNotificationsEnabled()) {
                                btnPermissionBgr.performClick();
                            } else {
                                Logger.debug("모든 권한이 이미 승인되었습니다.");
                            }
                        } else {
                            Logger.debug("모든 권한이 이미 승인되었습니다.");
                        }

                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Below Android 10 only coarse location and the notification settings page
                        // are left to handle.
                        if (!NotificationManagerCompat.from(appContext).areNotificationsEnabled()) {
                            btnPermissionBgr.performClick();
                        } else {
                            Logger.debug("모든 권한이 이미 승인되었습니다.");
                        }
                    } else {
                        Logger.debug("모든 권한이 이미 승인되었습니다.");
                    }

                }

                Logger.debug(" 0523 isSettingsChanged = true;");
                // Set even when nothing was requested, so the next onResume rechecks the rows
                // after any tap.
                isSettingsChanged = true;

            }
        });

        btnLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The location row checks only the GPS provider, so turning GPS on in this page is
                // what makes it pass.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                v.getContext().startActivity(intent);
                isSettingsChanged = true;
            }
        });

        btnBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Bluetooth row passes once the default adapter reports that it is enabled.
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                v.getContext().startActivity(intent);
                isSettingsChanged = true;
            }
        });
        btnBatteryUsage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the system to exempt this package, named by the package URI, from battery
                // optimizations. The row passes when isIgnoringBatteryOptimizations returns true.
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
                isSettingsChanged = true;
            }
        });
        // 알림 권한을 확인하는 버튼
        btnPermissionBgr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 알림 권한 처리
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                // Opens this app's notification settings. The permission button also reaches this
                // listener through performClick.
                startActivity(intent);
                isSettingsChanged = true;
            }
        });


        btnSoundOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens battery saver settings. The power-saving row passes only when saving is
                // off.
                Intent intent = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
                startActivity(intent);
                isSettingsChanged = true;
            }
        });



        btnSelfCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Logger.debug("btn_self_check");
                    // Clears the report and every row before the chain starts, because the check
                    // steps only ever set a checkbox to checked. Without this, a row that passed
                    // on an earlier run but fails now would still read OK.
                    tvTestResult.setText("앱 진단 결과 :");
                    chkPermissonFw.setChecked(false);
                    chkLocation.setChecked(false);
                    chkBluetooth.setChecked(false);
                    chkBattery.setChecked(false);
                    chkPermissionBgr.setChecked(false);
                    chkSoundOnOff.setChecked(false);
                    // Hides the report actions until the new report exists. Fix buttons keep their
                    // old visibility until each step reaches its row.
                    btnSelfCheckCopy.setVisibility(View.GONE);
                    imgKakaoChannel.setVisibility(View.GONE);
                    if (appContext != null) {
                        Toast.makeText(appContext, "앱 진단을 진행합니다. 잠시만 기다려주세요.", Toast.LENGTH_LONG).show();
                    }

                    // Starts the chain: permissions, location, Bluetooth, battery, notifications,
                    // power saving, then the result. Each step is posted 1000 ms after the one
                    // before, so the report appears about seven seconds after the tap.
                    mainHandler.postDelayed(mRun_SelfCheck, 1000);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        btnSelfCheckCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Logger.debug("btn_self_check_copy");
                    // Copies the report currently shown. The button is visible only after the
                    // result step has written one.
                    String textToCopy = tvTestResult.getText().toString();

                    // 클립보드 서비스를 가져오기
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(MainSelfCheckActivity.CLIPBOARD_SERVICE);

                    // 클립보드에 텍스트 복사
                    ClipData clip = ClipData.newPlainText("TextView Value", textToCopy);
                    // setPrimaryClip replaces whatever the clipboard held before.
                    clipboard.setPrimaryClip(clip);

                    // 복사 완료 메시지 표시
                    if (appContext != null) {
                        Toast.makeText(appContext, "앱 진단 결과를 복사하였습니다.", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        imgKakaoChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Logger.debug("---------- kakao channel call");
                    // 카카오 채팅방 URL
                    String url = "https://pf.kakao.com/_CHANNEL_ID/chat";

                    // Intent 생성 및 시작
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // ACTION_VIEW with a web URL lets the system choose an app to open the chat
                    // page. If nothing can handle it, startActivity throws and the catch only
                    // prints the trace.
                    intent.setData(Uri.parse(url));
                    appContext.startActivity(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        btnScanDoorList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Opens the door list screen on top of this one, and this activity stays on
                    // the back stack.
                    Intent intent = new Intent(MainSelfCheckActivity.this, MainScanDoorList.class);
                    startActivity(intent);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });


        try {
            if (appContext != null) {
                // The preferences file and the key share the same name. The default true applies
                // when the key is missing.
                SharedPreferences BluetoothOnOffSp = appContext.getSharedPreferences("sp_bleonoff", Context.MODE_PRIVATE);
                bleEnabled = BluetoothOnOffSp.getBoolean("sp_bleonoff", true);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }



    // First step: reads the grant flags from the live state, then marks the permission row by
    // Android version. Android 12 and later need all four flags, 10 and 11 need coarse location,
    // background location and notifications, and earlier versions need coarse location and
    // notifications. Example: on Android 11 with both location grants but notifications off,
    // isGranted[3] is false, so the row gets the nok background and its fix button.
    private final Runnable mRun_SelfCheck = new Runnable() {
        @Override
        public void run() {
            /* update UI in Main Thread */
            Logger.debug("SplashPageActivity# mRun_SelfCheck1");
            try {
                // permission control
                int osVersion = Build.VERSION.SDK_INT;
                Logger.debug("mRun_Permissoion 00 - Android 8(" + Build.VERSION_CODES.O + ") 이상: minSDK(26)");
                if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                    Logger.debug("mRun_Permissoion 11 - ACCESS_COARSE_LOCATION > DENIED : (1)권한 - 위치 (공통)");
                    isGranted[0] = false;
                } else {
                    Logger.debug("mRun_Permissoion 11 - ACCESS_COARSE_LOCATION > GRANTED : (1)권한 - 위치 (공통)");
                    // Each run sets every flag it checks, so a grant lost since the last run fails
                    // the row. onResume recomputes all four from the current grants too.
                    isGranted[0] = true;
                }

                if (osVersion >= Build.VERSION_CODES.S) {     // Android 12 이상
                    Logger.debug("mRun_Permissoion 00 - Android 12(" + Build.VERSION_CODES.S + ") 이상");
                    // Below Android 12, isGranted[2] is left as it was, and the version branch
                    // below does not read it there.
                    if (appContext.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                        Logger.debug("mRun_Permissoion 11 - BLUETOOTH_SCAN > DENIED : (1)권한 - 근처기기 (12이상)");
                        isGranted[2] = false;
                    } else {
                        Logger.debug("mRun_Permissoion 11 - BLUETOOTH_SCAN > GRANTED : (1)권한 - 근처기기 (12이상)");
                        isGranted[2] = true;
                    }
                }

                if (osVersion >= Build.VERSION_CODES.Q) {     // Android 10 이상
                    Logger.debug("mRun_Permissoion 00 - Android 10(" + Build.VERSION_CODES.Q + ") 이상");
                    if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_DENIED) {
                        Logger.debug("mRun_Permissoion 11 - ACCESS_BACKGROUND_LOCATION > DENIED : (1)권한 - 백그라운드 위치 (10이상)");
                        isGranted[1] = false;
                    } else {
                        Logger.debug("mRun_Permissoion 11 - ACCESS_BACKGROUND_LOCATION > GRANTED : (1)권한 - 백그라운드 위치 (10이상)");
                        isGranted[1] = true;
                    }
                } else {
                    // Below Android 10, isGranted[1] is not updated, and the version branch below
                    // does not read it there.
                    Logger.debug("mRun_Permissoion 10 - Android 10(" + Build.VERSION_CODES.Q + ") 미만 : (1)권한 - 위치, 알림");
                }

                // Judged by whether notifications are enabled for the app rather than by the
                // POST_NOTIFICATIONS grant, so this works on versions without that permission.
                if (NotificationManagerCompat.from(appContext).areNotificationsEnabled()) {
                    Logger.debug("mRun_Permissoion 11 - (5)알림표시 (공통) hasNotificationPermission > GRANTED");
                    isGranted[3] = true;
                } else {
                    Logger.debug("mRun_Permissoion 11 - (5)알림표시 (공통) hasNotificationPermission > DENIED");
                    isGranted[3] = false;
                }
                if (osVersion >= Build.VERSION_CODES.S) {     // Android 12 이상
                    if (isGranted[0] && isGranted[1] && isGranted[2] && isGranted[3]) {
                        Logger.debug("mRun_Permissoion 11 - (1)권한 - OK(12이상)");
                        chkPermissonFw.setChecked(true);
                        chkPermissonFw.setBackground(ContextCompat.getDrawable(appContext, R.drawable.ok_check));
                        btnPermissionFw.setVisibility(View.GONE);
                    } else {
                        // The NOK branches do not touch the checked state. The reset from the
                        // self-check tap leaves it unchecked, so the report shows NOK.
                        Logger.debug("mRun_Permissoion 11 - (1)권한 - NOK(12이상)");
                        chkPermissonFw.setBackground(ContextCompat.getDrawable(appContext, R.drawable.nok_check));
                        btnPermissionFw.setVisibility(View.VISIBLE);
                    }
                } else if (osVersion >= Build.VERSION_CODES.Q) {     // Android 10 이상
                    if (isGranted[0] && isGranted[1] && isGranted[3]) {
                        Logger.debug("mRun_Permissoion 11 - (1)권한 - OK(10이상)");
                        chkPermissonFw.setChecked(true);
                        chkPermissonFw.setBackground(ContextCompat.getDrawable(appContext, R.drawable.ok_check));
                        btnPermissionFw.setVisibility(View.GONE);
                    } else {
                        Logger.debug("mRun_Permissoion 11 - (1)권한 - NOK(10이상)");
                        chkPermissonFw.setBackground(ContextCompat.getDrawable(appContext, R.drawable.nok_check));
                        btnPermissionFw.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (isGranted[0] && isGranted[3]) {
                        Logger.debug("mRun_Permissoion 11 - (1)권한 - OK(8이상)");
                        chkPermissonFw.setChecked(true);
                        chkPermissonFw.setBackground(ContextCompat.getDrawable(appContext, R.drawable.ok_check));
                        btnPermissionFw.setVisibility(View.GONE);
                    } else {
                        Logger.debug("mRun_Permissoion 11 - (1)권한 - NOK(8이상)");
                        chkPermissonFw.setBackground(ContextCompat.getDrawable(appContext, R.drawable.nok_check));
                        btnPermissionFw.setVisibility(View.VISIBLE);
                    }
                }
                // Reached only when the step ran without an exception. An exception is printed and
                // ends the chain, so later rows and the report are not produced.
                mainHandler.postDelayed(mRun_SelfCheck_location, 1000); // 1 sec

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // Second step: the location row.
    private final Runnable mRun_SelfCheck_location = new Runnable() {
        @Override
        public void run() {
            /* update UI in Main Thread */
            Logger.debug("SplashPageActivity# mRun_SelfCheck");
            try {
                Logger.debug("mRun_Permissoion 00 - Android 8(" + Build.VERSION_CODES.O + ") 이상: minSDK(26)");
                // Location ON 여부 체크하기
                LocationManager lm = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
                // Only the GPS provider decides the row. A device with just network location on is
                // reported as off.
                if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER) == false)    // GPS 비활성
                {
                    Logger.debug("mRun_Permissoion 22 - (2)위치 ON 확인 (공통) GPS_PROVIDER > OFF");
                    chkLocation.setBackground(ContextCompat.getDrawable(appContext, R.drawable.nok_check));
                    btnLocation.setVisibility(View.VISIBLE);
                } else {
                    Logger.debug("mRun_Permissoion 22 - (2)위치 ON 확인 (공통) GPS_PROVIDER > ON");
                    chkLocation.setChecked(true);
                    chkLocation.setBackground(ContextCompat.getDrawable(appContext, R.drawable.ok_check));
                    btnLocation.setVisibility(View.GONE);
                }
                mainHandler.postDelayed(mRun_SelfCheck_bluetooth, 1000); // 1 sec

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // Third step: the Bluetooth row.
    private final Runnable mRun_SelfCheck_bluetooth = new Runnable() {
        @Override
        public void run() {
            /* update UI in Main Thread */
            Logger.debug("SplashPageActivity# mRun_SelfCheck");
            try {
                // bluetooth control

                Logger.debug("mRun_Permissoion 00 - Android 8(" + Build.VERSION_CODES.O + ") 이상: minSDK(26)");
                // getDefaultAdapter returns null on a device without Bluetooth. Then a toast is
                // shown and the row stays unchecked, with no ok or nok background and no fix
                // button.
                BluetoothAdapter myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (myBluetoothAdapter != null) {   // 블루투스 지원됨
                    if (myBluetoothAdapter.isEnabled() == false) {     // 블루투스 꺼져 있음
                        Logger.debug("mRun_Permissoion 33 - (3)블루투스 ON 확인 (공통) BluetoothAdapter > OFF");
                        chkBluetooth.setBackground(ContextCompat.getDrawable(appContext, R.drawable.nok_check));
                        btnBluetooth.setVisibility(View.VISIBLE);
                    } else {
                        Logger.debug("mRun_Permissoion 33 - (3)블루투스 ON 확인 (공통) BluetoothAdapter > ON");
                        chkBluetooth.setChecked(true);
                        chkBluetooth.setBackground(ContextCompat.getDrawable(appContext, R.drawable.ok_check));
                        btnBluetooth.setVisibility(View.GONE);
                    }

                } else {
                    //블루투스가 지원되지 않을 경우 메시지 전달
                    try {
                        // A BadTokenException from the toast is swallowed so the chain still
                        // reaches the battery step.
                        Toast.makeText(appContext, "BLE가 지원되지 않는 기기 입니다", Toast.LENGTH_LONG).show();
                    } catch (android.view.WindowManager.BadTokenException e) {
                    }
                }
                // Posted in both adapter cases, so a missing adapter does not stop the report.
                mainHandler.postDelayed(mRun_SelfCheck_battery, 1000); // 1 sec
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };



    // Fourth step: the battery optimization row.
    private final Runnable mRun_SelfCheck_battery = new Runnable() {
        @Override
        public void run() {
            /* update UI in Main Thread */
            Logger.debug("SplashPageActivity# mRun_SelfCheck");
            try {

                // power manager control
                Logger.debug("mRun_Permissoion 00 - Android 8(" + Build.VERSION_CODES.O + ") 이상: minSDK(26)");

                // 배터리 최적화 제외 확인 (O 이상)
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // True means this package is exempt from battery optimizations, which is the
                // passing state.
                if (pm.isIgnoringBatteryOptimizations(getPackageName())) { // 배터리 최적화 제외가 승인됨
                    Logger.debug("mRun_Permissoion 66 - (4)배터리 최적화 제외 (공통) isIgnoringBatteryOptimizations > GRANTED");
                    chkBattery.setChecked(true);
                    chkBattery.setBackground(ContextCompat.getDrawable(appContext, R.drawable.ok_check));
                    btnBatteryUsage.setVisibility(View.GONE);
                } else {     // 배터리 최적화 제외가 거부됨
                    Logger.debug("mRun_Permissoion 66 - (4)배터리 최적화 제외 (공통) isIgnoringBatteryOptimizations > DENIED");
                    chkBattery.setBackground(ContextCompat.getDrawable(appContext, R.drawable.nok_check));
                    btnBatteryUsage.setVisibility(View.VISIBLE);
                }


                mainHandler.postDelayed(mRun_SelfCheck_bgr, 1000); // 1 sec
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // Fifth step: the notification row, shown through the bgr-named checkbox and fix button.
    private final Runnable mRun_SelfCheck_bgr = new Runnable() {
        @Override
        public void run() {
            /* update UI in Main Thread */
            Logger.debug("SplashPageActivity# mRun_SelfCheck");
            try {

                Logger.debug("mRun_Permissoion 00 - Android 8(" + Build.VERSION_CODES.O + ") 이상: minSDK(26)");

                // Same test as the first step's isGranted[3], repeated for this row. A pass sets
                // the flag true again, and a failure leaves the false set by the first step.
                if (NotificationManagerCompat.from(appContext).areNotificationsEnabled()) {
                    Logger.debug("mRun_Permissoion 11 - (5)알림표시 (공통) hasNotificationPermission > GRANTED");
                    chkPermissionBgr.setChecked(true);
                    chkPermissionBgr.setBackground(ContextCompat.getDrawable(appContext, R.drawable.ok_check));
                    btnPermissionBgr.setVisibility(View.GONE);
                    isGranted[3] = true;
                } else {     // 알림표시 거부됨
                    Logger.debug("mRun_Permissoion 11 - (5)알림표시 (공통) hasNotificationPermission > DENIED");
                    chkPermissionBgr.setBackground(ContextCompat.getDrawable(appContext, R.drawable.nok_check));
                    btnPermissionBgr.setVisibility(View.VISIBLE);
                }
                mainHandler.postDelayed(mRun_SelfCheck_sleep, 1000); // 1 sec
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // Sixth step: the power-saving row, read through PowerManager.isPowerSaveMode.
    private final Runnable mRun_SelfCheck_sleep = new Runnable() {
        @Override
        public void run() {
            /* update UI in Main Thread */
            Logger.debug("SplashPageActivity# mRun_SelfCheck");
            try {
                Logger.debug("mRun_Permissoion 00 - Android 8(" + Build.VERSION_CODES.O + ") 이상: minSDK(26)");
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // If PowerManager is unavailable, the row stays unchecked and the result step is
                // still posted.
                if (pm != null) {
                    // 절전 모드 상태 확인
                    boolean isPowerSaveMode = pm.isPowerSaveMode();

                    if (isPowerSaveMode) {
                        // 절전 모드가 켜져 있을 때
                        Logger.debug("mRun_Permissoion 22 - (6)절전모드 확인 (공통) isPowerSaveMode > ON");
                        chkSoundOnOff.setBackground(ContextCompat.getDrawable(appContext, R.drawable.nok_check));
                        btnSoundOnOff.setVisibility(View.VISIBLE);
                    } else {
                        // 절전 모드가 꺼져 있을 때
                        Logger.debug("mRun_Permissoion 22 - (6)절전모드 확인 (공통) isPowerSaveMode > OFF");
                        chkSoundOnOff.setChecked(true);
                        chkSoundOnOff.setBackground(ContextCompat.getDrawable(appContext, R.drawable.ok_check));
                        btnSoundOnOff.setVisibility(View.GONE);
                    }
                }
                mainHandler.postDelayed(mRun_SelfCheck_result, 1000); // 1 sec

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    // Last step: builds the report from the six checkbox states in row order, OK when checked and
    // NOK otherwise, then shows the copy button and channel image. Example: if only Bluetooth was
    // off, items 1, 2, 4, 5 and 6 read OK and item 3 reads NOK.
    private final Runnable mRun_SelfCheck_result = new Runnable() {
        @Override
        public void run() {
            /* update UI in Main Thread */
            Logger.debug("SplashPageActivity# mRun_SelfCheck_result");
            try {
                // Resets to the heading, so a second run replaces the earlier report instead of
                // appending to it.
                finalText = "앱 진단 결과 :";
                if (chkPermissonFw.isChecked() == true) {
                    finalText += "\n1. 앱 권한 확인 : OK(허용)";
                } else {
                    finalText += "\n1. 앱 권한 확인 : NOK(허용안함)";
                }

                if (chkLocation.isChecked() == true) {
                    finalText += "\n2. 위치 ON 확인 : OK(켜짐)";
                } else {
                    finalText += "\n2. 위치 ON 확인 : NOK(꺼짐)";
                }

                if (chkBluetooth.isChecked() == true) {
                    finalText += "\n3. 블루투스 ON 확인 : OK(켜짐)";
                } else {
                    finalText += "\n3. 블루투스 ON 확인 : NOK(꺼짐)";
                }

                if (chkBattery.isChecked() == true) {
                    finalText += "\n4. 배터리 최적화 제외 확인 : OK(제한없음)";
                } else {
                    finalText += "\n4. 배터리 최적화 제외 확인 : NOK(제한)";
                }

                if (chkPermissionBgr.isChecked() == true) {
                    finalText += "\n5. 알림표시 확인 : OK(허용)";
                } else {
                    finalText += "\n5. 알림표시 확인 : NOK(허용안함)";
                }

                if (chkSoundOnOff.isChecked() == true) {
                    finalText += "\n6. 절전모드 확인 : OK(미사용)";
                } else {
                    finalText += "\n6. 절전모드 확인 : NOK(사용)";
                }

                // Closing line asking the user to copy the report and send it to the channel.
                finalText += "\n\n앱 진단 결과를 복사하여 카카오톡 채널에 문의하시기 바랍니다.";


                tvTestResult.setText(finalText);
                // Both are hidden again by the next self-check tap.
                btnSelfCheckCopy.setVisibility(View.VISIBLE);
                imgKakaoChannel.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };



    // Receives the answers to prompts from the permission button and from case 1 below, keyed by
    // codes 1 to 4. Each case reads only grantResults[0] because each request asks for one
    // permission.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1:
                // An empty grantResults, as when the prompt is cancelled, falls into the denial
                // branch.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger.debug("ACCESS_COARSE_LOCATION 권한이 승인되었습니다.");
                    isGranted[0] = true;

                    // On Android 10 and later, a coarse location grant goes straight on to the
                    // background prompt with code 2. isLocationPermissionRequested then makes
                    // every later onResume recheck the rows.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 2);
                        Logger.debug(" 0523 isSettingsChanged = true;3");
                        isSettingsChanged = true;
                        isLocationPermissionRequested = true;
                    }

                } else {
                    // A denied location prompt sends the user to this app's details page in system
                    // settings, where the permission can be turned on by hand. Case 2 does the
                    // same for background location.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                    Logger.debug("ACCESS_COARSE_LOCATION 권한이 거부되었습니다.");

                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger.debug("ACCESS_BACKGROUND_LOCATION 권한이 승인되었습니다.");
                    isGranted[1] = true;
                } else {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                    Logger.debug("ACCESS_COARSE_LOCATION 권한이 거부되었습니다.");
                }
                break;

            // Denials for BLUETOOTH_SCAN and notifications only log, and no settings page is
            // opened.
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger.debug("BLUETOOTH_SCAN 권한이 승인되었습니다.");
                    isGranted[2] = true;
                } else {
                    Logger.debug("BLUETOOTH_SCAN 권한이 거부되었습니다.");
                }
                break;

            case 4:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger.debug("알림 권한이 승인되었습니다.");
                    isGranted[3] = true;
                } else {
                    Logger.debug("알림 권한이 거부되었습니다.");
                }
                break;
        }

    }

    // The refresh runs only after something on this screen opened a prompt or settings page.
    // Like the self-check steps, it sets the checked state, the ok or nok background and the fix
    // button for each row.
    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug("MainSelfCheckActivity# onResume()");
        Logger.debug(" 0523 isSettingsChanged = true;2");

        if (isSettingsChanged || isLocationPermissionRequested) {
            Logger.debug(" 0523 isSettingsChanged = true;2-1");
            // Cleared before the checks, so the next resume refreshes again only after another fix
            // button sets it.
            isSettingsChanged = false;

            // 설정이 변경된 후, 권한 상태를 다시 확인
            int osVersion = Build.VERSION.SDK_INT;

            // 권한 상태 업데이트
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                isGranted[0] = true;  // 위치 권한이 허용된 경우
            } else {
                isGranted[0] = false; // 위치 권한이 거부된 경우
            }

            if (osVersion >= Build.VERSION_CODES.Q) {
                isGranted[1] = ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
            } else {
                isGranted[1] = true; // Android Q 미만에서는 백그라운드 권한 필요 없음
            }

            if (osVersion >= Build.VERSION_CODES.S) {
                isGranted[2] = checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
            } else {
                isGranted[2] = true; // Android S 미만에서는 블루투스 권한 필요 없음
            }

            isGranted[3] = NotificationManagerCompat.from(appContext).areNotificationsEnabled(); // 알림 권한 확인

            // Uses the same version rule as the first chain step. Unlike that step, the failing
            // branches also uncheck the box, so the rows stay correct without a new self-check
            // tap, though the report text is not rebuilt.
            if (osVersion >= Build.VERSION_CODES.S) {
                if (isGranted[0] && isGranted[1] && isGranted[2] && isGranted[3]) {
                    chkPermissonFw.setChecked(true);
                    chkPermissonFw.setBackground(ContextCompat.getDrawable(appContext, R.drawable.ok_check));
                    btnPermissionFw.setVisibility(View.GONE);
                } else {
                    chkPermissonFw.setChecked(false);
                    chkPermissonFw.setBackground(ContextCompat.getDrawable(appContext, R.drawable.nok_check));
                    btnPermissionFw.setVisibility(View.VISIBLE);
                }
            } else if (osVersion >= Build.VERSION_CODES.Q) {
                if (isGranted[0] && isGranted[1] && isGranted[3]) {
                    chkPermissonFw.setChecked(true);
                    chkPermissonFw.setBackground(ContextCompat.getDrawable(appContext, R.drawable.ok_check));
                    btnPermissionFw.setVisibility(View.GONE);
                } else {
                    chkPermissonFw.setChecked(false);
                    chkPermissonFw.setBackground(ContextCompat.getDrawable(appContext, R.drawable.nok_check));
                    btnPermissionFw.setVisibility(View.VISIBLE);
                }
            } else {
                if (isGranted[0] && isGranted[3]) {
                    chkPermissonFw.setChecked(true);
                    chkPermissonFw.setBackground(ContextCompat.getDrawable(appContext, R.drawable.ok_check));
                    btnPermissionFw.setVisibility(View.GONE);
                } else {
                    chkPermissonFw.setChecked(false);
                    chkPermissonFw.setBackground(ContextCompat.getDrawable(appContext, R.drawable.nok_check));
                    btnPermissionFw.setVisibility(View.VISIBLE);
                }
            }

            // 위치 ON 확인
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Unlike the chain step, a null LocationManager here marks the row as failing.
            if (lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                chkLocation.setChecked(true);
                chkLocation.setBackground(ContextCompat.getDrawable(appContext, R.drawable.ok_check));
                btnLocation.setVisibility(View.GONE);
            } else {
                chkLocation.setChecked(false);
                chkLocation.setBackground(ContextCompat.getDrawable(appContext, R.drawable.nok_check));
                btnLocation.setVisibility(View.VISIBLE);
            }

            // 블루투스 확인
            BluetoothAdapter myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A missing adapter counts as a failing row here, while the chain step shows a toast
            // and leaves the row unmarked.
            if (myBluetoothAdapter != null && myBluetoothAdapter.isEnabled()) {
                chkBluetooth.setChecked(true);
                chkBluetooth.setBackground(ContextCompat.getDrawable(appContext, R.drawable.ok_check));
                btnBluetooth.setVisibility(View.GONE);
            } else {
                chkBluetooth.setChecked(false);
                chkBluetooth.setBackground(ContextCompat.getDrawable(appContext, R.drawable.nok_check));
                btnBluetooth.setVisibility(View.VISIBLE);
            }

            // 배터리 최적화 제외 확인
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The same PowerManager is reused below for the power-saving row.
            if (pm != null && pm.isIgnoringBatteryOptimizations(getPackageName())) {
                chkBattery.setChecked(true);
                chkBattery.setBackground(ContextCompat.getDrawable(appContext, R.drawable.ok_check));
                btnBatteryUsage.setVisibility(View.GONE);
            } else {
                chkBattery.setChecked(false);
                chkBattery.setBackground(ContextCompat.getDrawable(appContext, R.drawable.nok_check));
                btnBatteryUsage.setVisibility(View.VISIBLE);
            }

            // 알림 표시 권한 확인
            if (NotificationManagerCompat.from(appContext).areNotificationsEnabled()) {
                chkPermissionBgr.setChecked(true);
                btnPermissionBgr.setVisibility(View.GONE);
                chkPermissionBgr.setBackground(ContextCompat.getDrawable(appContext, R.drawable.ok_check));
            } else {
                chkPermissionBgr.setChecked(false);
                chkPermissionBgr.setBackground(ContextCompat.getDrawable(appContext, R.drawable.nok_check));
                btnPermissionBgr.setVisibility(View.VISIBLE);
            }

            // 절전모드
            // Power saving on is the failing state for this row, and off is OK. If PowerManager is
            // null, this row is left unchanged.
            if (pm != null) {
                // 절전 모드 상태 확인
                boolean isPowerSaveMode = pm.isPowerSaveMode();

                if (isPowerSaveMode) {
                    // 절전 모드가 켜져 있을 때
                    chkSoundOnOff.setChecked(false);
                    chkSoundOnOff.setBackground(ContextCompat.getDrawable(appContext, R.drawable.nok_check));
                    btnSoundOnOff.setVisibility(View.VISIBLE);
                } else {
                    // 절전 모드가 꺼져 있을 때
                    chkSoundOnOff.setChecked(true);
                    btnSoundOnOff.setVisibility(View.GONE);
                    chkSoundOnOff.setBackground(ContextCompat.getDrawable(appContext, R.drawable.ok_check));
                }
            }
        }
    }

    // Pending chain steps hold this instance, so they end with it. The statics are cleared only
    // while they still point at this instance.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null token removes every pending Runnable and message posted through mainHandler, so
        // no check step touches the views after the screen is gone.
        mainHandler.removeCallbacksAndMessages(null);
        if (currentActivity == this) {
            appContext = null;
            currentActivity = null;
        }
    }

}
