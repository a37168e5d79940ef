/*
 * Calls registerOrUpdate() every 15 seconds, starting 15 seconds after startObserve(), and stops
 * after the fourth call or on finishObserve(). Both must run on a thread with a Looper.
 */
package com.skt.widget.omp;

import android.os.Handler;

public class OMPObserver {

	private static final int MAX_RETRY = 3;
	private static final int RETRY_TIME = 1000 * 15;
	
	private IOmpObserver updateService;
	
	private Handler handler;	
	private int retryCount;
	private boolean bFinished;
	
	private final Runnable runnable = new Runnable() {
		@Override
		public void run() {
			
			try {
				if (updateService != null) {					
					updateService.registerOrUpdate();
					// Counts after calling, so the fourth call pushes the count to 4 and ends
					// observing; an exception stops rescheduling.
					if (++retryCount > MAX_RETRY) {
						finishObserve();
					} else if(!bFinished && handler != null){						
						handler.postDelayed(runnable, RETRY_TIME);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	public OMPObserver(IOmpObserver updateService) {
		this.updateService = updateService;
		this.retryCount = 0;
	}

	public void startObserve() {
		
		try {
			bFinished = false;
			
			if(handler == null) {
				handler = new Handler();
			}
			
			if(handler != null) {
				// Keeps a repeated start from queuing two timers; retryCount is not reset here.
				handler.removeCallbacks(runnable);
				handler.postDelayed(runnable, RETRY_TIME);
			}
				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void finishObserve() {
		
		try {
			bFinished = true;
			retryCount = 0;
			
			if (handler != null) {
				handler.removeCallbacks(runnable);
			}
				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
}
