/*
 * Builds and fires an Intent that launches another installed package, passing a session id,
 * requester id, request URI and placeholder pouch values as extras. The constants are the extra
 * keys and action names used for that exchange. setSessionId supplies the session value and should
 * come before runTask, since sessionId otherwise stays 0.
 */
package com.skt.newswidget.manager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * 콘텐츠 다운로드 요청.<br>
 */
public class WapConstant
{

	
	public final static String colNullString    = "com.skt.skaf.COL.none";
	public final static String PROXY_TARGET     = "com.skt.skaf.COL.ProxyTarget"; 

	public final static String colSessionID     = "com.skt.skaf.COL.SessionID";
	public final static String colSkafResultAction = "com.skt.skaf.action.Result";
 	public final static String colResult        = "com.skt.skaf.COL.Result";
	public final static String colInPouch       = "com.skt.skaf.COL.inPouch";
	public final static String colOutPouch      = "com.skt.skaf.COL.outPouch";
	public final static String colRequester     = "com.skt.skaf.COL.REQUESTER";
	public final static String colReceiver      = "com.skt.skaf.COL.RECEIVER";
 	public final static String JAVA_REQ    	 	= "com.skt.skaf.COL.JAVAReq";    //항상 1로 셋팅.
	public final static String colURI			= "com.skt.skaf.COL.URI";
		
	public final static String KEY_SERVICE      = "SERVICE";
	private String reqParam = "http://ims.nate.com/d.jsp?MID=0003015458";
	private int sessionId;
	
	public void setSessionId(int sid)
	{
		sessionId = sid;
	}

 
	public int runTask(final PackageManager pm, final Context context, final String myID) 
	{
	  
		final String appID   = "com.skt.skaf.l000400002";
		 
		Intent inReq       = new Intent();
		// Both pouch extras carry the bytes of colNullString as the marker for an empty value.
		final byte[] nulByteArray = colNullString.getBytes();
		
		try
		{  
			if (appID != null && pm != null) {
			 
				try { 

					inReq = pm.getLaunchIntentForPackage(appID);
				}
				catch (Exception e) {
					e.printStackTrace();
					
					inReq = new Intent();

					inReq.setClassName(appID, null);
				} 
			}else{
				inReq = new Intent();
			}
			// Set after either branch, so the action is the same whether the launch intent was
			// looked up or built by hand.
			inReq.setAction("WAM_GO_ACTION");
			
			// FLAG_ACTIVITY_NEW_TASK lets the launch work when context is not an Activity;
			// SINGLE_TOP reuses an instance already at the top.
			inReq.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			inReq.putExtra(colSessionID,    sessionId);
			inReq.putExtra(colRequester,    myID);
			inReq.putExtra(colURI,          reqParam.getBytes());	
			
			inReq.putExtra(colInPouch,      nulByteArray); 		
			inReq.putExtra(colOutPouch,     nulByteArray);			
			inReq.putExtra(JAVA_REQ,     1);
		 
			
			Log.i("NewsWidget", "startActivity : " + appID);
			
			context.startActivity(inReq);

			// The catch path also returns 0, so the result never shows whether the launch worked.
			return 0; 

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return 0;
	} 

 
}
