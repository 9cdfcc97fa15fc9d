/*
 * Holds a single shared object that reads and switches device settings: airplane mode, mobile
 * data, wifi, the wifi access point, bluetooth, ringer and vibrate, auto-rotate and screen
 * brightness. Where a public call is missing it falls back to hidden framework methods found by
 * reflection, and when a write fails it opens the matching system settings screen. UI listeners
 * added through addListener hear about wifi broadcasts and mobile_data setting changes. The
 * receiver and content observer are registered only while at least one listener exists. The
 * constructor fixes the brightness bounds once, and the brightness helpers convert between a
 * zero-based progress value and absolute system brightness.
 */
package com.zenrelia.freeswipe.core.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.zenrelia.freeswipe.util.DeviceModel;
import com.zenrelia.freeswipe.util.DeviceUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.obvabex.common.sysinfo.SystemServices;

/**
 * Final with a private constructor, so instances come only from getInstance.
 */
public final class SettingsToggles extends SettingsBase {
    /** The instance stored in a static field **/
    private static SettingsToggles instance;
    /** Helps listen for changes on the data uri **/
    private ContentObserver dataObserver;
    /** Listeners notified about wifi and mobile data changes **/
    private List<ToggleListener> listeners;
    /** Used to specify what wifi events to listen to **/
    private IntentFilter intentFilter;
    private List<String> ssidList = null;
    /** Whether we registered the {@link #wifiReceiver} and the {@link #dataObserver} **/
    private boolean registered;
    /** The uri observed for mobile data changes **/
    private Uri mobileDataUri;
    /** Used to enable/disable the wifi access point **/
    private static Method setWifiApMethod;
    /** Used to poll the state of the wifi access point **/
    private static Method getWifiApStateMethod;
    /**
     * Reflected getMobileDataEnabled, looked up only on the fallback path of isMobileDataOn; if
     * the lookup throws it stays null and is tried again on the next fallback.
     */
    private Method getMobileDataMethod = null;
    /**
     * Which class this setter comes from depends on the SDK level (ConnectivityManager below 21,
     * TelephonyManager from 21), so setMobileDataOn must invoke it on the matching manager.
     */
    private Method setMobileDataMethod = null;
    /** The application context **/
    public Context context;
    /** A receiver for the wifi status and state changes **/
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            if (intent != null) {
                final String action = intent.getAction();
                if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                    //We are connected to a network
                    final Parcelable parcelable = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                    if (parcelable != null) {
                        final WifiInfo info = (WifiInfo) parcelable;
                        // A network id of -1 is what WifiInfo reports when it is not associated
                        // with a configured network, so no name is shown then.
                        if (info.getNetworkId() != WifiConfiguration.INVALID_NETWORK_ID) {
                            // getSSID may wrap the name in double quotes; stripQuotes removes one
                            // surrounding pair, so a quoted Home becomes Home.
                            final String ssid = stripQuotes(info.getSSID());
                            //If we connected to a valid network, notify our ui listeners
                            if (!TextUtils.isEmpty(ssid)) {
                                for (final ToggleListener listener : listeners) {
                                    listener.showWifiName(ssid);
                                }
                            }
                        }
                    }
                }
                else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                    //Wifi state has changed
                    final int currentState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
                    // Both extras default to disabled, so a broadcast that carries neither
                    // compares equal and triggers no refresh.
                    final int lastState = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
                    //Propagate the state change if needed
                    if (lastState != currentState) {
                        for (final ToggleListener listener : listeners) {
                            listener.refreshWifiState();
                        }
                    }
                }
                else if (SettingsToggles.WIFI_AP_STATE_CHANGED_ACTION.equals(action)) {
                    //wifi ap enabled/disabled
                    final int state = intent.getIntExtra(SettingsToggles.EXTRA_WIFI_AP_STATE, 14);
                    //NOOP for now
                    for (final ToggleListener listener : listeners) {
                    }
                }
            }
        }
    };
    /**
     * Set once in the constructor; true only when the sensor manager lists at least one light
     * sensor.
     */
    public boolean lightSensorPresent = false;
    //The minimum and maximum screen brightness, read from the system or set to the most "safe" values
    public int minBrightness = 0;
    /**
     * Both bounds are written only in the constructor and read by getBrightnessLevel,
     * getBrightnessRange and setWindowBrightness; with 35 and 255 the range is 220.
     */
    public int maxBrightness = 0;
    /**
     * Hidden access point action and extra, matched by the receiver's third branch.
     */
    private static final String WIFI_AP_STATE_CHANGED_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    private static final String EXTRA_WIFI_AP_STATE = "wifi_state";

    @SuppressWarnings("deprecation")
    private SettingsToggles(final Context context) {
        // Keeps the application context so the shared instance does not hold on to an Activity;
        // calling getApplicationContext again on it returns the same context.
        this.context = context.getApplicationContext();
        // Kept free of duplicates by addListener; its size decides when the receivers are
        // registered and unregistered.
        listeners = new CopyOnWriteArrayList<ToggleListener>();
        //Setup some wifi intents of interest
        intentFilter = new IntentFilter();
        // Only these two actions are in the filter that addListener registers the receiver with.
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        final SensorManager sensorManager = (SensorManager) SystemServices.getSystemService(this.context, Context.SENSOR_SERVICE);
        final List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_LIGHT);
        // A null or empty sensor list counts as no light sensor.
        lightSensorPresent = (sensorList != null && sensorList.size() > 0);
        //Get the correct values for the minimum and maximum screen brightness
        if (SettingsToggles.sdkInt < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                final Class<?> c = Class.forName("com.android.internal.R$integer");
                final Field configBrightnessSettingDim = c.getDeclaredField("config_screenBrightnessDim");
                configBrightnessSettingDim.setAccessible(true);
                // The resource id is read from the internal R class but resolved against the
                // settings package's resources; any failure leaves minBrightness at 0 so the next
                // block tries again.
                final Context settingsContext = this.context.createPackageContext("com.android.settings", 0);
                final Resources res = settingsContext.getResources();
                final int id = configBrightnessSettingDim.getInt(null);
                minBrightness = res.getInteger(id);
            } catch (final Exception e) {
                //Error
            }
            try {
                final Class<?> powerClass = Class.forName("android.os.Power");
                try {
                    // Consulted only when the resource lookup did not give a positive value.
                    if (minBrightness <= 0) {
                        minBrightness = powerClass.getDeclaredField("BRIGHTNESS_DIM").getInt(null);
                    }
                } catch (final Exception e) {
                    //We set the "safe" minimum if we couldn't get it.
                    minBrightness = 35;
                }
                try {
                    maxBrightness = powerClass.getDeclaredField("BRIGHTNESS_ON").getInt(null);
                } catch (final Exception e) {
                    maxBrightness = 255;
                }
            } catch (final ClassNotFoundException ex) {
                //We set the "safe" minimum and maximum if we couldn't get it.
                minBrightness = 35;
                maxBrightness = 255;
            }
        }
        else {
            final PowerManager power = (PowerManager) SystemServices.getSystemService(this.context, Context.POWER_SERVICE);
            try {
                final Method getMinimumScreenBrightnessSetting = PowerManager.class.getDeclaredMethod("getMinimumScreenBrightnessSetting");
                getMinimumScreenBrightnessSetting.setAccessible(true);
                // invoke returns a boxed Integer that is unboxed here; any reflection failure
                // falls back to the same bounds as the older path.
                minBrightness = (Integer) getMinimumScreenBrightnessSetting.invoke(power);
            } catch (final Exception e) {
                minBrightness = 35;
            }
            try {
                final Method getMaximumScreenBrightnessSetting = PowerManager.class.getDeclaredMethod("getMaximumScreenBrightnessSetting");
                getMaximumScreenBrightnessSetting.setAccessible(true);
                maxBrightness = (Integer) getMaximumScreenBrightnessSetting.invoke(power);
            } catch (final Exception e) {
                maxBrightness = 255;
            }
        }
        //Receivers are registered once the first listener is added
        registered = false;
        //The uri we listen to for changes on mobile data
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mobileDataUri = Uri.parse("content://settings/global/mobile_data");
        }
        else {
            mobileDataUri = Uri.parse("content://settings/secure/mobile_data");
        }
        // A null Handler makes onChange run on a binder thread rather than the main thread, so
        // listeners get scheduleWifiCheck off the UI thread.
        dataObserver = new ContentObserver(null) {
            @Override
            public final void onChange(final boolean selfChange) {
                for (final ToggleListener listener : listeners) {
                    listener.scheduleWifiCheck();
                }
            }

            // Also overrides the API 16 two-argument overload, so either dispatch path reaches the
            // listeners.
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public final void onChange(final boolean selfChange, final Uri uri) {
                for (final ToggleListener listener : listeners) {
                    listener.scheduleWifiCheck();
                }
            }
        };
    }

    /**
     * Synchronized on the class, so concurrent first calls create one instance; later calls ignore
     * their context argument.
     */
    public static synchronized SettingsToggles getInstance(final Context context) {
        if (SettingsToggles.instance == null) {
            SettingsToggles.instance = new SettingsToggles(context.getApplicationContext());
        }
        return SettingsToggles.instance;
    }

    /**
     * Registration needs both a size of one and a clear flag, so adding the same sole listener
     * again does not register the receiver twice.
     */
    public final synchronized void addListener(final ToggleListener listener) {
        if (!listeners.contains(listener)) {
            //Only add if it doesn't exist
            listeners.add(listener);
        }
        if (listeners.size() == 1 && !registered) {
            //If we have just 1, register our receivers.
            registered = true;
            context.registerReceiver(wifiReceiver, intentFilter);
            // A failure to register the observer is swallowed and registered stays true; the wifi
            // receiver is registered either way.
            try {
                context.getContentResolver().registerContentObserver(mobileDataUri, false, dataObserver);
            } catch (final Exception ignored) {
            }
        }
    }

    /**
     * Removing an unknown listener changes nothing; unregistering happens only when the list
     * becomes empty while registered is set, and errors from either unregister call are swallowed.
     */
    public final synchronized void removeListener(final ToggleListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty() && registered) {
            //if we have no more listeners, remove the receivers
            registered = false;
            try {
                context.unregisterReceiver(wifiReceiver);
            } catch (final Exception ignored) {
            }
            try {
                context.getContentResolver().unregisterContentObserver(dataObserver);
            } catch (final Exception ignored) {
            }
        }
    }

    /**
     * From API 17 reads the global table through the reflected getter; if that is unavailable or
     * throws, it reads the older system table with 0, meaning off, as the default.
     */
    public final boolean isAirplaneModeOn() {
        if (SettingsToggles.sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR1 && SettingsBase.getIntMethod != null) {
            try {
                // The reflected getInt is static, hence the null receiver; the last argument is
                // the default returned when the key is missing.
                return (Integer) SettingsBase.getIntMethod.invoke(null, context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
            } catch (final Exception ignored) {
                /*No need to do anything. Will fallback to the default method*/
            }
        }
        return android.provider.Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Returns true when the mode already matches, or when reading it back after the write shows
     * the requested state. Otherwise it opens an airplane settings screen and returns false. The
     * readback, not the write result, decides success, since a write may throw or leave the value
     * unchanged.
     */
    public final boolean setAirplaneMode(final boolean on) {
        //Need to get the state before toggling it
        if (on != isAirplaneModeOn()) {
            boolean wroteToSettings = false;
            if (SettingsToggles.sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR1 && SettingsBase.putIntMethod != null) {
                try {
                    // putInt returns whether the value was stored; only true skips the second
                    // write below.
                    wroteToSettings = (Boolean) SettingsBase.putIntMethod.invoke(null, context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
                } catch (final Exception ignored) {
                    /*No need to do anything. Will fallback to the default method*/
                }
            }
            if (!wroteToSettings) {
                try {
                    android.provider.Settings.System.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
                } catch (final Exception ignored) {
                }
            }
            /*If the new state was written, announce the change*/
            if (on == isAirplaneModeOn()) {
                final Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
                // The state extra carries the new mode as a boolean for receivers of the airplane
                // mode broadcast.
                intent.putExtra("state", on);
                try {
                    context.sendBroadcast(intent);
                } catch (final Exception ignored) {
                }
                return true;
            }
        } else {
            /* If the call is redundant. Don't do anything. */
            return true;
        }
        /* We will open the settings on failure. */
        openAirplaneSettings();
        return false;
    }

    /**
     * Picks a screen by device model: the models matched first get the general settings screen,
     * the I9500 model gets wireless settings, and all others get airplane mode settings.
     * FLAG_ACTIVITY_NEW_TASK is needed because the context used is not an Activity.
     */
    private boolean openAirplaneSettings() {
        Intent intent = null;
        // If this launch throws, intent stays non-null, so the airplane default below is skipped
        // and the general settings intent is tried again unless the I9500 check replaces it.
        if (DeviceModel.isHuaweiG750Model()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && DeviceModel.isHtcModel())) {
            intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
                return true;
            } catch (final Exception ignored) {
            }
        }
        if (DeviceModel.isI9500Model()) {
            intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (intent == null) {
            intent = new Intent(android.provider.Settings.ACTION_AIRPLANE_MODE_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        boolean success = false;
        try {
            context.startActivity(intent);
            success = true;
        } catch (final Exception ignored) {
        }
        return success;
    }

    /**
     * Reads mobile_data from the global table (API 17+) or the secure table; only a value of 1
     * counts as on. Only if that read throws, for example when the key is absent, does it try the
     * hidden getMobileDataEnabled. If invoking that fails, it infers the state from the type of
     * the active network. The context argument is used only for the connectivity fallback.
     */
    public final boolean isMobileDataOn(final Context context) {
        boolean mobileData = false;
        /*Read the setting directly first*/
        try {
            // getInt without a default throws when the key is missing, which is what sends control
            // to the reflective path.
            mobileData = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? Settings.Global.
                    getInt(this.context.getContentResolver(), "mobile_data") :
                    android.provider.Settings.Secure.
                            getInt(this.context.getContentResolver(), "mobile_data")) == 1;
        } catch (final Exception e2) {
            if (getMobileDataMethod == null) {
                //We use the framework code to do the job otherwise
                try {
                    getMobileDataMethod = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
                    getMobileDataMethod.setAccessible(true);
                } catch (final NoSuchMethodException ignored) {
                }
            }
            if (getMobileDataMethod != null) {
                final ConnectivityManager connectivityManager = (ConnectivityManager) SystemServices.getSystemService(context, Context.CONNECTIVITY_SERVICE);
                try {
                    mobileData = (Boolean) getMobileDataMethod.invoke(connectivityManager);
                } catch (final Exception e) {
                    // Last resort: a null active network leaves false, and any mobile type counts
                    // as on, so while wifi is the active network this reports off.
                    final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                    if (activeNetwork != null) {
                        final int networkType = activeNetwork.getType();
                        mobileData = networkType == ConnectivityManager.TYPE_MOBILE ||
                                networkType == ConnectivityManager.TYPE_MOBILE_DUN ||
                                networkType == ConnectivityManager.TYPE_MOBILE_HIPRI ||
                                networkType == ConnectivityManager.TYPE_MOBILE_MMS ||
                                networkType == ConnectivityManager.TYPE_MOBILE_SUPL;
                    }
                }
            }
        }
        return mobileData;
    }

    /**
     * Returns false at once in airplane mode and true when the state already matches. Otherwise it
     * finds and caches the hidden setter for the SDK level, and reports true only if invoking it
     * did not throw. If the setter cannot be found at all, it returns false without opening any
     * screen.
     */
    public final boolean setMobileDataOn(final Context context, final boolean on) {
        if (isAirplaneModeOn()) return false;
        boolean success = false;
        if (on != isMobileDataOn(context)) {
            //Using reflection to get this work
            if (setMobileDataMethod == null) {
                //Use reflection for android 4.4-
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        setMobileDataMethod = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
                        setMobileDataMethod.setAccessible(true);
                    } catch (final NoSuchMethodException ignored) {
                    }
                }
                else {
                    try {
                        setMobileDataMethod = TelephonyManager.class.getDeclaredMethod("setDataEnabled", Boolean.TYPE);
                        setMobileDataMethod.setAccessible(true);
                    } catch (final NoSuchMethodException ignored) {
                    }
                }
            }
            if (setMobileDataMethod != null) {
                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        // Below 21 the ConnectivityManager comes from the application context;
                        // from 21 the TelephonyManager comes from the caller's context.
                        final ConnectivityManager connectivityManager = (ConnectivityManager) SystemServices.getSystemService(this.context, Context.CONNECTIVITY_SERVICE);
                        setMobileDataMethod.invoke(connectivityManager, on);
                    }
                    else {
                        final TelephonyManager telephonyManager =
                                (TelephonyManager) SystemServices.getSystemService(context, Context.TELEPHONY_SERVICE);
                        setMobileDataMethod.invoke(telephonyManager, on);
                    }
                    //If the command succeeded, we are good
                    success = true;
                } catch (final Exception e) {
                    success = false;
                    //The call failed, let's just send them to the settings
                    DeviceUtils.expandStatusBar(context);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        openDataRoamingSettings();
                    }
                    else {
                        openDataUsageSettings(context);
                    }
                }
            }
        }
        else {
            /* If is redundant call, don't do anything. */
            return true;
        }
        return success;
    }

    /**
     * Tries three launches in order (data roaming settings, the same intent sent to the phone
     * app's Settings class, then wireless settings) and returns true on the first that does not
     * throw, false if all three throw.
     */
    private boolean openDataRoamingSettings() {
        final Intent intent = new Intent(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (final Exception ignored) {
            try {
                // Reuses the intent, so the action and NEW_TASK flag carry over while the explicit
                // class overrides normal resolution.
                intent.setClassName("com.android.phone", "com.android.phone.Settings");
                context.startActivity(intent);
                return true;
            } catch (final Exception ignored2) {
                try {
                    context.startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return true;
                } catch (final Exception ignored3) {
                    return false;
                }
            }
        }
    }

    /**
     * A null manager reads as off; disabling, disabled and unknown states also count as off.
     */
    public final boolean isWifiOn() {
        final WifiManager wifiManager = (WifiManager) SystemServices.getSystemService(context, Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return false;
        }
        else {
            //Enabled or enabling counts as on
            final int wifiState = wifiManager.getWifiState();
            return wifiState == WifiManager.WIFI_STATE_ENABLED || wifiState == WifiManager.WIFI_STATE_ENABLING;
        }
    }

    /**
     * Uses the hidden getWifiApState, found with getMethod and cached in a static field; a failed
     * lookup or invocation reports off.
     */
    public final boolean isWifiApOn() {
        boolean enabled = false;
        final WifiManager wifiManager = (WifiManager) SystemServices.getSystemService(context, Context.WIFI_SERVICE);
        if (wifiManager == null) {
            enabled = false;
        }
        else {
            if (getWifiApStateMethod == null) {
                try {
                    getWifiApStateMethod = WifiManager.class.getMethod("getWifiApState");
                    getWifiApStateMethod.setAccessible(true);
                } catch (final Exception ignored) {
                    //Do nothing
                }
            }
            if (getWifiApStateMethod != null) {
                try {
                    final int wifiApState = (Integer) getWifiApStateMethod.invoke(wifiManager);
                    //12 = enabling, 13 = enabled
                    enabled = wifiApState == 12 || wifiApState == 13;
                } catch (final Exception ignored) {
                    //Do nothing
                }
            }
        }
        return enabled;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public final boolean setWifiApOn(final Context context, final boolean enabled) {
        final ContentResolver cr = context.getApplicationContext().getContentResolver();
        final WifiManager wifiManager = (WifiManager) SystemServices.getSystemService(this.context, Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return false;
        }
        else {
            /*Return true if we are on the requested state*/
            if (enabled == isWifiApOn()) return true;
            // This is the station wifi state from getWifiState, not the access point state.
            final int wifiState = wifiManager.getWifiState();
            if (enabled) {
                if (wifiState == WifiManager.WIFI_STATE_ENABLED || wifiState == WifiManager.WIFI_STATE_ENABLING) {
                    //Disable wifi and remember that it was on
                    wifiManager.setWifiEnabled(false);
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            Settings.Global.putInt(cr, "wifi_saved_state", 1);
                        }
                        else {
                            android.provider.Settings.Secure.putInt(cr, "wifi_saved_state", 1);
                        }
                    } catch (final Exception ignored) {
                    }
                }
            }
            boolean success = false;
            if (setWifiApMethod == null) {
                try {
                    setWifiApMethod = WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, Boolean.TYPE);
                    setWifiApMethod.setAccessible(true);
                } catch (final Exception ignored) {
                    //Do nothing
                }
            }
            if (setWifiApMethod != null) {
                try {
                    // The reflected setter returns a boxed Boolean, unboxed into success.
                    success = (Boolean) setWifiApMethod.invoke(wifiManager, null, enabled);
                } catch (final Exception ignored) {
                    success = false;
                }
            }
            // The comparison below runs only after a read succeeds; getInt without a default
            // throws when wifi_saved_state was never written, which lands in the catch and skips
            // the restore.
            int wifiApSavedState = WifiManager.WIFI_STATE_DISABLED;
            try {
                if (!enabled) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        wifiApSavedState = Settings.Global.getInt(cr, "wifi_saved_state");
                    }
                    else {
                        wifiApSavedState = android.provider.Settings.Secure.getInt(cr, "wifi_saved_state");
                    }
                    if (wifiApSavedState == 1) {
                        // restore the wifi that was on before the access point
                        wifiManager.setWifiEnabled(true);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            Settings.Global.putInt(cr, "wifi_saved_state", 0);
                        }
                        else {
                            android.provider.Settings.Secure.putInt(cr, "wifi_saved_state", 0);
                        }
                    }
                }
            } catch (final Exception ignored) {
            }
            if (!success) {
                openTetherSettings(this.context);
            }
            return success;
        }
    }

    /**
     * Always returns false, whether or not the launch worked; the explicit component names the
     * settings app's tethering activity.
     */
    private static boolean openTetherSettings(final Context context) {
        final Intent intent = new Intent();
        intent.setClassName(
                "com.android.settings",
                "com.android.settings.TetherSettings");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.getApplicationContext().startActivity(intent);
        } catch (final Exception ignored) {
        }
        return false;
    }

    /**
     * Any Exception from getDefaultAdapter, and any Error in the whole check, reads as off;
     * turning on counts as on.
     */
    public static boolean isBluetoothOn() {
        boolean on = false;
        try {
            BluetoothAdapter adapter;
            try {
                adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter == null) {
                    return on;
                }
            } catch (final Exception ignored) {
                return on;
            }
            final int state = adapter.getState();
            on = state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_TURNING_ON;
        } catch (Error ignored) {
        }
        return on;
    }

    /**
     * Starts a change only from a settled state: from off it enables, from on it disables, and a
     * settled state that already matches counts as success without a call. During a transition,
     * success means the transition already goes the requested way; asking for on while turning off
     * returns false and does nothing.
     */
    public static boolean setBluetoothOn(final boolean on) {
        boolean success = false;
        BluetoothAdapter adapter;
        try {
            adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                return success;
            }
        } catch (final Exception ignored) {
            return success;
        }
        switch (adapter.getState()) {
            case BluetoothAdapter.STATE_OFF:
                success = on ? toggleBluetooth(adapter, true) : true;
                break;
            case BluetoothAdapter.STATE_ON:
                success = on ? true : toggleBluetooth(adapter, false);
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                if (on) success = true;
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                if (!on) success = true;
            default:
                break;
        }
        return success;
    }

    /**
     * enable and disable only start the change and return whether it was started; an exception
     * counts as failure.
     */
    private static boolean toggleBluetooth(final BluetoothAdapter adapter, final boolean enable) {
        boolean success = false;
        try {
            success = enable ? adapter.enable() : adapter.disable();
        } catch (final Exception ignored) {
        }
        return success;
    }

    /**
     * Maps the two flags to a ringer mode. Vibrate-when-ringing is written only for normal mode,
     * so vibrate and silent modes leave that setting as it was.
     */
    public final void setRingerAndVibrate(final boolean ringer, final boolean vibrate) {
        final AudioManager audioManager = (AudioManager) SystemServices.getSystemService(context, Context.AUDIO_SERVICE);
        if (ringer && vibrate) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            setVibrateWhenRinging(true);
        }
        else if (ringer && !vibrate) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            setVibrateWhenRinging(false);
        }
        else if (!ringer && vibrate) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        }
        else {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        }
    }

    public final boolean isRingerNormal() {
        return ((AudioManager) SystemServices.getSystemService(context, Context.AUDIO_SERVICE)).getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }

    /**
     * Vibrate mode is always on. In normal mode the result depends on vibrate-when-ringing (API
     * 16+) or on the older ringer vibrate setting. Silent mode reports false.
     */
    public final boolean isVibrateOn() {
        final AudioManager audioManager = (AudioManager) SystemServices.getSystemService(context, Context.AUDIO_SERVICE);
        final int ringerMode = audioManager.getRingerMode();
        boolean vibrateOn = false;
        if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            vibrateOn = true;
        }
        else if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            if (SettingsBase.sdkInt >= Build.VERSION_CODES.JELLY_BEAN) {
                vibrateOn = android.provider.Settings.System.getInt(context.getContentResolver(),
                        android.provider.Settings.System.VIBRATE_WHEN_RINGING, 0) != 0;
            }
            else {
                audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
                vibrateOn = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER) == AudioManager.VIBRATE_SETTING_ON;
            }
        }
        return vibrateOn;
    }

    /**
     * From API 16 writes the VIBRATE_WHEN_RINGING system setting. Before that it sets both the
     * ringer and notification vibrate settings, using only-silent rather than off when disabling.
     */
    private void setVibrateWhenRinging(final boolean on) {
        final AudioManager audioManager = (AudioManager) SystemServices.getSystemService(context, Context.AUDIO_SERVICE);
        if (SettingsBase.sdkInt >= Build.VERSION_CODES.JELLY_BEAN) {
            android.provider.Settings.System.putInt(context.getContentResolver(),
                    android.provider.Settings.System.VIBRATE_WHEN_RINGING, on ? 1 : 0);
        }
        else {
            final int value = on ? AudioManager.VIBRATE_SETTING_ON : AudioManager.VIBRATE_SETTING_ONLY_SILENT;
            audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, value);
            audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, value);
        }
    }

    /**
     * Reads the accelerometer rotation system setting; a missing value counts as off.
     */
    public final boolean isAutoRotateOn() {
        return android.provider.Settings.System.getInt(context.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) != 0;
    }

    /**
     * Switches the system to manual brightness mode, then applies the stored level to the activity
     * window. The level is converted to progress and back through setWindowBrightness.
     */
    public final void applyCurrentBrightness(final Activity activity) {
        android.provider.Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        final int brightnessLevel = getBrightnessLevel();
        setWindowBrightness(activity.getWindow(), brightnessLevel);
    }

    /**
     * Returns the level as an offset from minBrightness, with 40 used when the setting is unset. A
     * stored 135 with min 35 gives 100, and the unset default gives 5. A stored value below the
     * minimum gives a negative result.
     */
    public final int getBrightnessLevel() {
        final int currentBrightness = android.provider.Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 40);
        return currentBrightness - minBrightness;
    }

    /**
     * Span a progress control covers, e.g. 255 - 35 = 220.
     */
    public final int getBrightnessRange() {
        return maxBrightness - minBrightness;
    }

    /**
     * Inverse of getBrightnessLevel: adds minBrightness back, clamps to the bounds, then divides
     * by maxBrightness for the window's 0 to 1 scale. Progress 100 with min 35 and max 255 gives
     * 135 / 255, about 0.53; a negative progress is clamped up to 35 / 255.
     */
    public final void setWindowBrightness(final Window window, final int progress) {
        int newProgress = progress + minBrightness;
        //Be sure to keep our progress in bounds
        if (newProgress < minBrightness) newProgress = minBrightness;
        if (newProgress > maxBrightness) newProgress = maxBrightness;
        //This gives the value in the range 0-1
        final float value = (float) newProgress / maxBrightness;
        //change the brightness on our window
        try {
            final WindowManager.LayoutParams lp = window.getAttributes();
            lp.screenBrightness = value;
            window.setAttributes(lp);
        } catch (final Exception e) {
            //do nothing
        }
    }

    /**
     * Returns null when not associated (network id -1), otherwise the SSID with one surrounding
     * pair of quotes removed.
     */
    public final String getWifiSsid() {
        final WifiManager wifiManager = (WifiManager) SystemServices.getSystemService(context, Context.WIFI_SERVICE);
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo == null ? null : wifiInfo.getNetworkId() == WifiConfiguration.INVALID_NETWORK_ID ? null : stripQuotes(wifiInfo.getSSID());
    }

    /**
     * Strips the quotes only when both ends have them and the length is over 1, so a lone quote
     * character is kept and a string of just two quotes becomes empty.
     */
    private static String stripQuotes(final String quotedString) {
        if (quotedString == null) return null;
        else {
            String strippedString = quotedString;
            final int length = strippedString.length();
            //Always check out for ""
            if (length > 1 && strippedString.charAt(0) == '"' && strippedString.charAt(length - 1) == '"') {
                strippedString = strippedString.substring(1, length - 1);
            }
            return strippedString;
        }
    }

    /**
     * Returns whether launching the location source settings screen did not throw.
     */
    public final boolean openLocationSettings() {
        final Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        boolean success = false;
        try {
            context.startActivity(intent);
            success = true;
        } catch (final Exception ignored) {
        }
        return success;
    }

    /**
     * Returns false without launching on the ImA850S model; elsewhere it opens the settings app's
     * data usage summary activity by explicit component.
     */
    private static boolean openDataUsageSettings(final Context context) {
        if (DeviceModel.isImA850SModel()) {
            return false;
        }
        boolean success = false;
        try {
            final Intent intent = new Intent()
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            final ComponentName cn = new ComponentName("com.android.settings",
                    "com.android.settings.Settings$DataUsageSummaryActivity");
            intent.setComponent(cn);
            context.startActivity(intent);
            success = true;
        } catch (final Exception ignored) {
        }
        return success;
    }

    /**
     * Receives wifi and mobile data change callbacks: refreshWifiState on wifi state transitions,
     * showWifiName with an unquoted SSID on connection, and scheduleWifiCheck on mobile_data
     * changes, which may arrive off the main thread.
     */
    public interface ToggleListener {
        void refreshWifiState();

        void showWifiName(String wifiName);

        void scheduleWifiCheck();
    }
}
