/*
 * Listens for telephony service-state changes from the moment it is created, and saves the roaming
 * flag to shared preferences whenever the radio is in service or powered off. If it is created
 * with bJustRead false, the first callback also calls registerOmpOrUpdateDcd once with the stored
 * doActionForced and showsToast flags. The public getters report airplane mode, the stored roaming
 * flag and the SIM state through the update service's context.
 */
package com.skt.newswidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

public class PhoneStater extends PhoneStateListener {

	private static final String ROAMING_ON_PREFS = "ROAMING_ON_PREFS";
	private static final String KEY_ROAMING_ON = "KEY_ROAMING_ON";

	private boolean showsToast;
	private boolean doActionForced;
	private WidgetUpdateService updateService;

	/**
	 * One-shot gate: while false, the next service-state callback starts an update and then sets
	 * it to true.
	 */
	private boolean bJustRead;

	public PhoneStater(WidgetUpdateService updateService, boolean doActionForced, boolean showsToast, boolean bJustRead) {
		try {
			this.updateService = updateService;
			this.doActionForced = doActionForced;
			this.showsToast = showsToast;
			this.bJustRead = bJustRead;
			TelephonyManager telMgr = (TelephonyManager) updateService.getSystemService(Context.TELEPHONY_SERVICE);
			// Registering makes the system report the current service state, so
			// onServiceStateChanged runs soon after construction.
			telMgr.listen(this, PhoneStateListener.LISTEN_SERVICE_STATE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setJustRead(boolean bJustRead) {
		this.bJustRead = bJustRead;
	}

	public boolean isAirplaneModeOn() {
		boolean flag = false;

		try {
			// Any nonzero setting means airplane mode is on; a missing setting counts as off.
			flag = Settings.System.getInt(updateService.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	public boolean isRoamingOn() {
		boolean flag = false;
		try {
			// Stays false until the first in-service or power-off callback stores a value.
			flag = updateService.getSharedPreferences(ROAMING_ON_PREFS, Context.MODE_PRIVATE)
					.getBoolean(KEY_ROAMING_ON, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	private void setRoamingOn(boolean bRoamingOn) {
		try {
			SharedPreferences.Editor prefs = updateService.getSharedPreferences(ROAMING_ON_PREFS, Context.MODE_PRIVATE)
					.edit();
			prefs.putBoolean(KEY_ROAMING_ON, bRoamingOn);
			prefs.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getSimState() {
		// Returned as is if the telephony lookup throws.
		int simState = TelephonyManager.SIM_STATE_UNKNOWN;
		try {
			TelephonyManager telMgr = (TelephonyManager) updateService.getSystemService(Context.TELEPHONY_SERVICE);
			simState = telMgr.getSimState();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return simState;
	}

	@Override
	public void onServiceStateChanged(ServiceState serviceState) {
		super.onServiceStateChanged(serviceState);

		try {
			int state = serviceState.getState();

			// In any other state the stored roaming value is left unchanged.
			if (state == ServiceState.STATE_IN_SERVICE || state == ServiceState.STATE_POWER_OFF) {
				boolean roamingState = serviceState.getRoaming();
				// Writes only when the value differs from the stored one.
				if (roamingState != isRoamingOn()) {
					setRoamingOn(roamingState);
				}
			}

			if (!bJustRead) {
				// Set before the call so later callbacks do not repeat the update.
				bJustRead = true;
				updateService.registerOmpOrUpdateDcd(doActionForced, showsToast, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Also closed on an error, so a failing update is not tried again on every state
			// change.
			bJustRead = true;
		}
	}
}
