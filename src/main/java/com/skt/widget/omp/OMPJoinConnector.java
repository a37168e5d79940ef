/*
 * Sends one join request as an HTTP POST and reports the outcome to an OMPNotification. request()
 * builds a fresh connection and Handler through init(), then starts a ConnecterThread. That thread
 * builds a User-Agent from a device file and cell data, writes a binary body, reads the whole
 * reply and ends in onCompleted, onFailed, onOmpFailed or retry. Those methods post listener
 * callbacks on the Handler, so the callbacks run on the thread that called request(). bRequested,
 * retryCount and the con/conThread pair are shared between that thread and the worker.
 */
package com.skt.widget.omp;

import android.content.Context;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;

public class OMPJoinConnector {
	
	/**
	 * Default endpoint; init() uses the omp.server.url system property instead when it is set.
	 */
	private static final String OMP_SERVER_URL_COMMERCE = "http://203.0.113.10:8301/shop_client/scproxy.omp";
	/**
	 * Number of onRetry callbacks retry() gives before it reports onJoinFailed(-1, -1) instead.
	 */
	private static final int MAX_RETRY_COUNT = 3;
	/**
	 * Written big-endian into the first two bytes of the request body.
	 */
	private static final short COMMAND_ID = 0x0100;
	/**
	 * onCompleted notifies the listener only when the reply's first two bytes, read big-endian,
	 * equal this value (257).
	 */
	private static final short COMMAND_RECV_ID = 0x0101;
	
	protected Context context;
	
	private Handler handler;	
	private HttpURLConnection con;
	
	/**
	 * Counts delayed retry callbacks; onCompleted, onFailed and onOmpFailed reset it, and so does
	 * reaching the retry limit.
	 */
	private int retryCount = 0;
	
	private OMPNotification notification;	
	
	private ConnecterThread conThread;
	/**
	 * True from request() until onCompleted, a failure report or close() clears it.
	 */
	private boolean bRequested;
	
	public OMPJoinConnector(Context context) {
		this.context = context;
		this.retryCount = 0;        	
	}

	/**
	 * Must run on a thread with a Looper, since new Handler() binds to the calling thread's looper
	 * and all listener callbacks later post there. The connection is only configured here, not
	 * opened. If building it throws, the exception is only printed, and the worker finds con as it
	 * was left, which is null after a close.
	 */
	private void init() {
		try { 
			
			bRequested = false;
			handler = new Handler();
			
			URL url = new URL(System.getProperty("omp.server.url", OMP_SERVER_URL_COMMERCE));
	        con = (HttpURLConnection) url.openConnection();

	        con.setDoInput(true);
	        con.setDoOutput(true);	       
	        
	        con.setAllowUserInteraction(false);
	        con.setRequestMethod("POST");
	        con.setUseCaches(false);
	        // Bounds only connecting, at 10 seconds; reads keep the connection's default timeout.
	        con.setConnectTimeout(10000); 
	        
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	public boolean isRequesting() {
		return bRequested;
	}
	
	public void setNotification(OMPNotification notification) {
		this.notification = notification;
	}
	
	/**
	 * Starts a new attempt. An earlier worker that is still alive is closed first, which
	 * disconnects its connection and drops conThread. Any later close() call from that old worker
	 * then returns early because of the guard in close().
	 */
	public void request() {    
		
		if(conThread != null && conThread.isAlive() ) {
			close();
		}
		
		try {
			
			init();
			
			bRequested = true;
			// Created after init() so that the thread's final con field captures the connection
			// just configured.
			conThread = new ConnecterThread();
			conThread.setPriority(Thread.NORM_PRIORITY);
			conThread.start();
			
		} catch (Exception e) {
			e.printStackTrace();
			bRequested = false;
			// A failure here goes through the delayed retry path rather than being reported
			// directly.
			retry();
		}		
	}
	
	public void close() {
		// a thread that a newer request replaced leaves the newer connection alone
		if(Thread.currentThread() instanceof ConnecterThread && Thread.currentThread() != conThread) {
			return;
		}
		try {
			
			if(con != null) {
				con.disconnect();
				con = null;
			}
			
			// Clearing conThread lets request() see no active worker; when the worker itself calls
			// close(), this runs only while that worker is still the current one.
			conThread = null;
			bRequested = false;
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Takes a 1-based start: substr(b, 96, 8) decodes b[95] through b[102] with the platform
	 * charset and trims surrounding whitespace; an out-of-range span throws.
	 */
	public String substr( final byte[] b, int start, int length ) {
		return new String( b, start-1, length ).trim();
	}
	
	/**
	 * Decodes three big-endian 16-bit values at bytes 0-1, 2-3 and 4-5 (for example, 0x01,0x01
	 * gives command 257) and an 8-byte member status from 1-based offset 96. Only a 257 command
	 * reaches the listener: errCode 0 means joined, and any other value goes with resultCode to
	 * onJoinFailed. Other commands notify nobody.
	 */
	private void onCompleted(byte[] resData) {	
		
		bRequested = false;
		
		this.retryCount = 0;
		if(resData != null) {
			final int command = ((resData[0] & 0x00ff) << 8)+(resData[1] & 0x00ff);
			final int errCode = ((resData[2] & 0x00ff) << 8)+(resData[3] & 0x00ff);
			final int resultCode = ((resData[4] & 0x00ff) << 8)+(resData[5] & 0x00ff);
			final String MEMBER_STATUS = substr(resData, 96, 8);
			
			Log.d("Widget OMPJoinConnector", "command : "+command+", errCode : "+errCode+", resultCode : "+resultCode+", MEMBER_STATUS : "+MEMBER_STATUS);	
			
			if(command == COMMAND_RECV_ID && handler != null) {
				
				handler.post(new Runnable() {
					
					@Override
    				public void run() {
    					if(notification != null) {
    						if(errCode == 0) {
    							notification.onJoinSucceeded(MEMBER_STATUS);
    						}
    						else {
    							notification.onJoinFailed(errCode, resultCode);
    						}
    					}    					
    				}
				});
			}			
		}		
	}
	
	/**
	 * Reports a missing connection, telephony service or phone number as onFailed(-1, -1), without
	 * retrying.
	 */
	private void onFailed() {
		
		bRequested = false;
		this.retryCount = 0;
		
		if(handler != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					if(notification != null) {
						notification.onFailed(-1, -1);
					}					
				}
			});
		}	
	}
	
	/**
	 * Used when the device profile file cannot be read or no User-Agent can be built; it is
	 * reported without retry.
	 */
	private void onOmpFailed() {
		
		bRequested = false;
		this.retryCount = 0;
		
		if(handler != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					if(notification != null) {
						notification.onOmpFailed();
					}					
				}
			});
		}	
	}
	
	/**
	 * After 500 ms, compares retryCount before incrementing it. With counts 0, 1 and 2 the
	 * listener gets onRetry; on the fourth run the count resets and onJoinFailed(-1, -1) is sent.
	 * With no listener the count still grows and nothing is reported; this class never sends the
	 * request again itself.
	 */
	private void retry() {		
		if(handler != null) {
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(retryCount++ < MAX_RETRY_COUNT && notification != null) {
						notification.onRetry();
					} else if(notification != null) {
						retryCount = 0;
						notification.onJoinFailed(-1, -1);
					}
				}
			}, 500);
		}
		
	}
	
	/**
	 * Worker for one request: it checks preconditions, builds the headers and body, sends them and
	 * hands the reply to onCompleted, sending any exception inside the send to close() and
	 * retry().
	 */
	private class ConnecterThread extends Thread {
		
		/**
		 * Fixed width of the phone-number field in the body; shorter numbers are padded with '0'
		 * and longer ones are cut.
		 */
		private static final int PHONE_NUMBER_COUNT = 12;
		private static final String SYSTEM_SKT_SKAF_UAFIELD_DAT = "/system/skt/ua/uafield.dat";
		/** the connection of this request; a newer request opens its own */
		private final HttpURLConnection con = OMPJoinConnector.this.con;
		
		/**
		 * Returns the first line of the profile file, or null if the file is missing, empty or
		 * unreadable; a read error also posts onOmpFailed. run() reads the file twice, once here
		 * through getProfileURI.
		 */
		private String getReadUafilde()
		{
			String strReadUaProfile = null; 		
			File file = new File(SYSTEM_SKT_SKAF_UAFIELD_DAT);
			
			if (!file.exists()){
				return strReadUaProfile;
			}
	
			int iFileLeng = (int)file.length();
			
			if (iFileLeng == 0){
				return strReadUaProfile;
			}
			
			try {
				BufferedReader br = new BufferedReader(new FileReader(file),1024);
				strReadUaProfile = br.readLine();
				br.close();
			} catch(Exception e) {
				e.printStackTrace();
				onOmpFailed();
			}
			return strReadUaProfile;
		}
		
		/**
		 * Builds the User-Agent from the profile line, the phone number without its first three
		 * characters, then ';'-terminated numeric cell fields. A 7-character remainder gets a
		 * leading 0, so "0101234567" gives "01234567". Returns null for an unknown phone type or
		 * for any exception, such as a cell location of another type or a number shorter than
		 * three characters.
		 */
		private String getProfileURI(TelephonyManager telephony, String phoneNumber) {
						
			String strUaProfile = getReadUafilde();
			if(strUaProfile == null) {
				return null;
			}
			
			StringBuilder profileURI = null;			
			try {
				
				int phoneType = getPhoneType();
				profileURI = new StringBuilder();
				String networkOperator = telephony.getNetworkOperator();
				
				switch(phoneType) {
					case TelephonyManager.PHONE_TYPE_CDMA:
						CdmaCellLocation cdmaCellLocation = (CdmaCellLocation)telephony.getCellLocation();
						int NID = cdmaCellLocation.getNetworkId();
						// Zone and pilot PN are fixed at 0, so their fields always print 0.
						int Reg_zone = 0;
						int Base_ID = cdmaCellLocation.getBaseStationId();
						int Pilot_pn = 0;
						int SID = cdmaCellLocation.getSystemId();
	
						profileURI.append(strUaProfile);
						if (phoneNumber.substring(3).length() == 7)
						{
							profileURI.append("0");
						}
						profileURI.append(phoneNumber.substring(3));
						profileURI.append(";");
						// Each field is a masked shift cast to byte, so values above 127 print
						// negative: NID 0x1234 gives 18, while 0xC800 gives -56.
						profileURI.append(Byte.toString((byte)(NID >> 8 & 0xFF))); //Registration_NID
						profileURI.append(";");
						profileURI.append(Byte.toString((byte)(Reg_zone >> 16 & 0x1F))); //Registration_ZONE
						profileURI.append(";");
						profileURI.append(Byte.toString((byte)(Base_ID >> 21 & 0x7F)));//BASE_ID(base_id)
						profileURI.append(";");
						profileURI.append(Byte.toString((byte)(Pilot_pn >> 29 & 0x7F)));//Pilot PN(pilot_pn)
						profileURI.append(";");
						profileURI.append(Byte.toString((byte)(SID >> 37 & 0x7F))); // called System ID
						profileURI.append(";");
						
		                break;
					case TelephonyManager.PHONE_TYPE_GSM:
						GsmCellLocation gsmLocation = (GsmCellLocation)telephony.getCellLocation();
						int cid = gsmLocation.getCid();
						
						profileURI.append(strUaProfile);
						if (phoneNumber.substring(3).length() == 7)
						{
							profileURI.append("0");
						}
						profileURI.append(phoneNumber.substring(3));
						profileURI.append(";");
						// The cell id is sliced the same way into three fields; cid 0x0300 gives
						// 3, 0 and 0.
						profileURI.append(Byte.toString((byte)(cid >> 8 & 0xFF)));
						profileURI.append(";");
						profileURI.append(Byte.toString((byte)(cid >> 16 & 0x1F)));
						profileURI.append(";");
						profileURI.append(Byte.toString((byte)(cid >> 21 & 0x7F)));
						profileURI.append(";");
						
						// For an operator code such as "12345", this appends "45" and later
						// "0123"; a null code, or one of two characters or fewer, leaves both
						// fields empty.
						if(networkOperator != null && networkOperator.length() > 2) {
							profileURI.append(networkOperator.substring(3));
						}
						profileURI.append(";");
						if(networkOperator != null && networkOperator.length() > 2) {
							profileURI.append("0"+networkOperator.substring(0,3));
						}
						profileURI.append(";");
						
						break;
					default:
						// PHONE_TYPE_NONE, which getPhoneType returns on error, also lands here.
						Log.e("NewsWidget OMPJoinConnector", "unknown phonetype = "+phoneType);
						return null;
				}
				
							
			} catch (Exception e) {
				e.printStackTrace();
				// run() reports the failure and sends nothing
				return null;
			}
			
			return profileURI.toString();
		}

		/**
		 * The three early exits report onFailed and a null User-Agent reports onOmpFailed, all
		 * before anything is sent.
		 */
		public void run() {
			
			if(con == null) {
				onFailed();
				return;
			}
			
			TelephonyManager telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			if(telephony == null) {
				onFailed();
				return;
			}
			
			String phoneNumber = telephony.getLine1Number();
			
			if(phoneNumber == null) {
				onFailed();
				return;
			}									
			
			String profileURI = getProfileURI(telephony, phoneNumber);
			
			if(profileURI == null) {
				onOmpFailed();
				return;
			}
			
			String strUaProfile = getReadUafilde();
			// Characters 5 to 8 of the profile line become the 4-byte device code at the end of
			// the body.
			String DEVICE_CODE	= strUaProfile.substring(5, 9);
			
			try {		

				con.setRequestProperty("Accept-Language", "euc-kr");		        
		        con.setRequestProperty("Host", "store.example");
		        con.setRequestProperty("User-Agent", profileURI);		        
		        con.setRequestProperty ( "Content-Type", "application/octet-stream");
		        con.setRequestProperty("Connection", "Keep-Alive");
		        
		        // Example: an 11-digit "01012345678" becomes "010123456780", and a 13-character
		        // number is cut to its first 12.
		        int phoneNumberCount = phoneNumber.length();
		        if(phoneNumberCount < PHONE_NUMBER_COUNT) {
		        	
		        	for(int i = phoneNumberCount; i < PHONE_NUMBER_COUNT; i++) {
		        		phoneNumber += "0";
		        	}		        	
		        }
		        phoneNumber = phoneNumber.substring(0, PHONE_NUMBER_COUNT);
		        
		        StringBuilder b=new StringBuilder();
				// The body is "16", the 12-character number and the 4-character device code: 18
				// bytes when all are ASCII. The two "16" bytes are then overwritten with the
				// command id.
				b.append(16);				
				b.append(phoneNumber);
				b.append(DEVICE_CODE);
				
				byte[] bytes=b.toString().getBytes("UTF-8");
				
				// first two bytes carry the command id
				bytes[0]=(byte)(COMMAND_ID>>8);
				bytes[1]=(byte)COMMAND_ID;
				// Zeroes byte 13, the last of the twelve phone-number bytes (bytes 2 to 13).
				bytes[13]=(byte)0;

				DataOutputStream os = new DataOutputStream(con.getOutputStream());
				os.write(bytes);
				os.flush();
				os.close();

				con.connect();
				
				// getInputStream throws for error statuses, which lands in the retry path below.
				InputStream is = con.getInputStream();
				byte[] byteData = new byte[128];

				ByteArrayBuffer byteArray = new ByteArrayBuffer(128);
				
				for( ; ; ) {
					int bytesRead = is.read( byteData, 0, byteData.length );
					if( bytesRead == -1 ) break;
					byteArray.append( byteData, 0, bytesRead );
				}
				
				// onCompleted runs on this worker and only posts the listener call; close() then
				// releases the connection if this worker is still the current one.
				onCompleted(byteArray.buffer());
				close();
								
			} catch (IOException e) {
				e.printStackTrace();
				close();
				retry();
			} catch (Exception e) {
				e.printStackTrace();
				close();
				retry();
			}
		}
	}
	
	/**
	 * Falls back to PHONE_TYPE_NONE if the telephony service is missing or throws, which
	 * getProfileURI treats as an unknown type.
	 */
	public int getPhoneType() {
		
		int phoneType = TelephonyManager.PHONE_TYPE_NONE;
		
		try {
			TelephonyManager telMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			phoneType = telMgr.getPhoneType();			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return phoneType;
	}
	
	
	
}
