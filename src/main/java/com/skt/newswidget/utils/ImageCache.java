package com.skt.newswidget.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * 이미지 메모리 캐시 Singleton
 */
public class ImageCache {

	/** 이미지 생성 전에 남아 있어야 하는 여유 메모리 공간 */
	private static final int MEMORY_SPACE		= 50 * 1024;
	/**
	 * Built on the first getSingleton() call and dropped by destroy(). The next call after
	 * destroy() starts with an empty cache.
	 */
	private static ImageCache instance			= null;
	/**
	 * Values are soft references, so the VM may free a cached drawable under memory pressure. A
	 * cleared entry reads as missing and is decoded again from data.
	 */
	private HashMap<String, SoftReference<Drawable>> images;
	
	public static ImageCache getSingleton() {
		if(instance==null) {
			instance = new ImageCache();
		}
		return instance;
	}
	
	private ImageCache() {
		images = new HashMap<String, SoftReference<Drawable>>();
	}
	
	/**
	 * 캐쉬에 지정된 키와 일치되는 캐쉬된 이미지가 있으면 해당 이미지를 반환하고,
	 * 그렇지 않은 경우는 data를 이용하여 이미지를 생성한다.<br/>
	 * @param key 캐쉬 이미지를 식별하고 일치되는 이미지가 있는지 확인하는 키
	 * @param data 캐쉬 이미지 생성할 때 사용하는 이미지 데이터
	 * data의 길이가 0보다 크고, key값의 길이가 0보다 클 때만 이미지를 생성하여 반환한다.
	 * @param width 캐쉬 이미지 생성에 필요한 이미지의 width
	 * @param height 캐쉬 이미지 생성에 필요한 이미지의 height
	 * @param canScale data를 이용하여 이미지를 생성할 때 이미지 사이즈를 변경할 것인지 여부
	 * @param isCache 사용되지 않음
	 * @return Drawable 데이터 크기가 맞지 않거나, 캐쉬에서 지정된 이미지를 찾을 수 없거나, 
	 * 메모리가 부족하거나, 데이터를 이용하여 이미지를 생성하지 못하면 null을 반환한다.
	 */
	public Drawable getImage(String key, byte[] data, int width, int height, boolean canScale, boolean isCache) {
		Drawable drawable = null;
		if(key==null || key.length()==0) return null;
		
		drawable = get(key);
		
		if(drawable==null && data!=null) {
			int dSize = data.length;
			if(dSize<=0) return null;
			
			try {
				long freeMemory = Runtime.getRuntime().freeMemory();
				// Compares the compressed size plus 50 KB (51,200 bytes) with free heap. For
				// example, 20,000 bytes of data needs at least 71,200 bytes free.
				if(MEMORY_SPACE + dSize > freeMemory) {
					return null;
				}
				
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				if(bitmap==null) return null;
				
				// 이미지 사이즈 조정 필요할 경우에만 
				Bitmap scaledBitmap = null;
				
				if(canScale) {
					// 비트맵 생성시에 OutOfMemoryException이 발생할 수 있음
					freeMemory = Runtime.getRuntime().freeMemory();
					if(MEMORY_SPACE + dSize>freeMemory) {
						return null;
					}
					
					scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
					// 크기가 같으면 같은 비트맵이 돌아오므로 그때는 recycle하지 않는다
					if(scaledBitmap!=bitmap) bitmap.recycle();
					bitmap = scaledBitmap;
					scaledBitmap = null;
				}
				
				if(bitmap!=null) {
					drawable = new BitmapDrawable(bitmap);
					images.put(key, new SoftReference<Drawable>(drawable));
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return drawable;
	}
	
	/**
	 * Clears the referent but keeps the map entry. isExist() then returns false, and the next
	 * getImage() decodes again and replaces the entry.
	 */
	public void remove(String key) {
		SoftReference<Drawable> ref = images.get(key);
		if(ref!=null) {
			try {
				ref.clear();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean isExist(String key) {
		Drawable drawable = get(key);
		return (drawable!=null) ? true : false;
	}
	
	private Drawable get(String key) {
		Drawable drawable = null;
		SoftReference<Drawable> ref = images.get(key);
		if(ref!=null) {
			drawable = ref.get();
		}
		
		return drawable;
	}
	
	public static void destroy() {
		if(instance!=null) {
			
			if(instance.images!=null) {
				Set<String> keySet = instance.images.keySet();
				if(keySet!=null) {
					String rKey = null;
					Iterator<String> ite = keySet.iterator();
					while(ite.hasNext()) {
						rKey = ite.next();
						instance.remove(rKey);
						// Removing through the iterator avoids a ConcurrentModificationException
						// while walking the key set.
						ite.remove();
					}
				}
				
				instance.images.clear();
			}
			
			instance = null;
		}
	}
}
