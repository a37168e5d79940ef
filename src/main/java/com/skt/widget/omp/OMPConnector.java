/*
 * Sends one binary registration request per request() call to an HTTP server and reports the
 * outcome through an OMPNotification. request() opens a fresh POST connection in init() and starts
 * a ConnecterThread. That thread builds a User-Agent from the device profile file, phone number
 * and cell location, writes the body, reads the reply and hands it to onCompleted. Callbacks are
 * posted through the Handler created in init(), so they run on the looper of the thread that
 * called request(). retry() sends onRetry after 500 ms for the first three failures and onFailed
 * after that.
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

public class OMPConnector {
	
	/**
	 * Request command id; its high byte 0x13 (19) is first written as text into the body, then
	 * replaced by raw bytes. Replies must carry COMMAND_RECV_ID to be reported.
	 */
	private final static short COMMAND_ID			= ( short )0x1300;
	private final static short COMMAND_RECV_ID		= ( short )0x1301;
	
  private final static String OMP_SERVER_URL_COMMERCE = "http://203.0.113.10:8301/shop_client/scproxy.omp";
	
	private HttpURLConnection con;
	private ConnecterThread conThread;
	private Handler handler;
	
	private OMPNotification notification;
	private boolean	        bRequested;
	
	private final static int MAX_RETRY_COUNT = 3;
	/**
	 * Counts delayed retries; every outcome callback resets it to 0 but request() does not, so
	 * consecutive failures keep counting.
	 */
	private int retryCount = 0;
	
	protected Context context;
	
	public OMPConnector( Context context ) {
		this.context = context;
		this.retryCount = 0;
	}
	
	private void init() {
		try {
			bRequested = false;
			handler = new Handler();
			
			// The system property omp.server.url, when set, replaces the built-in server address.
			URL url = new URL(System.getProperty("omp.server.url", OMP_SERVER_URL_COMMERCE));
			con = (HttpURLConnection)url.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setUseCaches(false);
			con.setConnectTimeout(10*1000);
		} catch( Exception e ) {
			e.printStackTrace();      
		}    
	}
	
	/** 현재 Request 중인지 여부 확인 */
	public boolean isRequesting() {
		return bRequested;
	}
	
	/** 커넥션 완료시 콜백받을 이벤트 등록 */
	public void setNotification(OMPNotification notify) {
		notification = notify;
	}
	
	/** 서버에 전송 데이터를 전송 */
	public void request( ) {
		// A still running previous request is cut off first; close() runs on the caller's thread
		// here, so its guard does not stop it.
		if(conThread!=null && conThread.isAlive()) {
			close();
		}
		
		try {
			// init() catches its own exceptions, so this catch only sees failures creating or
			// starting the thread.
			init();
			bRequested = true;
			conThread = new ConnecterThread();
			conThread.setPriority(Thread.NORM_PRIORITY);
			conThread.start();
		} catch(Exception e) {
			e.printStackTrace();
			bRequested = false;
			retry();
		}
	}
	
	/** 전송 종료*/
	public void close() {
		// 새 요청에 밀려난 쓰레드는 새 커넥션을 건드리지 않는다
		if(Thread.currentThread() instanceof ConnecterThread && Thread.currentThread() != conThread) {
			return;
		}
		try {
			if(con!=null) {
				con.disconnect();
				con = null;
			}
			
			// Clearing conThread and bRequested lets isRequesting() report idle and lets the next
			// request() skip the close step.
			conThread = null;
			bRequested = false;
		} catch(Exception e) {
			e.printStackTrace();              
		}
	}
	
	/** 커넥션 완료후 Command에 대해 호출됨 */
	private void onCompleted(final byte[] resData) {
		bRequested = false;
		retryCount = 0;
		
		final int errCode;
		final int resultCode;
		
		if(resData!=null) {
			// The reply starts with three big-endian 16-bit values: bytes 0-1 are the command, 2-3
			// the error code and 4-5 the result code. For example, 0x13 0x01 0x00 0x00 0x00 0x05
			// gives command 0x1301, errCode 0 and resultCode 5.
			int command = ((resData[0] & 0xff) << 8) + (resData[1] & 0xff);
			errCode = ((resData[2] & 0xff) << 8) + (resData[3] & 0xff);
			resultCode = ((resData[4] & 0xff) << 8) + (resData[5] & 0xff);
            Log.d("Widget OMPConnector", "command : "+command+", errCode : "+errCode+", resultCode : "+resultCode);
			// Only a reply carrying COMMAND_RECV_ID triggers a callback; another command or a null
			// buffer ends the request silently.
			if ( command == COMMAND_RECV_ID && handler != null) {
				handler.post(new Runnable() {
					public void run() {
						if( notification != null ) {
							// errCode 0 reports success with resultCode; any other value passes
							// both codes to onFailed.
							if(errCode==0) {
								notification.onSucceeded(resultCode);
							} else {
								notification.onFailed( errCode, resultCode );
							}
						}
					}
				});
			}
		}
	}
	
	/** 커넥션 실패시 호출 */
	private void onFailed() {
		bRequested = false;
		retryCount = 0;		
		if( handler != null ) {
			handler.post(new Runnable() {
				public void run() {
					if( notification != null ) {
						notification.onFailed( -1, -1 );
					}
				}
			});
		}
	}
	
	/** omp 전송시 예외 발생 됬을때.*/
	private void onOmpFailed() {
		// Used when the device profile cannot be read or the User-Agent cannot be built; no retry
		// is scheduled.
		bRequested = false;
		retryCount = 0;
		if( handler != null ) {
			handler.post(new Runnable() {
				public void run() {
					if( notification != null ) {
						notification.onOmpFailed();
					}
				}
			});
		}
	}
	
	/** 재전송 시도 */
	private void retry() {
		if(handler!=null) {
			handler.postDelayed(new Runnable() {
				public void run() {
					// The post-increment tests the old count: counts 0, 1 and 2 send onRetry, and
					// at count 3 onFailed is reported, which resets the count.
					if ( retryCount++ < MAX_RETRY_COUNT ) {
						if( notification != null ) {
							notification.onRetry();
						}
					} else {
						onFailed();
					}
				}
			}, 500);
		}
	}
	
	
	/** 커넥션 쓰레드 */
	private class ConnecterThread extends Thread {
		private static final String SYSTEM_SKT_SKAF_UAFIELD_DAT = "/system/skt/ua/uafield.dat";
		private static final String MDN_CORP = "SKT";
		private static final int PHONE_NUMBER_COUNT = 12;
		/** 이 요청의 커넥션. 새 요청은 자기 커넥션을 연다 */
		private final HttpURLConnection con = OMPConnector.this.con;
		
		private String getReadUafilde(){
	          
	        // Only the first line of the profile file is read. A missing or empty file yields null
	        // without a callback, while a read error also calls onOmpFailed.
	        File fprl = new File(SYSTEM_SKT_SKAF_UAFIELD_DAT);
	        
	        if ( !fprl.exists() ) {
	            return null;
	        }
	            
	        int file_prl_size = (int)fprl.length();
	        
	        if ( file_prl_size == 0 ) {
	            return null;
	        }
	        
	        String strReadUaProfile = null;
	        
	        try {
	            BufferedReader br = new BufferedReader(new FileReader(fprl), 1024);
	            
	            strReadUaProfile= br.readLine();
	            br.close();
	        }catch(Exception e){
	        	e.printStackTrace();
	        	onOmpFailed();
	        }
	        return strReadUaProfile;
	    }
		
		private String getProfileURI(TelephonyManager telephonyManager, String line1Number) {
			String profileURI;
			String strUaProfile = getReadUafilde();
			
			if ( strUaProfile == null ) {
                return null;
            }
			
            StringBuilder userAgentBuilder = null;
            try {
				int phoneType = getPhoneType();	

				userAgentBuilder = new StringBuilder();
				String networkOperator = telephonyManager.getNetworkOperator();
					
                if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
                	GsmCellLocation gsmLocation = (GsmCellLocation)telephonyManager.getCellLocation();
                	int cellID = gsmLocation.getCid();
                               
	                userAgentBuilder.append(strUaProfile);
	                              
	                // 011xxxx -> 0011xxxx 문제 보완
	                if(line1Number.substring(3).length() == 7) {
	                	// The first three characters of the number are dropped; when seven remain,
	                	// a leading 0 is added, so "0111234567" becomes "01234567".
	                	userAgentBuilder.append("0");
	                }
	                              
	                userAgentBuilder.append(line1Number.substring(3));// mdn
	                userAgentBuilder.append(";");	
	                // Cell id bytes are written as signed decimals: with cid 0xFF00, (cid >> 8) &
	                // 0xFF is 255, which the byte cast prints as -1.
	                userAgentBuilder.append(Byte.toString((byte) ((cellID >> 8) & 0xFF)));
	                userAgentBuilder.append(";");
				                    
	                userAgentBuilder.append(Byte.toString((byte) ((cellID >> 16) & 0x1F)));
	                userAgentBuilder.append(";");
				                    
	                userAgentBuilder.append(Byte.toString((byte) ((cellID >> 21) & 0x7F)));
	                userAgentBuilder.append(";");			
                              
	                // MNC
	                if ( networkOperator != null && networkOperator.length() > 2 ) {
	                	// For an operator string "12345", MNC is "45" (from index 3) and MCC is
	                	// "0123" (first three characters with a 0 prefix).
	                	userAgentBuilder.append(networkOperator.substring(3));
	                }
	                userAgentBuilder.append(";");
	                                
	                // MCC
	                if ( networkOperator != null && networkOperator.length() > 2 ) {
	                	userAgentBuilder.append("0"+networkOperator.substring(0, 3));
	                }
	                userAgentBuilder.append(";");
				                    
         } else if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
             CdmaCellLocation cdmaCellLocation = (CdmaCellLocation)telephonyManager.getCellLocation();
             int NID = cdmaCellLocation.getNetworkId();
             // Reg_zone and Pilot_pn are fixed at 0, so their fields are always "0".
             int Reg_zone = 0;
             int Base_ID = cdmaCellLocation.getBaseStationId();
             int Pilot_pn = 0;
             int SID = cdmaCellLocation.getSystemId();
                  
           userAgentBuilder.append(strUaProfile);
           
           // 011xxxx -> 0011xxxx 문제 보완
           if(line1Number.substring(3).length() == 7) {
           	userAgentBuilder.append("0");
           }
           
           userAgentBuilder.append(line1Number.substring(3));// mdn
           userAgentBuilder.append(";");
           userAgentBuilder.append(Byte.toString((byte) ((NID >> 8) & 0xFF)));
           userAgentBuilder.append(";");
          
           userAgentBuilder.append(Byte.toString((byte) ((Reg_zone >> 16) & 0x1F)));
           userAgentBuilder.append(";");	
              
           userAgentBuilder.append(Byte.toString((byte) ((Base_ID >> 21) & 0x7F)));
           userAgentBuilder.append(";");

           userAgentBuilder.append(Byte.toString((byte) ((Pilot_pn >> 29) & 0x7F)));
           userAgentBuilder.append(";");
           
           // Java uses only the low five bits of an int shift count, so SID >> 37 shifts by 5.
           userAgentBuilder.append(Byte.toString((byte) ((SID >> 37) & 0x7F)));
           userAgentBuilder.append(";");					                              
        } else {
        	Log.e("NewsWidget OMPJoinConnector", "unknown phonetype = " + phoneType);
        	
            return null;
        }	                        
            } catch ( Exception e ) {
            	e.printStackTrace();
            	// run()이 실패를 알리고 전송하지 않는다
            	return null;
            }           
            profileURI = userAgentBuilder.toString();
                               
            return profileURI;
        }
		
		public void run() {
			// The checks run in order: a missing connection, telephony service or phone number
			// reports onFailed, and a missing profile reports onOmpFailed.
			if(con==null) {
				onFailed();
			} else {
				TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				
				if(telephonyManager==null) {
					onFailed();                  
				} else {
					String line1Number = telephonyManager.getLine1Number();
					if(line1Number==null) {
						onFailed();                        
					} else {
						String profileURI = getProfileURI(telephonyManager, line1Number);
						
						if ( profileURI == null ){
							onOmpFailed();
							return;
						}
						
						String strUaProfile = getReadUafilde();
						// DEVICE_CODE is characters 5 to 8 of the profile line, read from the file
						// a second time.
						String DEVICE_CODE = strUaProfile.substring(5, 9);


						try {
							con.setRequestProperty("Accept-Language", "euc-kr");
							con.setRequestProperty("Host", "omp.example");
							con.setRequestProperty("User-Agent", profileURI);
							con.setRequestProperty("Content-Type", "application/octet-stream");
							con.setRequestProperty("Connection", "Keep-Alive");
							
							byte[] byData = null;
							String business_code = "";

					        int phoneNumberCount = line1Number.length();
					        
					        // 전화번호를 12자리로 맞춤
					        if( phoneNumberCount < PHONE_NUMBER_COUNT ) {
					        	// Pads with zeros to 12 characters, and the substring below cuts
					        	// longer numbers, so "01012345678" becomes "010123456780".
					        	for ( int i = phoneNumberCount; i < PHONE_NUMBER_COUNT; i++ ) {
					        		line1Number += "0";
					        	}
					        }
							
					        line1Number = line1Number.substring( 0,PHONE_NUMBER_COUNT );
					        
					        StringBuilder body = new StringBuilder();
					        // The body text is "19", then the 12-character number, MDN_CORP and
					        // DEVICE_CODE; business_code is empty and adds nothing.
					        body.append(business_code + String.valueOf((COMMAND_ID & 0xFF00) >> 8));
							body.append(line1Number);
							body.append(MDN_CORP);
							      
							body.append(DEVICE_CODE);
							    
							// After UTF-8 encoding, indexes 0-1 ("19") become the raw bytes 0x13
							// and 0x00, and index 13, the last character of the number, becomes a
							// zero byte.
							byData = body.toString().getBytes("UTF-8");
							//Body 첫번째 2byte는 Command request id 
							byData[0] = (byte)((COMMAND_ID & 0xFF00) >> 8);
							byData[1] = (byte)(COMMAND_ID & 0x00FF);
							      
							byData[13] = (byte)((0 & 0xFF00) >> 8);
							
							DataOutputStream out = new DataOutputStream(con.getOutputStream());
							out.write(byData);
							out.flush();
							out.close();
							    
							con.connect();
							    
							InputStream in = con.getInputStream();
							// Reads the reply in 128-byte chunks until end of stream, then passes
							// the accumulated buffer to onCompleted.
							int DEFAULT_BUFFER_SIZE = 128;
							byte[] byteData = new byte[DEFAULT_BUFFER_SIZE];
							ByteArrayBuffer byteArray = new ByteArrayBuffer(DEFAULT_BUFFER_SIZE);
							int bufferOffset = 0;
							    
							while(true) {
								bufferOffset = in.read( byteData, 0, DEFAULT_BUFFER_SIZE);
								if( bufferOffset == -1 ) {
									break;
								}
								byteArray.append( byteData, 0, bufferOffset );
							}
							
							onCompleted(byteArray.buffer());
								
							// This close() runs on the request's own thread, so it disconnects
							// only if no newer request has replaced this one.
							close();
						} catch (IOException e) {
							e.printStackTrace();
							close();
							// Any failure while sending or reading closes this request and
							// schedules a delayed retry.
							retry();
						} catch( Exception e) {
							e.printStackTrace();
							close();
							retry();
						}
					}
				}
			}
		}					
	}
	
	public int getPhoneType() {
		// Returns 0 (PHONE_TYPE_NONE) if the lookup throws; getProfileURI then takes the
		// unknown-type path and returns null.
		int phoneType = 0;
		try {
			TelephonyManager telMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			phoneType = telMgr.getPhoneType();
		} catch(Exception e) {
			e.printStackTrace();
		}
		    
		return phoneType;
	}
	
}
