/*
 * Listener callbacks for a join request; OMPJoinConnector posts every one except onSucceeded.
 */
package com.skt.widget.omp;

public interface OMPNotification {
	public void onSucceeded(int command);
	public void onFailed(int errCode, int resultCode);
	public void onJoinSucceeded(String memberStatus);
	public void onJoinFailed(int errCode, int resultCode);
	public void onOmpFailed();
	public void onRetry();
}
