package com.skt.newswidget.manager;

public interface IContentUpdateNotification {

	public void contentUpdated(NewsContent newsContent);
	
	/**
	 * 컨텐츠 업데이트 완료를 알려주는 콜백
	 */
	public void contentUpdateCompleted(); 
}
