/*
 * Reports true only when some network is active and at least one mobile-type network is available
 * and not roaming.
 */
package com.skt.widget;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Util {
	public static boolean availableMobileConnection( Context context ) {
		ConnectivityManager        cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNet        = cm.getActiveNetworkInfo();
		
		if( activeNet != null ) {
			NetworkInfo[] allInfos = cm.getAllNetworkInfo();
			
			for( int i = 0 ; i < allInfos.length ; i++ ) {
				if( allInfos[i].getType() == ConnectivityManager.TYPE_MOBILE &&
					allInfos[i].isAvailable()   == true &&
					allInfos[i].isRoaming() == false ) {
					return true;
				}
			}
		}
		
		return false;
	}
}
