/*
 * Switches a ViewFlipper to its next or previous child with a horizontal slide. Each public method
 * installs a fresh in and out animation before changing the child, so that change uses them.
 */
package com.skt.widget.effect;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

public class SlideAnimation
{
	/**
	 * Each slide lasts 300 ms and uses AccelerateInterpolator, so the motion starts slowly and
	 * speeds up.
	 */
	private static final int SLIDE_DURATION = 300;

	public static void slideInFromRightOutToLeft(ViewFlipper viewFlipper)
	{
		viewFlipper.setInAnimation(inFromRightAnimation());
		viewFlipper.setOutAnimation(outToLeftAnimation());
		viewFlipper.showNext();
	}

	public static void slideInFromLeftOutToRight(ViewFlipper viewFlipper)
	{
		viewFlipper.setInAnimation(inFromLeftAnimation());
		viewFlipper.setOutAnimation(outToRightAnimation());
		viewFlipper.showPrevious();
	}

	private static Animation inFromRightAnimation()
	{
		final int type = Animation.RELATIVE_TO_PARENT;
		// Offsets are fractions of the parent width: the entering view starts one full width to
		// the right (+1.0) and ends in place (0).
		Animation inFromRight = new TranslateAnimation(type, +1.0f, type, 0.0f,
				type, 0.0f, type, 0.0f);
		inFromRight.setDuration(SLIDE_DURATION);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	private static Animation outToLeftAnimation()
	{
		final int type = Animation.RELATIVE_TO_PARENT;
		// The leaving view moves one width left while the entering view moves in, so the two stay
		// side by side.
		Animation outtoLeft = new TranslateAnimation(type, 0.0f, type, -1.0f,
				type, 0.0f, type, 0.0f);
		outtoLeft.setDuration(SLIDE_DURATION);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}

	private static Animation inFromLeftAnimation()
	{
		final int type = Animation.RELATIVE_TO_PARENT;
		Animation inFromLeft = new TranslateAnimation(type, -1.0f, type, 0.0f,
				type, 0.0f, type, 0.0f);
		inFromLeft.setDuration(SLIDE_DURATION);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}

	private static Animation outToRightAnimation()
	{
		final int type = Animation.RELATIVE_TO_PARENT;
		Animation outtoRight = new TranslateAnimation(type, 0.0f, type, +1.0f,
				type, 0.0f, type, 0.0f);
		outtoRight.setDuration(SLIDE_DURATION);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}
}
