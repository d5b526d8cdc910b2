/*
 * Stand-in for the AdGeneration ad SDK's ad view (com.socdm.d.adgeneration.ADG), which no
 * registry serves. It serves no ads: start() reports that no connection to an ad server exists.
 */
package com.socdm.d.adgeneration;

import android.content.Context;
import android.widget.FrameLayout;

public class ADG extends FrameLayout {
	/**
	 * The SDK's frame sizes in dp; FREE takes the size given to setSize.
	 */
	public enum AdFrameSize {
		SP(320, 50),
		TABLET(728, 90),
		FREE(0, 0);

		private int width;
		private int height;

		AdFrameSize(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public AdFrameSize setSize(int width, int height) {
			this.width = width;
			this.height = height;
			return this;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}
	}

	private ADGListener listener;

	public ADG(Context context) {
		super(context);
	}

	public void setAdListener(ADGListener listener) {
		this.listener = listener;
	}

	public void setLocationId(String locationId) {
	}

	public void setAdFrameSize(AdFrameSize size) {
	}

	public void setAdScale(float scale) {
	}

	public void setReloadWithVisibilityChanged(boolean reload) {
	}

	public void setFillerRetry(boolean retry) {
	}

	public void start() {
		if (listener != null) {
			listener.onFailedToReceiveAd(ADGConsts.ADGErrorCode.NEED_CONNECTION);
		}
	}

	public void pause() {
	}
}
