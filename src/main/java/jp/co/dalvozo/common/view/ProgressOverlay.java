/*
 * Abstract RelativeLayout that lets subclasses show a progress bar over a parent view.
 * showProgress inflates the bar on first use, adds it centred to the given parent, and afterwards
 * only toggles its visibility. hideProgress and isProgressVisible act on that same single bar.
 */
package jp.co.dalvozo.common.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import jp.co.dalvozo.library.R;

public abstract class ProgressOverlay extends RelativeLayout {
	private ProgressBar progressBar;
	
	public ProgressOverlay(Context context)
	{
		super(context);
		this.progressBar = null;
	}
	
	protected void hideProgress() {
		if (isProgressVisible()) {
			this.progressBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * overlayParent is used only on the first call; later calls reuse the bar where it was first
	 * added. bringToFront keeps it drawn above siblings added since then.
	 */
	protected void showProgress(ViewGroup overlayParent) {
		if (this.progressBar == null) {
			this.progressBar = (ProgressBar) LayoutInflater.from(getContext()).inflate(R.layout.mrsw_widget_progress, null);
			
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(CENTER_IN_PARENT);
			
			overlayParent.addView(this.progressBar, lp);
		}
		
		this.progressBar.setVisibility(VISIBLE);
		this.progressBar.bringToFront();
	}
	
	protected boolean isProgressVisible() {
		return this.progressBar != null && this.progressBar.getVisibility() == VISIBLE;
	}
	
	private static final String TAG = "c";
}
