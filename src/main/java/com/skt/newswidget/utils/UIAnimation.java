/*
 * Gives a ListView a layout animation that its rows play. Each method builds a 200 ms fade-in plus
 * slide set, wraps it in a LayoutAnimationController and replaces any controller the list had; a
 * null list is ignored.
 */
package com.skt.newswidget.utils;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;

/**
 * ListView의 item에 적용시킬 애니메이션 객체
 */
public class UIAnimation {

	/**
	 * 위에서부터 ListView를 Sliding시킨다.
	 * @param listView
	 */
	public static void slideDownAnimFromTop(ListView listView) {
		
		if(listView==null) return;
		
		// Passing true makes both child animations share the set's interpolator, so the fade and
		// the slide stay in step.
		AnimationSet set = new AnimationSet(true);
		
		// 에니메이션의 투명도를 조절
		Animation alpha = new AlphaAnimation(0.0f, 1.0f);
		alpha.setDuration(200);
		set.addAnimation(alpha);
		
		// Y goes from -1.0 to 0 of the row's own height, so each row drops in from one row above
		// its place; the alpha variable is reused for this slide.
		alpha = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, 
				Animation.RELATIVE_TO_SELF, 0.0f, 
				Animation.RELATIVE_TO_SELF, -1.0f, 
				Animation.RELATIVE_TO_SELF, 0.0f
		);
		alpha.setDuration(200);
		set.addAnimation(alpha);
		
		// The 0.5 delay staggers rows by half the 200 ms duration: row 0 starts at 0 ms, row 1 at
		// 100 ms and row 2 at 200 ms.
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
		listView.setLayoutAnimation(controller);
	}
	
	/**
	 * 왼쪽에서 오른쪽으로 ListView를 Sliding시킨다.
	 * @param listView
	 */
	public static void slideInAnimFromLeft(ListView listView) {
		
		if(listView==null) return;
		
		AnimationSet set = new AnimationSet(true);
		
		// 에니메이션의 투명도를 조절
		Animation alpha = new AlphaAnimation(0.0f, 1.0f);
		alpha.setDuration(200);
		set.addAnimation(alpha);
		
		// These offsets are fractions of the parent, so each row starts one full list width to the
		// left.
		alpha = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, -1.0f, 
				Animation.RELATIVE_TO_PARENT, 0.0f, 
				Animation.RELATIVE_TO_PARENT, 0.0f, 
				Animation.RELATIVE_TO_PARENT, 0.0f
		);
		alpha.setDuration(200);
		set.addAnimation(alpha);
		
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
		listView.setLayoutAnimation(controller);
	}
	
	public static void slideOutAnimToRight(ListView listView) {
		
		if(listView==null) return;
		
		AnimationSet set = new AnimationSet(true);
		
		// 에니메이션의 투명도를 조절
		Animation alpha = new AlphaAnimation(0.0f, 1.0f);
		alpha.setDuration(200);
		set.addAnimation(alpha);
		
		// X goes from 0 to +1.0 of the parent width, carrying each row from its place to just past
		// the right edge.
		alpha = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, 
				Animation.RELATIVE_TO_PARENT, 1.0f, 
				Animation.RELATIVE_TO_PARENT, 0.0f, 
				Animation.RELATIVE_TO_PARENT, 0.0f
		);
		alpha.setDuration(200);
		set.addAnimation(alpha);
		
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
		listView.setLayoutAnimation(controller);
		
	}
}
