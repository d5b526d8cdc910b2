/*
 * Shows a popup balloon for an AreaLink, anchored to the link's rectangle on screen. setData
 * stores the link's id, mode and anchor. It then adds a framed avatar over the anchor and builds
 * the balloon: tweet content in mode 1, a menu in mode 2, nothing otherwise. buildContent measures
 * the balloon, caps its width, and chooses to place it above the anchor if it fits, else below. It
 * then positions the arrow and plays the entry animation. computeX and computeY read balloonBounds
 * and pointsUp, so they only work after setData has set the anchor and the placement has been
 * decided.
 */
package jp.co.dalvozo.viewer2;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.co.dalvozo.common.task.HttpUtils;
import jp.co.dalvozo.common.support.DeviceUtils;
import jp.co.dalvozo.common.support.DisplayUtils;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.tweet.ImageLoadTask;
import jp.co.dalvozo.tweet.TweetApi;
import jp.co.dalvozo.api.response.AreaLink;

class BalloonView extends FrameLayout {
	private final LayoutInflater inflater;

	private static final String EMPTY = "";

	/**
	 * Inflated once in the constructor; each build adds its content into container and then adds
	 * this view to the frame.
	 */
	private View balloonView;
	private ImageView avatarView;
	private ScrollView scrollView;
	private ViewGroup container;
	private ImageView arrowUpView;
	private ImageView arrowDownView;

	private String contentKey;
	private int mode;
	private Rect balloonBounds;
	/**
	 * True when the balloon sits above the anchor, which shows the downward arrow; false places it
	 * below with the upward arrow.
	 */
	private boolean pointsUp;

	public BalloonView(Context context) {
		super(context);

		contentKey = null;
		mode = 1;
		avatarView = null;
		pointsUp = true;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		balloonView = inflater.inflate(R.layout.mrsw_tweet_balloon_window, null);
		scrollView = (ScrollView)balloonView.findViewById(R.id.mrsw_view_balloon);
		container = (ViewGroup)balloonView.findViewById(R.id.mrsw_layout_container);
		arrowUpView = (ImageView)balloonView.findViewById(R.id.mrsw_image_balloon_arrow_up);
		arrowDownView = (ImageView)balloonView.findViewById(R.id.mrsw_image_balloon_arrow_down);
	}

	/**
	 * Only plays the exit animation; it does not remove any child views.
	 */
	public void hide() {
		Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.mrsw_scale_to_far);
		balloonView.startAnimation(animation);
	}

	/**
	 * Keeps a 5 px margin. For example, with screenW 1080, w 400 and left 900, 905+400 overflows,
	 * so x is 675. A wide enough anchor centres the balloon instead; otherwise the balloon starts
	 * 5 px left of the anchor.
	 */
	private int computeX(int w, int screenW) {
		int x;
		int margin = 5;

		if (balloonBounds.left + w + margin > screenW) {
			x = screenW - (w + margin);
			if (x < 0) x = 0;

		} else {
			if (balloonBounds.width() > w) {
				x = balloonBounds.centerX() - (w/2);
			} else {
				x = balloonBounds.left - margin;
			}
		}

		return x;
	}

	private void buildContent(AreaLink areaLink) {
		LinearLayout contentView = null;

		arrowUpView.setImageResource(R.drawable.mrsw_tweet_balloon_arrow_up);
		arrowDownView.setImageResource(R.drawable.mrsw_tweet_balloon_arrow_down);

		if ( mode == 1 ) {
			contentView = (LinearLayout)inflater.inflate(R.layout.mrsw_tweet_balloon_item_tweet, null);

			Drawable background = ContextCompat.getDrawable(getContext(), R.drawable.mrsw_tweet_balloon_body);
			// mutate keeps the tint on this drawable rather than on its shared constant state.
			background = background.mutate();

			int color = TweetApi.getPageStart(areaLink.getScreenName());
			// Integer.MAX_VALUE from getPageStart means no tint is applied.
			if (color != Integer.MAX_VALUE) {
				background.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
				arrowUpView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
				arrowDownView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
			}
			DeviceUtils.setBackground(scrollView, background);

			TextView screenNameView = (TextView)contentView.findViewById(R.id.mrsw_text_screen_name);
			screenNameView.setText(String.format(EMPTY, areaLink.getScreenName()));

			TextView tweetView = (TextView)contentView.findViewById(R.id.mrsw_text_tweet);
			tweetView.setText(areaLink.getMessage());

			TextView timeStampView = (TextView)contentView.findViewById(R.id.mrsw_text_timestamp);
			timeStampView.setText(areaLink.getCreatedAt());

		} else if ( mode == 2 ) {
			scrollView.setBackgroundResource(R.drawable.mrsw_tweet_balloon_body);

			contentView = (LinearLayout)inflater.inflate(R.layout.mrsw_tweet_balloon_item_menu, null);
			if (areaLink.getListener() != null) {
				contentView.setOnClickListener(areaLink.getListener());
			}

		} else {
			return;
		}

		container.addView(contentView);

		Point screenSize = DisplayUtils.getDisplaySize(getContext());

		balloonView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		balloonView.measure(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

		int w = balloonView.getMeasuredWidth();
		int h = balloonView.getMeasuredHeight();

		// Width cap is the smaller of 584 and three quarters of the screen. On a 1080 px screen
		// that is min(584, 810) = 584. Wider content fixes the tweet text width and measures
		// again.
		int maxWidth = Math.min(584, screenSize.x * 3 / 4);

		if (w > maxWidth) {
			View textView = contentView.findViewById(R.id.mrsw_text_tweet);
			ViewGroup.LayoutParams lp = textView.getLayoutParams();
			lp.width = maxWidth;
			contentView.findViewById(R.id.mrsw_text_tweet).setLayoutParams(lp);

			balloonView.measure(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			w = balloonView.getMeasuredWidth();
			h = balloonView.getMeasuredHeight();
		}

		// The balloon goes above only if its height plus 5 px is less than the anchor's top. For
		// example, h 300 and top 400 place it above.
		pointsUp = (h + 5 < balloonBounds.top);

		int x = computeX(w, screenSize.x);
		int y = computeY(h, screenSize.y);

		View arrowView = (pointsUp ? arrowDownView : arrowUpView);
		arrowView.setVisibility(VISIBLE);

		(pointsUp ? arrowUpView : arrowDownView).setVisibility(INVISIBLE);

		// The arrow is centred on the anchor relative to the balloon's left edge. If that would be
		// negative, the balloon shifts left by the same amount and the arrow sits at 0.
		int arrowX = balloonBounds.centerX() - x - arrowView.getMeasuredWidth() / 2;

		if (arrowX < 0) {
			x += arrowX;
			arrowX = 0;
		}

		((MarginLayoutParams)arrowView.getLayoutParams()).leftMargin = arrowX;

		// Added after the avatar, so the balloon draws over it.
		addView(balloonView, DisplayUtils.createLayoutParams(x, y, w, h));

		Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.mrsw_scale_to_front);
		balloonView.startAnimation(animation);
	}

	private int computeY(int h, int screenH) {
		int offY = 5;
		int y;

		if (pointsUp) {
			// When placed above, the first branch always holds, since pointsUp already needs h+5 <
			// top.
			y = (h <= balloonBounds.top - offY ? balloonBounds.top - h : offY);
		} else {
			y = balloonBounds.bottom;
		}

		return y;
	}

	public void setData(AreaLink areaLink) {
		contentKey = areaLink.getTweetId();
		mode = areaLink.getType();
		balloonBounds = areaLink.getRect();
		loadAvatar(areaLink.getIconUrl());
		buildContent(areaLink);
	}

	/**
	 * Depends on mode and balloonBounds, which setData sets first. Mode 1 loads the image from url
	 * in a parallel task, mode 2 uses a grey fill, and other modes add nothing. The frame extends
	 * the anchor rectangle by the padding on every side.
	 */
	private void loadAvatar(String url) {
		int padding;

		avatarView = new ImageView(getContext());
		avatarView.setScaleType(ImageView.ScaleType.FIT_CENTER);

		if (mode == 1) {
			HttpUtils.executeParallel(new ImageLoadTask(avatarView, null), url);

		} else if (mode == 2) {
			avatarView.setImageResource(R.color.mrsw_grey600);

		} else {
			return;
		}

		padding = getResources().getDimensionPixelSize(R.dimen.mrsw_common_length_tiny);

		avatarView.setPadding(padding, padding, padding, padding);
		avatarView.setBackgroundResource(R.drawable.mrsw_tweet_avatar_frame);
		addView(avatarView, DisplayUtils.createLayoutParams(balloonBounds.left - padding, balloonBounds.top - padding, balloonBounds.width() + padding*2, balloonBounds.height() + padding*2));
	}
}
