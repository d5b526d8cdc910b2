/*
 * Shows one article of an issue, picked from BookLibrary by the "issueId" and "index" arguments,
 * and turns user actions into ResultCallback calls on the host activity. onCreateView resolves the
 * article, fills the title, cover, summary, description and chapters, and stores the article's own
 * id in both the issueId field and the arguments. onViewCreated then binds the action buttons, and
 * refresh can bind them again later. The enter transition is postponed in onCreate and resumed
 * when the cover image loads or fails, or at once when the article is missing.
 */
package jp.co.dalvozo.newsstand.main.issue.article;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import jp.co.dalvozo.common.layout.ExtendedExpandableLayout;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.base.LayoutUtils;
import jp.co.dalvozo.newsstand.base.MainBaseActivity;
import jp.co.dalvozo.newsstand.model.Issue;
import jp.co.dalvozo.newsstand.callbacks.ResultCallback;
import jp.co.dalvozo.newsstand.database.ShelfRepository;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.co.dalvozo.newsstand.main.config.Catalog;
import jp.co.dalvozo.newsstand.util.DeviceUtils;
import jp.ractive.newsstandhachimaruhero.R;

public class ArticleDetailFragment extends Fragment {

	/**
	 * Stays null when the host is not a MainBaseActivity; every handler checks it, so clicks then
	 * do nothing.
	 */
	private ResultCallback listener;

	/**
	 * Id of the resolved article, set only when onCreateView finds it, so null means the failure
	 * layout is showing.
	 */
	private String issueId;

	public static ArticleDetailFragment newInstance(Bundle args) {
		ArticleDetailFragment fragment = new ArticleDetailFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Looks the article up again in BookLibrary so the buttons match current data; an empty id or
	 * an article no longer found leaves the buttons unchanged.
	 */
	private void bindArticle(View rootView) {
		if (!TextUtils.isEmpty(issueId)) {
			BookLibrary bookLibrary = BookLibrary.getInstance();
			Issue issue = bookLibrary.findItem(issueId);
			if (issue != null) {
				bindActionButtons(rootView, issue);
			}
		}
	}

	/**
	 * Picks one of three button states. If the article is in the shelf, main is read (code 2) and
	 * sub is download (code 3), with sub hidden once the item is downloaded. If it is not in the
	 * shelf but is free, sub is read (code 2) and main is get (code 5). Otherwise sub is hidden
	 * and main is purchase (code 8).
	 */
	private void bindActionButtons(View rootView, final Issue item) {
		// Returns the scroll view to the top each time the buttons are rebound.
		rootView.findViewById(R.id.scrollView).scrollTo(0, 0);

		AppCompatButton mainButton = (AppCompatButton) rootView.findViewById(R.id.button_action_main);
		AppCompatButton subButton = (AppCompatButton) rootView.findViewById(R.id.button_action_sub);

		boolean inShelf = ShelfRepository.hasShelfEntry(issueId);
		if (inShelf) {
			mainButton.setText(R.string.action_read);
			mainButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.notifyResult(2, getArguments());
					}
				}
			});

			subButton.setText(R.string.action_download);
			boolean download = AppApplication.getStateHolder().isDownloaded(item.getId());
			if (!download) {
				subButton.setVisibility(View.VISIBLE);
				subButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.notifyResult(3, getArguments());
						}
					}
				});
			} else {
				subButton.setVisibility(View.GONE);
			}

		} else {
			boolean free = item.isFree();
			View.OnClickListener clickListener = null;
			if (free) {
				subButton.setText(R.string.action_read);
				subButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.notifyResult(2, getArguments());
						}
					}
				});

				mainButton.setText(R.string.action_get);
				clickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.notifyResult(5, getArguments());
						}
					}
				};
			} else {
				subButton.setVisibility(View.GONE);
				mainButton.setText(R.string.action_purchase);
				clickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.notifyResult(8, getArguments());
						}
					}
				};
			}
			mainButton.setOnClickListener(clickListener);
		}
	}

	/**
	 * Rebinds the buttons against current shelf and download state; getView is null before the
	 * view exists and after it is destroyed, and the call then does nothing.
	 */
	public void refresh() {
		View rootView = getView();
		if (rootView != null) {
			bindArticle(rootView);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof MainBaseActivity) {
			listener = (ResultCallback) context;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		View rootView = getView();
		// The view_space_left check skips the failure layout, which has no spacers or cover to
		// adjust.
		if (rootView != null && rootView.findViewById(R.id.view_space_left) != null) {
			Point size = DeviceUtils.getDisplaySize(getActivity());
			// A display wider than tall, e.g. 1920x1080, shows the side spacers, while 1080x1920
			// hides them. The cover width is then recomputed from the same size, as onCreateView
			// does.
			if (size.x > size.y) {
				rootView.findViewById(R.id.view_space_left).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.view_space_right).setVisibility(View.VISIBLE);
			} else {
				rootView.findViewById(R.id.view_space_left).setVisibility(View.GONE);
				rootView.findViewById(R.id.view_space_right).setVisibility(View.GONE);
			}
			LayoutUtils.setGridItemWidth(size.x, size.y, rootView.findViewById(R.id.image_cover));
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Held until startPostponedEnterTransition runs, either in a cover load callback or in the
		// failure branch of onCreateView.
		postponeEnterTransition();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.bar_common_share, menu);
		menu.findItem(R.id.action_share).setVisible(false);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		String issueIdArgs = getArguments().getString("issueId");
		int index = getArguments().getInt("index");
		Catalog.Groups.Group group = BookLibrary.getInstance().getArticleAt(issueIdArgs, index);
		if (group != null) {
			issueId = group.getId();
			// Writing the resolved id back means every later notifyResult that passes getArguments
			// carries this article's id.
			getArguments().putString("issueId", issueId);

			View rootView = inflater.inflate(R.layout.fragment_main_articles, container, false);
			TextView textTitle = (TextView) rootView.findViewById(R.id.text_title);
			textTitle.setText(group.getTitle());

			ImageView imageCover = (ImageView) rootView.findViewById(R.id.image_cover);

			Point size = DeviceUtils.getDisplaySize(getActivity());
			if (size.x > size.y) {
				rootView.findViewById(R.id.view_space_left).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.view_space_right).setVisibility(View.VISIBLE);
			} else {
				rootView.findViewById(R.id.view_space_left).setVisibility(View.GONE);
				rootView.findViewById(R.id.view_space_right).setVisibility(View.GONE);
			}

			// The cover click builds a fresh bundle instead of passing the arguments, and hands
			// over the tapped view with result code 0.
			imageCover.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (listener != null) {
						Bundle args = new Bundle();
						args.putString("parentName", getArguments().getString("parentName"));
						args.putString("issueTitle", group.getTitle());
						args.putString("url", group.getCoverArtUrl());
						args.putString("date", group.getUpdated());

						listener.notifyResultWithView(0, args, view);
					}
				}
			});
			LayoutUtils.setGridItemWidth(size.x, size.y, imageCover);

			// Resume the postponed enter transition once the cover has loaded or failed.
			AppApplication
					.getPreferences()
					.loadThumbnailDrawable(group.getCoverArtUrl(), group.getUpdated())
					.listener(new RequestListener<Drawable>() {

						// Returning false leaves Glide to handle the result on imageCover as
						// usual; the listener only resumes the transition.
						@Override public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
							startPostponedEnterTransition();
							return false;
						}

						// A failed load also resumes it, so a missing cover does not hold the
						// screen back.
						@Override public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
							startPostponedEnterTransition();
							return false;
						}

					})
					.into(imageCover);

			TextView textSummary = (TextView) rootView.findViewById(R.id.text_summary);
			textSummary.setText(group.getSummary());

			TextView textDescription = (TextView) rootView.findViewById(R.id.text_description);
			textDescription.setText(group.formatDescription(getContext()));

			String chapterText = group.getFormattedDescription();
			// With no chapter text, the whole chapters block is hidden rather than showing an
			// empty label.
			if (TextUtils.isEmpty(chapterText)) {
				rootView.findViewById(R.id.layout_chapters).setVisibility(View.GONE);
			} else {
				TextView textChapters = (TextView) rootView.findViewById(R.id.text_chapters);
				textChapters.setText(chapterText);
			}
			return rootView;
		} else {
			// No article at that index: the message layout is shown and the transition is resumed
			// at once, because no cover load will run to do it.
			View rootView = inflater.inflate(R.layout.fragment_empty_with_text, container, false);
			((TextView) rootView.findViewById(R.id.empty_view_text)).setText(R.string.message_failed_load_item);
			startPostponedEnterTransition();
			return rootView;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				// finishAfterTransition lets the return transition play before the activity
				// closes.
				android.support.v4.app.ActivityCompat.finishAfterTransition(getActivity());
				return true;
			}
			case R.id.action_share: {
				if (listener != null) {
					listener.notifyResult(10, getArguments());
				}
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// A null issueId means the failure layout was inflated, and that layout has no buttons or
		// expandable section, so binding is skipped.
		if (issueId != null) {
			bindArticle(view);
			LayoutUtils.bindExpandToggle(
					(ExtendedExpandableLayout) view.findViewById(R.id.layout_expandable),
					(AppCompatButton) view.findViewById(R.id.button_expand_collapse),
					true
			);
		}
	}
}
