/*
 * Shows the shelf-tab detail screen for one issue, found in the BookLibrary singleton by the
 * "issueId" argument; if the lookup fails, a failure message layout is shown instead. onCreate
 * reads the id, onCreateView fills in the title, cover, category, purchase type and descriptions,
 * and onViewCreated then sets up the sub button, so the id must be in the arguments before the
 * fragment is created. User actions are not handled here: each is passed as a numeric code plus a
 * Bundle to the hosting MainBaseActivity through the ResultCallback captured in onAttach.
 */
package jp.co.dalvozo.newsstand.main;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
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

import jp.co.dalvozo.common.layout.ExtendedExpandableLayout;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.base.LayoutUtils;
import jp.co.dalvozo.newsstand.base.MainBaseActivity;
import jp.co.dalvozo.newsstand.model.Issue;
import jp.co.dalvozo.newsstand.util.DeviceUtils;
import jp.co.dalvozo.newsstand.database.ShelfRepository;
import jp.co.dalvozo.newsstand.callbacks.ResultCallback;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.co.dalvozo.newsstand.main.config.Catalog.Categories.Category;
import jp.ractive.newsstandhachimaruhero.R;

/**
 * 書棚タブの号詳細Fragmentクラス
 *
 */
public class IssueDetailFragment extends Fragment {
	
	/**
	 * Set once in onCreate from the arguments; every later BookLibrary lookup and favorite update
	 * uses this id.
	 */
	private String issueId;

	/**
	 * Stays null unless the host is a MainBaseActivity; the read button, cover and share handlers
	 * check for null and then do nothing.
	 */
	private ResultCallback listener;

	/**
	 * 画面遷移するためのメソッド
	 * @param bundle 遷移時に引き継ぎを行いたいデータを含むBundleオブジェクト
	 * @return 遷移先のFragmentクラスのインスタンス
	 */
	public static IssueDetailFragment newInstance(Bundle bundle) {
		// The Bundle should carry an "issueId" string, because onCreate reads it from these
		// arguments.
		IssueDetailFragment fragment = new IssueDetailFragment();
		fragment.setArguments(bundle);
		
		return fragment;
	}
	
	/**
	 * Hides the sub (download) button once the state holder reports the issue as downloaded;
	 * otherwise a tap sends code 3 with this fragment's arguments. It does nothing if the view,
	 * the button or the issue is missing, so it only works after onCreateView has returned a view.
	 */
	public void setupSubButton() {
		View v = getView();
		
		if (v != null) {
			AppCompatButton btnAction = (AppCompatButton)v.findViewById(R.id.button_action_sub);
			if (btnAction != null) {
				final Issue issue = BookLibrary.getInstance().findItem(issueId);
				if (issue != null) {
					if (AppApplication.getStateHolder().isDownloaded(issue.getId())) {
						btnAction.setVisibility(View.GONE);
					} else {
						btnAction.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								listener.notifyResult(3, getArguments());
							}
						});
					}
				}
			}
		}
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		// The host is cast to ResultCallback only after checking it is a MainBaseActivity.
		if (context instanceof MainBaseActivity) {
			listener = (ResultCallback) context;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		View v = getView();
		if (v != null) {
			// Landscape means width greater than height: 1920x1080 shows both side spacers and
			// 1080x1920 hides them. This is the same rule as in onCreateView, so after a rotation
			// the layout matches a freshly built view.
			Point point = DeviceUtils.getDisplaySize(getActivity());
			if (point.x > point.y) {
				v.findViewById(R.id.view_space_left).setVisibility(View.VISIBLE);
				v.findViewById(R.id.view_space_right).setVisibility(View.VISIBLE);
			} else {
				v.findViewById(R.id.view_space_left).setVisibility(View.GONE);
				v.findViewById(R.id.view_space_right).setVisibility(View.GONE);
			}
			
			View imgCover = v.findViewById(R.id.image_cover);
			// Recomputes the cover width from the new display size so the cover keeps its grid
			// proportions after rotating.
			LayoutUtils.setGridItemWidth(point.x, point.y, imgCover);
		}

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
		// fragment.
		setHasOptionsMenu(true);

		Bundle arguments = getArguments();
		// The arguments must be present, as newInstance sets them; a missing key leaves issueId
		// null, so the lookup in onCreateView selects the failure layout.
		issueId = arguments.getString("issueId");
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.bar_shelf_content, menu);

        // The share and favorite items come from the shared menu resource but are hidden on this
        // screen.
        MenuItem shareItem = menu.findItem(R.id.action_share);
        shareItem.setVisible(false);
        
        MenuItem favoriteItem = menu.findItem(R.id.action_favorite);
        favoriteItem.setVisible(false);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = null;
		// The result of this lookup picks the layout: an issue builds the detail view, null builds
		// the failure view.
		final Issue issue = BookLibrary.getInstance().findItem(issueId);
		
		if (issue != null) {
			v = inflater.inflate(R.layout.fragment_main_shelf, container, false);
			((TextView) v.findViewById(R.id.text_title)).setText(issue.getTitle());
			
			AppCompatButton btnAction = (AppCompatButton)v.findViewById(R.id.button_action_main);
			// The main button is always "read"; a tap sends code 2 with the original arguments.
			btnAction.setText(R.string.action_read);
			btnAction.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.notifyResult(2, getArguments());
					}
				}
			});
			
			((AppCompatButton)v.findViewById(R.id.button_action_sub)).setText(R.string.action_download);
			
			// 書影
			ImageView imgCover = (ImageView) v.findViewById(R.id.image_cover);
			
			// 横長表示時の余白設定
			Point point = DeviceUtils.getDisplaySize(getActivity());
			
	        if (point.x > point.y) {
				v.findViewById(R.id.view_space_left).setVisibility(View.VISIBLE);
				v.findViewById(R.id.view_space_right).setVisibility(View.VISIBLE);
			} else {
				v.findViewById(R.id.view_space_left).setVisibility(View.GONE);
				v.findViewById(R.id.view_space_right).setVisibility(View.GONE);
			}
	        
	        imgCover.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						Bundle bundle = new Bundle();
						// The cover tap sends code 0 with the tab name, title, cover URL and
						// update date, plus the tapped view itself.
						bundle.putString("parentName", getString(R.string.tab_name_shelf));
						bundle.putString("issueTitle", issue.getTitle());
						bundle.putString("url", issue.getCoverArtUrl());
						bundle.putString("date", issue.getUpdated());
						listener.notifyResultWithView(0, bundle, v);
					}
				}
			});

			LayoutUtils.setGridItemWidth(point.x, point.y, imgCover);
			// The thumbnail is requested with both the cover URL and the update date.
			AppApplication.getPreferences().showThumbnail(issue.getCoverArtUrl(), issue.getUpdated(), imgCover);
			
			// 書籍詳細情報
			TextView textCategory = (TextView)v.findViewById(R.id.text_category);
			TextView textPurchaseType = (TextView)v.findViewById(R.id.text_purchase_type);
			
			int purchaseType = ShelfRepository.getPurchaseType(issue.getId());
			
			// Purchase type 32 shows only the subscription label and hides the category. Any other
			// value shows the category first, then the matching purchase label.
			if (purchaseType == 32) {
				textCategory.setVisibility(View.GONE);
				textPurchaseType.setText(R.string.purchase_type_subscription);
				
			} else {
				
				// 商品に設定されているカテゴリを表示
				String categoryId = issue.getCategoryId();
				
				// An empty id or "-1" means no category. In that case the articles label is shown
				// only for article issues; otherwise the category row is hidden.
				if (!TextUtils.isEmpty(categoryId) && !categoryId.equals("-1")) {
					Category lib = BookLibrary.getInstance().getSubscription(categoryId);
					
					if (lib != null) {
						textCategory.setText(lib.getName());
					} else {
						textCategory.setVisibility(View.GONE);
					}
					
				} else {
					if (issue.isArticles()) {
						textCategory.setText(R.string.category_articles);
					} else {
						textCategory.setVisibility(View.GONE);
					}
				}
				
				// 購入形態
				switch (purchaseType) {
				case 16:
					// 単号
					textPurchaseType.setText(R.string.purchase_type_single_purchase);
					break;

				case 1:
					// 無料
					textPurchaseType.setText(R.string.purchase_type_free);
					break;

				case 64:
					textPurchaseType.setText(R.string.purchase_type_digital_id);
					break;

				case 2:
					textPurchaseType.setText(R.string.purchase_type_special);
					break;

				// Types without a label (anything other than 16, 1, 64 or 2) hide the
				// purchase-type text.
				default:
					textPurchaseType.setVisibility(View.GONE);
					break;
				}
			}
			
			((TextView) v.findViewById(R.id.text_summary)).setText(issue.getSummary());
			((TextView) v.findViewById(R.id.text_description)).setText(issue.formatDescription(getContext()));
			
			String chapters = issue.getFormattedDescription();
			// The whole chapters section is hidden when the formatted description is empty.
			if (TextUtils.isEmpty(chapters)) {
				v.findViewById(R.id.layout_chapters).setVisibility(View.GONE);
			} else {
				((TextView)v.findViewById(R.id.text_chapters)).setText(chapters);
			}
			
			ExtendedExpandableLayout expandableLayout = (ExtendedExpandableLayout)v.findViewById(R.id.layout_expandable);
			AppCompatButton buttonExpandToggle = (AppCompatButton)v.findViewById(R.id.button_expand_collapse);
			LayoutUtils.bindExpandToggle(expandableLayout, buttonExpandToggle, true);
			
		} else {
			// failed to load item from BookLibrary
			v = inflater.inflate(R.layout.fragment_empty_with_text, container, false);
			TextView textView = (TextView) v.findViewById(R.id.empty_view_text);
			textView.setText(R.string.message_failed_load_item);
		}

		return v;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean save = false;
		
		//noinspection SimplifiableIfStatement
		if (id == android.R.id.home) {
			// Home finishes the activity and lets any shared-element transition play in reverse.
			android.support.v4.app.ActivityCompat.finishAfterTransition(getActivity());
			return true;
			
		} else if (id == R.id.action_share) {
			if (listener != null) {
				listener.notifyResult(10, getArguments());
			}
			
		} else if (id == R.id.action_favorite) {
			// The icon and the stored flag are flipped from the stored state. For example, an
			// issue that is currently a favorite gets the border icon and is saved as false.
			if (ShelfRepository.isFavorite(issueId)) {
				// remove from favorite
				item.setIcon(R.drawable.ic_action_star_border);
				save = false;
			} else {
				// add to favorite
				item.setIcon(R.drawable.ic_action_star);
				save = true;
			}
			ShelfRepository.updateFavorite(issueId, save);
		}

		// Share and favorite fall through to the base Fragment, which returns false.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The sub button is set up here, not in onCreateView, because setupSubButton reaches the
		// layout through getView().
		setupSubButton();
	}
}
