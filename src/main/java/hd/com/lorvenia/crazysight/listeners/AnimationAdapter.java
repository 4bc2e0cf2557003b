package hd.com.lorvenia.crazysight.listeners;

import android.view.animation.Animation;

/**
 * An AnimationListener that ignores every event, so a caller overrides only the one it needs.
 */
public class AnimationAdapter implements Animation.AnimationListener {
	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
