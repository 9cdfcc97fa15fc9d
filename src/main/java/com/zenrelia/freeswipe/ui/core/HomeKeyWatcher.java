/*
 * Listens for ACTION_CLOSE_SYSTEM_DIALOGS broadcasts and turns their "reason" extra into home-key
 * or recent-apps callbacks. FloatWindowManager.restore registers the receiver and sets
 * receiverRegistered itself. unregister removes the receiver only while that flag is set, so
 * unregistering twice, or before any registration, does nothing.
 */
package com.zenrelia.freeswipe.ui.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class HomeKeyWatcher {
	Context context;
	HomeKeyReceiver receiver;
	IntentFilter intentFilter;

	boolean receiverRegistered = false;

	public HomeKeyCallback callback;

	public HomeKeyWatcher(Context context) {
		this.context = context;
		receiver = new HomeKeyReceiver(this);
		intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
	}

	public final void unregister() {
		if (receiver != null && receiverRegistered) {
			context.unregisterReceiver(receiver);
			receiverRegistered = false;
		}
	}

	public interface HomeKeyCallback {

		public abstract void onHomeKey();

		public abstract void onRecentAppsKey();
	}

	static final class HomeKeyReceiver extends BroadcastReceiver {

		private HomeKeyWatcher owner;

		private HomeKeyReceiver(HomeKeyWatcher owner) {
			this.owner = owner;
		}

		public final void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra("reason");
				// A missing reason, any other reason, or no callback set means the broadcast is
				// ignored.
				if (reason != null && owner.callback != null) {
					if (reason.equals("homekey")) {
						owner.callback.onHomeKey();
					} else if (reason.equals("recentapps")) {
						owner.callback.onRecentAppsKey();
					}
				}
			}
		}
	}
}
