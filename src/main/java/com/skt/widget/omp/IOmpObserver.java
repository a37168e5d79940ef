package com.skt.widget.omp;

public interface IOmpObserver {
	/** 단말정보가 등록되어 있으면 갱신, 등록되어 있지 않으면 등록시킴 */
	public void registerOrUpdate();
}
