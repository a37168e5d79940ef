/*
 * Stand-in for the phone (a device, not rebuilt): the telephony values that the app reads
 * (line 1 number, SIM ready, GSM with a cell location, operator, a service state in service)
 * and the UA profile file /system/skt/ua/uafield.dat. As a Robolectric shadow of TelephonyManager,
 * named in robolectric.properties, it hands a new listener the current state a moment after it
 * registers, as the phone does, not within the call.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

@Implements(TelephonyManager.class)
public class Phone extends ShadowTelephonyManager {
	public static final File UA_PROFILE = new File("/system/skt/ua/uafield.dat");
	/** One line; the connectors take characters 5..9 as the device code. */
	public static final String UA_LINE = "SKTUASS01;";

	public static TelephonyManager setUp(Context context, String number) throws IOException {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setLine1Number(number);
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(0x1234, 0x56789);
		shadowOf(telephony).setCellLocation(cell);
		shadowOf(telephony).setNetworkOperator("45005");
		setServiceState(telephony, false);

		UA_PROFILE.getParentFile().mkdirs();
		try (FileWriter out = new FileWriter(UA_PROFILE)) {
			out.write(UA_LINE + "\n");
		}
		return telephony;
	}

	/** A service state in service; its listeners hear of it at once. */
	public static void setServiceState(TelephonyManager telephony, boolean roaming) {
		ServiceState state = new ServiceState();
		state.setState(ServiceState.STATE_IN_SERVICE);
		state.setRoaming(roaming);
		shadowOf(telephony).setServiceState(state);
	}

	@Implementation
	protected void listen(final PhoneStateListener listener, final int events) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Phone.super.listen(listener, events);
			}
		});
	}

	public static void remove() {
		UA_PROFILE.delete();
	}
}
