/*
 * Stand-in for the phone's mobile network (a device, not rebuilt): a Robolectric shadow of
 * ConnectivityManager, named in robolectric.properties. A HIPRI request starts, the route to the
 * host is granted, and the network then comes up with a CONNECTIVITY_ACTION broadcast.
 */
package stubs;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@Implements(ConnectivityManager.class)
public class MobileNetwork extends ShadowConnectivityManager {
	private static final int APN_REQUEST_STARTED = 1;

	/** HIPRI requests since the last reset. */
	public static int hipriRequests;

	@Implementation
	protected int startUsingNetworkFeature(int networkType, String feature) {
		hipriRequests++;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_MOBILE_HIPRI, 0, true, NetworkInfo.State.CONNECTED);
				Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
				intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
				RuntimeEnvironment.getApplication().sendBroadcast(intent);
			}
		});
		return APN_REQUEST_STARTED;
	}

	@Implementation
	protected int stopUsingNetworkFeature(int networkType, String feature) {
		return APN_REQUEST_STARTED;
	}

	/**
	 * Every route is granted here, whatever the type or address; the platform call can return
	 * false.
	 */
	@Implementation
	protected boolean requestRouteToHost(int networkType, int hostAddress) {
		return true;
	}
}
