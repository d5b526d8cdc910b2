/*
 * Shows the current issue's details, then for each subscribed category a header and at most one
 * grid row of its articles, in a RecyclerView grid whose column count follows the orientation.
 * Below the list sits a banner area, built by the inner BannerManager, that is either an ad view
 * or a horizontal carousel of recommendation banners that scrolls on a timer. reloadContent, first
 * run from onViewCreated, builds the banner before it rebuilds the shared issues list, because the
 * list's footer takes the banner's height. Scroll and expand events show the banner only while the
 * list is at its top. Configuration changes rebuild the grid, list and banner, and pause and
 * resume stop and restart the banner.
 */
package jp.co.dalvozo.newsstand.main;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.widget.expandable.listener.ExpandEvent;
import com.github.chuross.library.OnExpandListener;
import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.ADGListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.dalvozo.newsstand.app.AppContext;
import jp.co.dalvozo.newsstand.app.AppNavigation;
import jp.co.dalvozo.newsstand.base.LayoutUtils;
import jp.co.dalvozo.newsstand.base.MainBaseActivity;
import jp.co.dalvozo.newsstand.util.DeviceUtils;
import jp.co.dalvozo.newsstand.util.DimenUtils;
import jp.co.dalvozo.newsstand.callbacks.ResultCallback;
import jp.co.dalvozo.newsstand.feature.banner.BannerAdapter;
import jp.co.dalvozo.newsstand.feature.banner.BannerBrowserActivity;
import jp.co.dalvozo.newsstand.feature.banner.BannerTapLog;
import jp.co.dalvozo.newsstand.feature.banner.model.BannerConfig.AdConfig;
import jp.co.dalvozo.newsstand.feature.banner.model.BannerConfig.AdConfig.AdItem;
import jp.co.dalvozo.newsstand.feature.banner.model.BannerConfig.BannerItem;
import jp.co.dalvozo.newsstand.feature.banner.model.BannerRepository;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.co.dalvozo.newsstand.main.config.Catalog.Categories.Category;
import jp.co.dalvozo.newsstand.main.config.Catalog.Shelf.ShelfSlot;
import jp.ractive.newsstandhachimaruhero.R;

/**
 * The fields used by onCreateView (issues, banner) are created in onCreate, and listener is set in
 * onAttach, so the normal fragment lifecycle order is relied on throughout.
 */
public class LatestIssueFragment extends ContentFragment {
    private static final String TAG = "e";

    /**
     * Created once in onCreate; keeps the ad or carousel state across reloads and configuration
     * changes.
     */
    private BannerManager banner;

    /**
     * Set only when the host is a MainBaseActivity, which is then cast to ResultCallback; it stays
     * null otherwise, and the share handler then sends nothing.
     */
    private ResultCallback listener;
    private LatestIssueAdapter adapter;

    /**
     * Column count for the current orientation; it sets both the grid width and the cap on
     * articles per category, so each category fills at most one row.
     */
    private int spanCount;
    /**
     * The same list instance is handed to the adapter and read by the span lookup, so it is only
     * cleared and refilled in place, never reassigned.
     */
    private List<ListItem> issues;

    /** バナー表示・非表示の更新 */
    private void updateBannerVisibility(RecyclerView recyclerView) {
        if (!AppContext.getInstance().getContext().getResources().getBoolean(R.bool.enabled_fixed_banner)) {
            boolean visible = !recyclerView.canScrollVertically(-1);
            banner.setVisible(visible);
        }
    }

    /**
     * Builds the rows in order: one IssueDetails row, then a Section row plus up to spanCount
     * FeaturedItems per category, then an optional Footer. For example, with spanCount 3 a
     * category with 5 articles adds a Section and 3 items, and a category with none adds nothing
     * at all.
     */
    private void reloadIssues(View view) {
        // Cleared in place so the adapter's reference to this list stays valid.
        issues.clear();

        BookLibrary libraryConfig = BookLibrary.getInstance();
        ShelfSlot issue = libraryConfig.getCurrentItem();

        if (issue != null) {
            View viewEmpty = view.findViewById(R.id.emptyView);
            viewEmpty.setVisibility(View.GONE);

            issues.add(new ListItem(ItemType.IssueDetails, issue));

            LinkedHashMap<String, Category> subscriptions = libraryConfig.getSubscriptions();
            if (subscriptions != null) {
                boolean hasFooter = false;

                for (Category category : subscriptions.values()) {
                    // This local list shadows the field of the same name, which is why the rows
                    // below are added through this.issues.
                    ArrayList<ShelfSlot> issues = libraryConfig.getArticles(category.getId(), false);

                    int limit = issues.size();
                    // Caps the articles at one row; e.g. 2 articles with spanCount 4 gives 2,
                    // while 6 gives 4.
                    limit = Math.min(spanCount, limit);

                    if (limit > 0) {
                        if (!AppContext.getInstance().getContext().getResources().getBoolean(R.bool.enabled_fixed_banner)) {
                            // A footer is needed only when the banner floats over the list and at
                            // least one category added rows.
                            hasFooter = true;
                        }

                        this.issues.add(new ListItem(ItemType.Section, category));

                        Iterator<ShelfSlot> it = issues.iterator();
                        for (int n = 0; n < limit && it.hasNext(); n++) {
                            ShelfSlot shelfSlot = it.next();
                            this.issues.add(new ListItem(ItemType.FeaturedItems, shelfSlot, category));
                        }
                    }
                }

                if (hasFooter) {
                    // The footer's height is banner.adHeight, set by banner.update earlier in
                    // reloadContent, so the last rows can scroll clear of the floating banner; it
                    // is 0 if no banner was built.
                    ListItem footer = new ListItem(ItemType.Footer, banner.adHeight);
                    this.issues.add(footer);
                }
            }

            // The current display size goes to the adapter before the notify, so rebound rows use
            // the size of the current orientation.
            Point screenSize = DeviceUtils.getDisplaySize(getActivity());
            adapter.setScreenSize(screenSize);
            adapter.notifyDataSetChanged();
        }
        else {
            // With no current issue the list is already empty and only the empty view is shown.
            view.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
        }
    }

    public static LatestIssueFragment newInstance() {
        return new LatestIssueFragment();
    }

    /** グリッドレイアウトにする為の設定 */
    private GridLayoutManager createLayoutManager() {
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                if (ItemType.isFeaturedItems(issues.get(i).getType().getValue()))
                    return 1;
                else
                    return spanCount;
            }
        });

        return layoutManager;
    }

    @Override
    public void reloadContent() {
        View view = getView();
        if (view != null) {
            banner.update(view, getResources().getConfiguration());
            reloadIssues(view);
        }
    }

    @Override
    public void onAttach(Context context) {
        // Runs before onCreateView, so the adapter created there receives this listener.
        super.onAttach(context);

        if (context instanceof MainBaseActivity) {
            listener = (ResultCallback) context;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        View view = getView();
        if (view != null) {
            // Rebuilds the banner for the new size only if one had been built before.
            banner.reload(view, configuration);

            // Must be updated before createLayoutManager, which builds the grid with this count
            // and whose lookup returns it.
            spanCount = LayoutUtils.getColumnCountForOrientation(configuration);

            RecyclerView recyclerView = view.findViewById(R.id.widget_recyclerview);

            int scrollPos = 0;
            int scrollOffset = 0;

            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                // Records the first visible row and its top relative to the padding; with no
                // children both stay 0 and the list returns to its top.
                View item = recyclerView.getChildAt(0);
                if (item != null) {
                    scrollPos = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                    scrollOffset = item.getTop() - recyclerView.getPaddingTop();
                }
            }

            // A fresh grid is needed because the span count is fixed when the GridLayoutManager is
            // built.
            recyclerView.setLayoutManager(createLayoutManager());
            layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(scrollPos, scrollOffset);
            }

            // Unlike updateBannerVisibility, this sets visibility from the top-of-list state even
            // when the fixed-banner flag is on.
            if (!recyclerView.canScrollVertically(-1)) {
                banner.setVisible(true);
            } else {
                banner.setVisible(false);
            }

            // Refilled because the per-category cap depends on the new spanCount.
            reloadIssues(view);
        }

        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The list and the banner manager are made here, before onCreateView and reloadContent use
        // them; BannerManager loads its animations from the context when it is constructed.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        issues = new ArrayList<>();
        banner = new BannerManager();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The share item is inflated but hidden; onOptionsItemSelected still handles it should it
        // become visible.
        menuInflater.inflate(R.menu.bar_common_share, menu);
        MenuItem item = menu.findItem(R.id.action_share);
        item.setVisible(false);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main_latest_issue,
                container,
                false);

        // Needed before createLayoutManager below, which builds the grid from it.
        spanCount = LayoutUtils.getColumnCountForOrientation(getResources().getConfiguration());

        adapter = new LatestIssueAdapter(getContext(), this.issues, listener);
        // Expanding or collapsing a row changes the content height, which can change whether the
        // list can still scroll up, so banner visibility is re-checked.
        adapter.setExpandListener(new OnExpandListener() {
            @Override
            public void onExpand(ExpandEvent event) {
                View view = getView();
                if (view != null) {
                    RecyclerView recyclerView = view.findViewById(R.id.widget_recyclerview);
                    updateBannerVisibility(recyclerView);
                }
            }

            @Override
            public void onCollapse(ExpandEvent event) {
                View view = getView();
                if (view != null) {
                    RecyclerView recyclerView = view.findViewById(R.id.widget_recyclerview);
                    updateBannerVisibility(recyclerView);
                }
            }
        });

        RecyclerView recyclerView = rootView.findViewById(R.id.widget_recyclerview);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(createLayoutManager());
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Every scroll step re-checks whether the list is at its top and shows or hides the
        // banner.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                updateBannerVisibility(recyclerView);
            }
        });

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            if (listener != null) {
                ShelfSlot shelfSlot = BookLibrary.getInstance().getCurrentItem();
                if (shelfSlot != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("issueId",
                            shelfSlot.getId());

                    listener.notifyResult(10, bundle);
                }
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Stops the carousel timer and pauses the ad before the fragment pauses.
        banner.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        // Rebinds all rows on return in case the shared data changed meanwhile; adapter is null if
        // the view was never created.
        super.onResume();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        banner.resume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        reloadContent();
    }

    /**
     * Runs the banner area in one of two modes chosen in update: an ad view when the ad config
     * asks for it, otherwise a looping horizontal carousel of banners. adHeight is shared with the
     * fragment for the list footer.
     */
    protected class BannerManager {
        /**
         * Left inset, in pixels, at which the carousel aligns its items; also the scroll offset
         * used when re-centering.
         */
        private int padding = 0;
        /**
         * Height in pixels of the banner area; 0 until update builds one.
         */
        private int adHeight = 0;
        /**
         * Scaled ad width in ad mode, screen width in carousel mode; findCenteredItem treats half
         * of it as the centre line.
         */
        private int adWidth = 0;
        /**
         * Null means no timer is running; startAutoScroll checks this so two timers never run at
         * once.
         */
        private Timer autoScrollTimer = null;
        /**
         * Used as both the first delay and the period, in milliseconds, by Timer.schedule; update
         * replaces it with the first banner's duration.
         */
        private int scrollInterval = 3000;
        private Animation slideInAnimation = AnimationUtils.loadAnimation(getContext(),
                R.anim.mrsw_slide_in_from_bottom);
        private Animation slideOutAnimation = AnimationUtils.loadAnimation(getContext(),
                R.anim.mrsw_slide_out_to_bottom);

        private LinearLayoutManager recommendLayoutManager;
        private BannerAdapter bannerAdapter;
        private RecyclerView recommendRecycler;

        private RelativeLayout adLayout;
        private ADG adView;

        /**
         * Scrolls so the item's left edge ends up at padding; e.g. left 500 with padding 108
         * scrolls by 392. If the item has no view yet, the previous item's left is used; if
         * neither exists the scroll is by -padding.
         */
        private void smoothScrollToItem(int position) {
            int left = 0;

            View view = recommendLayoutManager.findViewByPosition(position);
            if (view != null) {
                // 次の位置
                left = view.getLeft();
            } else {
                // 左端位置
                view = recommendLayoutManager.findViewByPosition(position - 1);
                if (view != null)
                    left = view.getLeft();
            }

            recommendRecycler.smoothScrollBy(left - padding, 0);
        }

        /**
         * Snaps the carousel after a user drag, re-centers it when it has drifted out of range,
         * and restarts the timer. isDrag limits this to scrolls the user began, so idle states
         * after timer or snap scrolls are ignored.
         */
        private class BannerScrollListener extends RecyclerView.OnScrollListener {
            private boolean isDrag = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    isDrag = true;
                    // Stops the timer so auto-scrolling does not fight the user's finger.
                    stopAutoScroll();
                }
                else if (newState == RecyclerView.SCROLL_STATE_IDLE && isDrag) {
                    do {
                        // Snaps to whichever item covers the centre line, if any.
                        int position = findCenteredItem();
                        if (position != RecyclerView.NO_POSITION) {
                            if (isDrag) {
                                smoothScrollToItem(position);
                                isDrag = false;
                            }
                        }

                        int initPos = 0;
                        int firstVisiblePos = recommendLayoutManager.findFirstVisibleItemPosition();
                        int firstVisiblePosLeft = 0;
                        // The first visible position is outside the range bounded by
                        // getInitialPosition(true) and getInitialPosition(false), so the list
                        // jumps back to the middle of the adapter.
                        if (firstVisiblePos > bannerAdapter.getInitialPosition(false) ||
                                firstVisiblePos < bannerAdapter.getInitialPosition(true)) {
                            // 再センタリング
                            View view = recommendLayoutManager.findViewByPosition(firstVisiblePos);
                            if (view != null) {
                                // 先頭位置
                                initPos = bannerAdapter.getItemCount() / 2;
                                initPos -= initPos % bannerAdapter.getBannerCount();
                                initPos += firstVisiblePos % bannerAdapter.getBannerCount();
                                firstVisiblePosLeft = view.getLeft();
                                // The view's current left is kept as the offset, so the jump does
                                // not move anything visibly.
                                recommendLayoutManager.scrollToPositionWithOffset(initPos, firstVisiblePosLeft);
                            }
                        }

                    } while (false);

                    // Stopping then starting restarts the interval from the end of the user's
                    // drag.
                    stopAutoScroll();
                    startAutoScroll();
                }
            }
        }

        /**
         * The tablet ad width in pixels is compared with the longer screen side, so a device fits
         * if the ad fits in either orientation.
         */
        private boolean fitsScreen() {
            int adWidth = DimenUtils.dpToPx(getContext(), ADG.AdFrameSize.TABLET.getWidth());
            Point screenSize = DeviceUtils.getScreenSize(AppContext.getInstance().getContext());

            return (adWidth <= Math.max(screenSize.x, screenSize.y));
        }

        // 自動スクロール
        private void startAutoScroll() {
            // Only the carousel uses the timer, and only one timer may run.
            if (recommendRecycler != null) {
                if (autoScrollTimer == null) {
                    // A daemon Timer thread; each tick posts to the RecyclerView so the scroll
                    // runs on the UI thread. The first tick comes one interval after starting.
                    autoScrollTimer = new Timer(true);
                    autoScrollTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            recommendRecycler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (recommendLayoutManager != null) {
                                        // The target is two positions past the first visible one,
                                        // e.g. 499 becomes 501, aligned at padding by
                                        // smoothScrollToItem.
                                        int pos = recommendLayoutManager.findFirstVisibleItemPosition() + 1;
                                        smoothScrollToItem(pos + 1);
                                    }
                                }
                            });
                        }
                    }, scrollInterval, scrollInterval);
                }
            }
        }

        /**
         * Cancels and clears the timer so the next startAutoScroll can create a new one.
         */
        private void stopAutoScroll() {
            if (autoScrollTimer != null) {
                autoScrollTimer.cancel();
                autoScrollTimer = null;
            }
        }

        /**
         * Checks the first visible item and the one after it and returns the one whose hit rect
         * contains the point (adWidth / 2, 0), or NO_POSITION if neither does.
         */
        private int findCenteredItem() {
            int cx = adWidth / 2;
            Rect rect = new Rect();

            for (int pos = recommendLayoutManager.findFirstVisibleItemPosition(), limit = pos + 2;
                 pos < limit; pos++) {
                View v = recommendLayoutManager.findViewByPosition(pos);
                if (v != null) {
                    v.getHitRect(rect);
                    if (rect.contains(cx, 0)) {
                        return pos;
                    }
                }
            }

            return RecyclerView.NO_POSITION;
        }

        /** バナーまたは広告の表示の状態を更新 */
        void update(View view, Configuration configuration) {
            if (!BookLibrary.getInstance().isOptionEnabled()) {
                return;
            }

            BannerRepository bannerRepository = BannerRepository.getInstance();
            AdConfig adConfig = bannerRepository.getAdConfig();
            // Ad mode is taken only when an ad config exists and selects it; otherwise the
            // carousel is built.
            if (adConfig != null && adConfig.isAdGeneration()) {
                AdItem adItem;

                adLayout = view.findViewById(R.id.layout_root_ad);
                RelativeLayout adView = adLayout.findViewById(R.id.layout_container_ad);

                if (adView != null) {
                    adView.removeAllViews();
                    // Cleared so that, if no ad item matches the chosen frame size, nothing is
                    // started below.
                    this.adView = null;

                    // Devices where the tablet frame fits use the tablet ad item; others use the
                    // SP item.
                    if (fitsScreen()) {
                        adItem = adConfig.findByFrameSize(ADG.AdFrameSize.TABLET.name());
                        if (adItem != null) {
                            this.adView = new ADG(getActivity());
                            this.adView.setAdListener(new AdListener());
                            this.adView.setLocationId(adItem.getId());

                            // 表示可能な広告サイズを取得
                            float scale = 1.0f;
                            final int parentWidth = DeviceUtils.getDisplaySize(getActivity()).x;
                            final int adWidth = DimenUtils.dpToPx(getContext(),
                                    ADG.AdFrameSize.TABLET.getWidth());
                            // Full size when the frame fits the current display width, otherwise
                            // halves it: a 1200 px frame on a 700 px display gives 600 px, so
                            // scale 0.5; if even a quarter is too wide the scale is 0.
                            if (adWidth <= parentWidth) {
                                this.adView.setAdFrameSize(ADG.AdFrameSize.TABLET);
                            } else {
                                if ((adWidth / 2) <= parentWidth) {
                                    scale = 0.5f;
                                } else if ((adWidth / 4) <= parentWidth) {
                                    scale = 0.25f;
                                } else {
                                    scale = 0.0f;
                                }

                                this.adView.setAdFrameSize(
                                        ADG.AdFrameSize.FREE.setSize((int) (ADG.AdFrameSize.TABLET.getWidth() * scale),
                                                (int) (ADG.AdFrameSize.TABLET.getHeight() * scale)));
                                this.adView.setAdScale(scale);
                            }

                            // サイズの調整
                            adHeight = DimenUtils.dpToPx(getContext(), (int) (ADG.AdFrameSize.TABLET.getHeight() * scale));
                            this.adWidth = DimenUtils.dpToPx(getContext(), (int) (ADG.AdFrameSize.TABLET.getWidth() * scale));
                        }
                    } else {
                        adItem = adConfig.findByFrameSize(ADG.AdFrameSize.SP.name());
                        if (adItem != null) {
                            this.adView = new ADG(getActivity());
                            this.adView.setAdListener(new AdListener());
                            this.adView.setLocationId(adItem.getId());

                            // 表示可能な広告サイズを取得
                            float scale = 1.0f;
                            final int parentWidth = DeviceUtils.getDisplaySize(getActivity()).x;
                            final int adWidth = DimenUtils.dpToPx(getContext(),
                                    ADG.AdFrameSize.SP.getWidth());
                            if (adWidth <= parentWidth) {
                                this.adView.setAdFrameSize(ADG.AdFrameSize.SP);
                            } else {
                                if ((adWidth / 2) <= parentWidth) {
                                    scale = 0.5f;
                                } else if ((adWidth / 4) <= parentWidth) {
                                    scale = 0.25f;
                                } else {
                                    scale = 0.0f;
                                }

                                this.adView.setAdFrameSize(
                                        ADG.AdFrameSize.FREE.setSize((int) (ADG.AdFrameSize.SP.getWidth() * scale),
                                                (int) (ADG.AdFrameSize.SP.getHeight() * scale)));
                                this.adView.setAdScale(scale);
                            }

                            // サイズの調整
                            adHeight = DimenUtils.dpToPx(getContext(), (int) (ADG.AdFrameSize.SP.getHeight() * scale));
                            this.adWidth = DimenUtils.dpToPx(getContext(), (int) (ADG.AdFrameSize.SP.getWidth() * scale));
                        }
                    }

                    if (this.adView != null) {
                        // 表示非表示
                        this.adView.setReloadWithVisibilityChanged(false);
                        // 失敗しても再開しない
                        this.adView.setFillerRetry(false);;
                        // Starts loading the ad before the view is attached to its container.
                        this.adView.start();

                        // The container is sized to the scaled ad so it neither stretches nor
                        // clips it.
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                                adView.getLayoutParams();
                        layoutParams.height = adHeight;
                        layoutParams.width = this.adWidth;
                        adView.setLayoutParams(layoutParams);
                        adView.addView(this.adView);
                    }
                }
            }
            else {
                // Carousel mode: hidden when there are no banners, otherwise sized from the
                // display width.
                recommendRecycler = view.findViewById(R.id.widget_recyclerview_recommend);
                List<BannerItem> banners = BannerRepository.getInstance().getBanners();
                if (banners.isEmpty()) {
                    recommendRecycler.setVisibility(View.GONE);
                } else {
                    recommendRecycler.setVisibility(View.VISIBLE);

                    Point screenSize = DeviceUtils.getDisplaySize(getActivity());
                    adWidth = screenSize.x;

                    // 左右のマージン
                    double ratio;
                    BigDecimal one = new BigDecimal(1);

                    if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        BigDecimal portraitRatio = new BigDecimal(10);
                        // 1/10 of the width in portrait and 1/5 in landscape, computed to 3
                        // decimals (0.1 and 0.2).
                        ratio = one.divide(portraitRatio, 3, BigDecimal.ROUND_HALF_UP).doubleValue();
                    } else {
                        BigDecimal landscapeRatio = new BigDecimal(5);
                        ratio = one.divide(landscapeRatio, 3, BigDecimal.ROUND_HALF_UP).doubleValue();
                    }

                    padding = (int) (adWidth * ratio);

                    // E.g. a portrait width of 1080 gives padding 108 and (1080 - 216) / 5 = 172
                    // px, less twice the recommend margin.
                    adHeight = ((adWidth - (padding * 2)) / 5) - getResources().getDimensionPixelSize(R.dimen.recommend_margin_width) * 2;
                    // The first banner's duration sets the period for the whole carousel; the list
                    // is known to be non-empty here.
                    scrollInterval = banners.get(0).getDuration();

                    RelativeLayout.LayoutParams layoutParams =
                            (RelativeLayout.LayoutParams) recommendRecycler.getLayoutParams();
                    layoutParams.height = adHeight;
                    recommendRecycler.setLayoutParams(layoutParams);

                    Context context = getContext();
                    // The click handler below needs the context, so a detached fragment fails
                    // here.
                    if (context == null)
                        throw new NullPointerException("context is null");

                    bannerAdapter = new BannerAdapter(context.getApplicationContext(), banners,
                            adWidth, new BannerAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(BannerItem item) {
                            // ログ送信
                            int id = item.getId();
                            if (id != -1)
                                BannerTapLog.recordTap(id);

                            // 遷移先
                            if (item.isInternal()) {
                                Bundle args = new Bundle();
                                args.putString("url", item.getHref());
                                BannerBrowserActivity.start(getActivity(), args);
                            } else if (item.isExternal()) {
                                if (!TextUtils.isEmpty(item.getOverrideUrl())) {
                                    try {
                                        AppNavigation.openCustomTab(context, item.getOverrideUrl());
                                        return;
                                    } catch (ActivityNotFoundException ignored) {
                                    }
                                }

                                AppNavigation.openCustomTab(context, item.getHref());
                            }
                        }
                    });

                    recommendRecycler.setAdapter(bannerAdapter);

                    // Horizontal, not reversed, so the carousel runs left to right.
                    recommendLayoutManager = new LinearLayoutManager(
                            getActivity().getApplicationContext(),
                            LinearLayoutManager.HORIZONTAL,
                            false);

                    recommendRecycler.setLayoutManager(recommendLayoutManager);

                    // アニメーション完了後に先頭位置へ調整
                    recommendRecycler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int centeredPosition = findCenteredItem();

                            if (centeredPosition == RecyclerView.NO_POSITION) {
                                // 先頭の写真を中心に配置
                                centeredPosition = bannerAdapter.getCenterPosition();
                            }

                            recommendLayoutManager.scrollToPositionWithOffset(centeredPosition, padding);
                        }
                    }, AppContext.getInstance().getContext().getResources().getInteger(android.R.integer.config_mediumAnimTime));

                    // Snapping and re-centering only matter when there is more than one banner to
                    // scroll through.
                    if (banners.size() > 1)
                        recommendRecycler.addOnScrollListener(new BannerScrollListener());
                }

                startAutoScroll();
            }
        }

        /**
         * Animates only on an actual change, showing from GONE or hiding from any other state;
         * either view may be null depending on the mode update built.
         */
        void setVisible(boolean visible) {
            if (visible) {
                if (adLayout != null) {
                    if (adLayout.getVisibility() == View.GONE) {
                        adLayout.startAnimation(slideInAnimation);
                        adLayout.setVisibility(View.VISIBLE);
                    }
                }

                if (recommendRecycler != null) {
                    if (recommendRecycler.getVisibility() == View.GONE) {
                        recommendRecycler.startAnimation(slideInAnimation);
                        recommendRecycler.setVisibility(View.VISIBLE);
                    }
                }
            }
            else {
                if (adLayout != null) {
                    if (adLayout.getVisibility() != View.GONE) {
                        adLayout.startAnimation(slideOutAnimation);
                        adLayout.setVisibility(View.GONE);
                    }
                }

                if (recommendRecycler != null) {
                    if (recommendRecycler.getVisibility() != View.GONE) {
                        recommendRecycler.startAnimation(slideOutAnimation);
                        recommendRecycler.setVisibility(View.GONE);
                    }
                }
            }
        }

        /**
         * True once update has built either mode.
         */
        boolean hasBanner() {
            return recommendRecycler != null || adView != null;
        }

        /**
         * Restarts the carousel timer and the ad that pause stopped.
         */
        void resume() {
            if (recommendRecycler != null) {
                startAutoScroll();
            }
            if (adView != null) {
                adView.start();
            }
        }

        /**
         * Rebuilds for the new configuration only if a banner existed, then restarts the timer so
         * any new interval takes effect.
         */
        void reload(View view, Configuration configuration) {
            if (hasBanner()) {
                update(view, configuration);

                // 再起動
                stopAutoScroll();
                startAutoScroll();
            }
        }

        /**
         * Stops the timer and pauses the ad, so neither runs while the fragment is paused.
         */
        void pause() {
            if (recommendRecycler != null) {
                stopAutoScroll();
            }

            if (adView != null) {
                adView.pause();
            }
        }

        /**
         *  <pre>
         *  広告の要求
         *  ADGListenerのリスナーを実装することで広告受信時に処理が可能
         *  </pre>
         */
        private class AdListener extends ADGListener {
            @Override
            public void onOpenUrl() {
                // 広告をタップされたときに呼ばれる
            }

            @Override
            public void onReceiveAd() {
                // 広告受信時に呼ばれる
            }

            /**
             * Restarts the ad after a failed load, except when the error is EXCEED_LIMIT or
             * NEED_CONNECTION.
             */
            @Override
            public void onFailedToReceiveAd(ADGConsts.ADGErrorCode errorCode) {
                // 広告受信失敗時に呼ばれる

                if (ADGConsts.ADGErrorCode.EXCEED_LIMIT.equals(errorCode) ||
                        ADGConsts.ADGErrorCode.NEED_CONNECTION.equals(errorCode)) {
                    // For these two errors the ad is left stopped.
                    return;
                }

                // 再開
                if (adView != null) {
                    // adView is re-checked because update may have cleared it since the request
                    // began.
                    adView.start();
                }
            }
        }
    }
}
