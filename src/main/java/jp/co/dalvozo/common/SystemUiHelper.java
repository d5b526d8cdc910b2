/*
 * Builds Android system UI visibility masks, applies them to a decor view so the status bar and
 * navigation bar can be hidden, and keeps an optional padded view's fitsSystemWindows in step.
 * setUiFlags computes two masks from the requested options. The base mask only lays content out
 * behind the bars. The sticky mask also hides the bars in immersive sticky mode. useBaseFlags and
 * useStickyFlags choose which mask is applied, and they take effect only after setUiFlags has
 * stored a decor view and turned hiding on.
 */
package jp.co.dalvozo.common;

import android.os.Build;
import android.view.View;

public class SystemUiHelper {
	private boolean hideStatusBar;
	private boolean hideNavigation;
	private int visibilityFlags;
	private int stickyFlags;
	
	private View decorView;
	private View paddedView;
	
	private boolean lightStatusBar;
	
	private boolean visible;
	/**
	 * Chooses which mask is applied once initialized is set; it starts true, so the base mask is
	 * the default.
	 */
	private boolean preferBaseFlags;
	
	/**
	 * Set by the first setUiFlags call; until then setUiFlags applies the base mask whatever
	 * preferBaseFlags says.
	 */
	private boolean initialized;
	
	public SystemUiHelper() {
		hideStatusBar = false;
		hideNavigation = false;
		visibilityFlags = 0;
		stickyFlags = 0;
		
		decorView = null;
		paddedView = null;
		
		lightStatusBar = false;
		
		visible = false;
		preferBaseFlags = true;
		
		initialized = false;
	}
	
	public static boolean supportsFullscreen() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}
	
	public static boolean supportsImmersive() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
	
	/**
	 * Sets or clears the light status bar bit in both masks alike, so switching between them never
	 * changes the status bar icon style.
	 */
	private void applyLightStatusBarFlag() {
		if (lightStatusBar) {
			visibilityFlags = visibilityFlags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			stickyFlags = stickyFlags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		}
		else {
			visibilityFlags = visibilityFlags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			stickyFlags = stickyFlags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		}
	}
	
	/**
	 * While the bars are hidden (visible true), the padded view fits system windows so its content
	 * is inset from them. Padding is zeroed first so only the system insets apply. Does nothing
	 * until setPaddedView has supplied a view.
	 */
	private void applyFitsSystemWindows() {
		if (paddedView != null) {
			paddedView.setPadding(0, 0, 0, 0);
			paddedView.setFitsSystemWindows(visible);
		}
	}
	
	public void setPaddedView(View paddedView) {
		this.paddedView = paddedView;
		applyFitsSystemWindows();
	}
	
	/**
	 * decorView must not be null, because both branches call setSystemUiVisibility on it. Options
	 * the platform cannot honour are dropped: status bar hiding below Jelly Bean and navigation
	 * hiding below KitKat.
	 */
	public void setUiFlags(View decorView, boolean hideStatusBar, boolean hideNavigation) {
		this.decorView = decorView;
		this.hideStatusBar = hideStatusBar;
		
		if (!supportsFullscreen()) {
			this.hideStatusBar = false;
		}
		
		this.hideNavigation = hideNavigation;
		
		if (!supportsImmersive()) {
			this.hideNavigation = false;
		}
		
		// Example: hiding only the status bar gives a base mask of LAYOUT_STABLE|LAYOUT_FULLSCREEN
		// and a sticky mask of LAYOUT_STABLE|FULLSCREEN|LAYOUT_FULLSCREEN.
		if (this.hideStatusBar || this.hideNavigation) {
			visibilityFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
			
			if (this.hideStatusBar) {
				visibilityFlags = visibilityFlags | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			}
			
			if (this.hideNavigation) {
				visibilityFlags = visibilityFlags | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
			}
			
			// The sticky mask repeats the layout flags and adds the flags that actually hide each
			// bar; IMMERSIVE_STICKY is added only with navigation hiding.
			stickyFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
			
			if (this.hideStatusBar) {
				stickyFlags = stickyFlags | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			}
			
			if (this.hideNavigation) {
				stickyFlags = stickyFlags | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			}
			
			applyLightStatusBarFlag();
			
			if (!initialized) {
				this.decorView.setSystemUiVisibility(visibilityFlags);
				
				initialized = true;
			}
			else {
				if (preferBaseFlags) {
					this.decorView.setSystemUiVisibility(visibilityFlags);
				}
				else {
					this.decorView.setSystemUiVisibility(stickyFlags);
				}
			}
			
			visible = true;
		}
		else {
			// With neither bar hidden, both masks are cleared except for the light status bar bit
			// and applied at once. visible turns false, so applyCurrentFlags becomes a no-op.
			visibilityFlags = 0;
			stickyFlags = 0;
			
			applyLightStatusBarFlag();
			
			this.decorView.setSystemUiVisibility(visibilityFlags);
			
			initialized = true;
			visible = false;
		}
		
		applyFitsSystemWindows();
	}
	
	public boolean isApplied() {
		return visible;
	}
	
	public void useBaseFlags() {
		preferBaseFlags = true;
		applyCurrentFlags();
	}
	
	public void useStickyFlags() {
		preferBaseFlags = false;
		applyCurrentFlags();
	}
	
	/**
	 * Reapplies whichever mask is preferred. Does nothing while hiding is off or before setUiFlags
	 * has stored a decor view.
	 */
	public void applyCurrentFlags() {
		if (visible && decorView != null) {
			if (preferBaseFlags) {
				decorView.setSystemUiVisibility(visibilityFlags);
			}
			else {
				decorView.setSystemUiVisibility(stickyFlags);
			}
		}
	}
	
	@SuppressWarnings("unused")
	private static final String TAG = "b";
}
