/*
 * Singleton that reports device state. At construction it records whether a light sensor exists
 * and the screen brightness range. Queries check airplane mode, mobile data, Wi-Fi hotspot and
 * Bluetooth. Each query tries the platform API first and then falls back to reflection, network
 * inspection or fixed values rather than throwing. The constructor also prepares a Wi-Fi broadcast
 * receiver with its intent filter, a settings content observer and the mobile_data settings URI.
 */
package com.lanvavik.device.state;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.obvabex.common.sysinfo.SystemServices;

public final class DeviceStateMonitor extends SettingsCompat {
    public boolean hasLightSensor;
    public int maxBrightness;
    public int minBrightness;
    public Context appContext;
    private IntentFilter intentFilter;
    private List<Object> listeners;
    private Uri mobileDataUri;
    private BroadcastReceiver wifiReceiver;
    private boolean pendingFlag;
    private List<String> wifiNames;
    private ContentObserver settingsObserver;
    private Method mobileDataMethod;
    private Method settingsMethod;
    private static Method wifiApStateMethod;
    private static DeviceStateMonitor instance;

    private DeviceStateMonitor(Context context) {
        this.wifiNames = null;
        this.wifiReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    String action = intent.getAction();
                    if ("android.net.wifi.STATE_CHANGE".equals(action)) {
                        WifiInfo wifiInfo = intent.getParcelableExtra("wifiInfo");
                        // A network id of -1 means the Wi-Fi connection is not associated with a
                        // network, so no SSID is read.
                        if (wifiInfo != null && wifiInfo.getNetworkId() != -1) {
                            String ssid = wifiInfo.getSSID();
                            String unquotedSsid = null;
                            if (ssid != null) {
                                int len = ssid.length();
                                // Strips one pair of surrounding quotes: "\"MyWifi\"" becomes
                                // MyWifi. A lone quote character (length 1) or an unquoted name is
                                // kept as it is.
                                if (len > 1 && ssid.charAt(0) == '"' && ssid.charAt(len - 1) == '"') {
                                    unquotedSsid = ssid.substring(1, len - 1);
                                } else {
                                    unquotedSsid = ssid;
                                }
                            }

                            if (!TextUtils.isEmpty(unquotedSsid)) {
                                // No callback is invoked for the listeners.
                                for (Object listener : listeners) {
                                }
                            }
                        }
                    } else {
                        int newState;
                        if ("android.net.wifi.WIFI_STATE_CHANGED".equals(action)) {
                            // Both extras default to 1, so an intent missing both reads as no
                            // change. Only a real transition passes the inequality.
                            newState = intent.getIntExtra("wifi_state", 1);
                            int previousState = intent.getIntExtra("previous_wifi_state", 1);
                            if (newState != previousState) {
                                for (Object listener : listeners) {
                                }
                            }
                        } else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                            intent.getIntExtra("wifi_state", 14);
                            for (Object listener : listeners) {
                            }
                        }
                    }
                }

            }
        };
        this.mobileDataMethod = null;
        this.settingsMethod = null;
        this.hasLightSensor = false;
        this.minBrightness = 0;
        this.maxBrightness = 0;
        this.appContext = context.getApplicationContext();
        this.listeners = new ArrayList<Object>(2);
        this.intentFilter = new IntentFilter();
        // The filter carries only these two Wi-Fi actions.
        this.intentFilter.addAction("android.net.wifi.STATE_CHANGE");
        this.intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        SensorManager sm = (SensorManager) SystemServices.getSystemService(this.appContext, "sensor");
        // Sensor type 5 is Sensor.TYPE_LIGHT. A null or empty list means no light sensor.
        List<Sensor> sensors = sm.getSensorList(Sensor.TYPE_LIGHT);
        this.hasLightSensor = sensors != null && sensors.size() > 0;
        Resources res;
        PowerManager pm;
        // Before API 17 the minimum brightness comes from an internal resource, then from
        // android.os.Power, then from 35. On this path maxBrightness always ends at 255.
        if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Class<?> integerResClass = Class.forName("com.android.internal.R$integer");
                Field dimField = integerResClass.getDeclaredField("config_screenBrightnessDim");
                dimField.setAccessible(true);
                // The integer resource id read from the internal R class is resolved against the
                // settings package's resources.
                res = this.appContext.createPackageContext("com.android.settings", 0).getResources();
                this.minBrightness = res.getInteger(dimField.getInt(null));
            } catch (Exception e) {
            }

            try {
                Class<?> powerClass = Class.forName("android.os.Power");
                // The android.os.Power constant or 35 is used only when the resource lookup left
                // no positive value.
                if (this.minBrightness <= 0) {
                    try {
                        this.minBrightness = powerClass.getDeclaredField("BRIGHTNESS_DIM").getInt(null);
                    } catch (Exception e) {
                        this.minBrightness = 35;
                    }
                }

                try {
                    this.maxBrightness = powerClass.getDeclaredField("BRIGHTNESS_ON").getInt(null);
                } catch (Exception e) {
                    this.maxBrightness = 255;
                }
                this.maxBrightness = 255;
            } catch (ClassNotFoundException cnfe) {
                this.minBrightness = 35;
                this.maxBrightness = 255;
            }
        } else {
            // From API 17 on, hidden PowerManager getters supply the range. Each bound falls back
            // on its own, to 35 or 255, if its reflective call fails.
            pm = (PowerManager) SystemServices.getSystemService(this.appContext, "power");

            try {
                Method minMethod = PowerManager.class.getDeclaredMethod("getMinimumScreenBrightnessSetting", new Class[0]);
                minMethod.setAccessible(true);
                this.minBrightness = (Integer) minMethod.invoke(pm, new Object[0]);
            } catch (Exception e) {
                this.minBrightness = 35;
            }

            try {
                Method maxMethod = PowerManager.class.getDeclaredMethod("getMaximumScreenBrightnessSetting", new Class[0]);
                maxMethod.setAccessible(true);
                this.maxBrightness = (Integer) maxMethod.invoke(pm, new Object[0]);
            } catch (Exception e) {
                this.maxBrightness = 255;
            }
        }

        this.pendingFlag = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // From API 17 the mobile_data setting lives in the global table. Earlier versions keep
            // it in the secure table.
            this.mobileDataUri = Uri.parse("content://settings/global/mobile_data");
        } else {
            this.mobileDataUri = Uri.parse("content://settings/secure/mobile_data");
        }

        // With a null Handler, onChange is delivered on the thread that reports the change rather
        // than the main thread.
        this.settingsObserver = new ContentObserver((Handler) null) {
            @Override
            public final void onChange(boolean selfChange) {
                for (Object listener : DeviceStateMonitor.this.listeners) {
                }
            }

            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public final void onChange(boolean selfChange, Uri uri) {
                for (Object listener : DeviceStateMonitor.this.listeners) {
                }
            }
        };
    }

    /**
     * Synchronized so only one instance is built. Only the first caller's application context is
     * kept, and later contexts are ignored.
     */
    public static synchronized DeviceStateMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceStateMonitor(context.getApplicationContext());
        }

        return instance;
    }

    public final boolean isAirplaneModeOn() {
        // Prefers the cached reflective Settings.Global.getInt on API 17+. Any failure falls back
        // to Settings.System. A stored value of 1 gives true, and a missing key reads as 0 and
        // gives false.
        if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1 && settingsGetIntMethod != null) {
            try {
                return ((Integer) settingsGetIntMethod.invoke(null, new Object[]{this.appContext.getContentResolver(), "airplane_mode_on", Integer.valueOf(0)})).intValue() != 0;
            } catch (Exception e) {
            }
        }

        return Settings.System.getInt(this.appContext.getContentResolver(), "airplane_mode_on", 0) != 0;
    }

    /**
     * The context argument is used only to get the connectivity service in the fallback. The
     * settings reads use appContext.
     */
    public final boolean isMobileDataEnabled(Context context) {
        boolean enabled = false;

        try {
            int mobileData;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // getInt without a default throws SettingNotFoundException when the key is absent.
                // The outer catch then routes to the reflective fallback.
                mobileData = Settings.Secure.getInt(this.appContext.getContentResolver(), "mobile_data");
            } else {
                try {
                    mobileData = Settings.Global.getInt(this.appContext.getContentResolver(), "mobile_data");
                } catch (NoClassDefFoundError noClassError) {
                    try {
                        mobileData = Settings.Secure.getInt(this.appContext.getContentResolver(), "mobile_data");
                    } catch (Settings.SettingNotFoundException notFound) {
                        mobileData = 1;
                    }
                }
            }

            return mobileData == 1;
        } catch (Exception e) {
            // The reflective getMobileDataEnabled lookup is done once and cached per instance. If
            // it fails, the method stays null and the result is false.
            if (this.mobileDataMethod == null) {
                try {
                    this.mobileDataMethod = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled", new Class[0]);
                    this.mobileDataMethod.setAccessible(true);
                } catch (NoSuchMethodException noSuchMethod) {
                }
            }

            if (this.mobileDataMethod != null) {
                ConnectivityManager cm = (ConnectivityManager) SystemServices.getSystemService(context, "connectivity");

                try {
                    return (Boolean) this.mobileDataMethod.invoke(cm, new Object[0]);
                } catch (Exception invokeError) {
                    // If the invoke fails, the answer comes from the active network instead. Types
                    // 0, 2, 3, 4 and 5 are ConnectivityManager's mobile types (MOBILE, MMS, SUPL,
                    // DUN, HIPRI) and give true. Wi-Fi or no active network gives false.
                    NetworkInfo ni = cm.getActiveNetworkInfo();
                    if (ni != null) {
                        int networkType = ni.getType();
                        if (networkType == ConnectivityManager.TYPE_MOBILE || networkType == ConnectivityManager.TYPE_MOBILE_DUN || networkType == ConnectivityManager.TYPE_MOBILE_HIPRI || networkType == ConnectivityManager.TYPE_MOBILE_MMS || networkType == ConnectivityManager.TYPE_MOBILE_SUPL) {
                            enabled = true;
                        }
                    }
                }
            }

            return enabled;
        }
    }

    /**
     * Caches the reflective getWifiApState method in a static field across instances. The result
     * is true only when the returned state is 12 or 13. A missing service, a failed lookup or a
     * failed invoke gives false.
     */
    public final boolean isWifiApEnabled() {
        boolean isWifiApEnabled = false;
        WifiManager wm = (WifiManager) SystemServices.getSystemService(this.appContext, "wifi");
        if (wm != null) {
            if (wifiApStateMethod == null) {
                try {
                    wifiApStateMethod = WifiManager.class.getMethod("getWifiApState", new Class[0]);
                    wifiApStateMethod.setAccessible(true);
                } catch (Exception e) {
                }
            }

            if (wifiApStateMethod != null) {
                try {
                    Object result = wifiApStateMethod.invoke(wm, new Object[0]);
                    int wifiApState = ((Integer) result).intValue();
                    isWifiApEnabled = wifiApState == 12 || wifiApState == 13;
                } catch (Exception e) {
                }
            }
        }

        return isWifiApEnabled;
    }

    /**
     * A device without a Bluetooth adapter, or an exception while getting it, gives false. Only
     * BluetoothAdapter.STATE_ON (12) or STATE_TURNING_ON (11) count as enabled. Errors thrown
     * along the way are swallowed and the result stays false.
     */
    public static boolean isBluetoothEnabled() {
        boolean bluetoothEnabled = false;

        try {
            BluetoothAdapter adapter;
            try {
                adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter == null) {
                    return bluetoothEnabled;
                }
            } catch (Exception e) {
                return bluetoothEnabled;
            }

            int state = adapter.getState();
            bluetoothEnabled = state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_TURNING_ON;
        } catch (Error e) {
        }

        return bluetoothEnabled;
    }
}
