/*
 * Registers Android broadcast receivers for power connect and disconnect and for battery changes,
 * and passes each broadcast to every PowerListener in listeners. PowerHandler does the registering
 * and unregistering when it gets message codes 257 to 260. Each code is guarded by a flag, so
 * repeated requests do nothing. Both receivers reach the monitor through weak references and
 * ignore broadcasts once it is gone.
 */
package com.lanvavik.battery.power;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Message;

import com.lanvavik.fw.handler.OwnerHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class PowerMonitor {
    public final List<PowerListener> listeners;
    public PowerHandler handler;
    /**
     * Track registration so the handler never registers a receiver twice or unregisters one that
     * is not registered.
     */
    boolean batteryRegistered = false;
    boolean powerRegistered = false;
    Context context;
    PowerReceiver powerReceiver;
    BatteryReceiver batteryReceiver;

    public PowerMonitor(Context context) {
        this.context = context;
        this.powerReceiver = new PowerReceiver(this);
        this.batteryReceiver = new BatteryReceiver(this);
        this.handler = new PowerHandler(this);
        this.listeners = new ArrayList<>();
    }

    private static final class PowerReceiver extends BroadcastReceiver {

        /**
         * A weak reference keeps the registered receiver from holding the monitor; once it is
         * cleared, onReceive returns.
         */
        private final WeakReference<PowerMonitor> owner;

        private PowerReceiver(PowerMonitor owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            PowerMonitor self = this.owner.get();

            if (self == null) {
                return;
            }
            String action = intent.getAction();

            if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                // Listeners are copied first so they can add or remove themselves from inside
                // their callbacks.
                List<PowerListener> listeners = new ArrayList<>(self.listeners);
                for (PowerListener l : listeners) {
                    l.onPowerConnected();
                }
            } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                List<PowerListener> listeners = new ArrayList<>(self.listeners);
                for (PowerListener l : listeners) {
                    l.onPowerDisconnected();
                }
            }
        }
    }

    private static final class BatteryReceiver extends BroadcastReceiver {
        private final WeakReference<PowerMonitor> owner;

        private BatteryReceiver(PowerMonitor owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            PowerMonitor self = this.owner.get();

            if (self == null) {
                return;
            }
            // Missing extras give level 0 and status BATTERY_STATUS_NOT_CHARGING.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_NOT_CHARGING);

            List<PowerListener> listeners = new ArrayList<>(self.listeners);

            for (PowerListener l : listeners) {
                l.onBatteryChanged(intent, level, status);
            }
        }
    }

    public final class PowerHandler extends OwnerHandler {
        public PowerHandler(PowerMonitor owner) {
            super(owner, Looper.getMainLooper());
        }

        @Override
        protected final void onOwnerMessage(Object o, Message msg) {
            PowerMonitor owner = (PowerMonitor) o;
            // Codes outside 257 to 260 match no case and are ignored.
            switch (msg.what) {
                case 257: // register the power connection receiver
                    if (!owner.powerRegistered) {
                        owner.powerRegistered = true;
                        IntentFilter filter = new IntentFilter();

                        filter.addAction(Intent.ACTION_POWER_CONNECTED);
                        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
                        filter.setPriority(IntentFilter.SYSTEM_LOW_PRIORITY);

                        try {
                            owner.context.registerReceiver(
                                    owner.powerReceiver,
                                    filter);
                        } catch (Exception ignored) {
                            // Don't care
                        }
                    }
                    break;
                case 258: // unregister the power connection receiver
                    if (owner.powerRegistered) {
                        owner.powerRegistered = false;
                        try {
                            owner.context.unregisterReceiver(
                                    owner.powerReceiver);
                        } catch (Exception ignored) {
                            // Don't care
                        }
                    }
                    break;
                case 259: // register the battery change receiver
                    if (!owner.batteryRegistered) {
                        owner.batteryRegistered = true;
                        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current
                        // battery state right away.
                        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                        try {
                            owner.context.registerReceiver(
                                    owner.batteryReceiver,
                                    filter);
                        } catch (Exception ignored) {
                            // Don't care
                        }
                    }
                    break;
                case 260: // unregister the battery change receiver
                    if (owner.batteryRegistered) {
                        owner.batteryRegistered = false;
                        try {
                            owner.context.unregisterReceiver(
                                    owner.batteryReceiver);
                        } catch (Exception ignored) {
                            // Don't care
                        }
                    }
                    break;
            }
        }
    }
}
