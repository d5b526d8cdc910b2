/*
 * Feeds a RecyclerView from a list of ContentFragment.ListItem, turning each item's type value
 * into one of four holders: a detailed latest-issue card, a section header, a back-issue tile, or
 * a footer spacer. onCreateViewHolder and onBindViewHolder test the type with the same ItemType
 * predicates in the same order, so each cast in binding matches the holder that was created.
 * Clicks never act directly; they fill a Bundle with issue or category data and hand an integer
 * code to the ResultCallback given at construction. Shared state is the screen size from
 * setScreenSize, an optional expand listener and a static initial-expand flag.
 */
package jp.co.dalvozo.newsstand.main;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.List;

import jp.co.dalvozo.common.layout.ExtendedExpandableLayout;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.app.AppContext;
import jp.co.dalvozo.newsstand.app.AppPreferences;
import jp.co.dalvozo.newsstand.base.LayoutUtils;
import jp.co.dalvozo.newsstand.base.content.ContentUtils;
import jp.co.dalvozo.newsstand.callbacks.ResultCallback;
import jp.co.dalvozo.newsstand.database.ShelfRepository;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.co.dalvozo.newsstand.main.config.Catalog;
import jp.co.dalvozo.newsstand.main.config.Catalog.Shelf.ShelfSlot;
import jp.ractive.newsstandhachimaruhero.R;

/**
 * Latest Tab にバインドする Adapter 実装
 */
class LatestIssueAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "d";

    /**
     * Static, so it is shared by every adapter instance for the life of the process. It starts
     * true, and binding a latest card clears it in two places: whenever any subscribed category
     * has articles, and after every bind. So only the first card bound, and only when no
     * subscription has articles, passes true to the expand toggle.
     */
    private static boolean mInitialExpand = true;
    /**
     * Null until setScreenSize is called, and LatestIssueViewHolder.bind reads x and y from it, so
     * the size must be set before the first latest card is bound.
     */
    private Point mScreenSize;

    /**
     * The large card for the latest issue, with read, download and purchase buttons, the cover,
     * texts and an expandable section.
     */
    private class LatestIssueViewHolder extends RecyclerView.ViewHolder {

        View leftSpace;
        View rightSpace;
        ImageView coverImage;
        AppCompatButton subButton;
        AppCompatButton mainButton;
        AppCompatButton purchaseButton;
        TextView titleView;
        TextView summaryView;
        TextView descriptionView;
        TextView chaptersView;

        LatestIssueViewHolder(View itemView) {
            super(itemView);

            leftSpace = itemView.findViewById(R.id.view_space_left);
            rightSpace = itemView.findViewById(R.id.view_space_right);
            coverImage = (ImageView) itemView.findViewById(R.id.image_cover);
            subButton = (AppCompatButton) itemView.findViewById(R.id.button_action_sub);
            mainButton = (AppCompatButton) itemView.findViewById(R.id.button_action_main);
            purchaseButton = (AppCompatButton) itemView.findViewById(R.id.button_action_purchase);
            titleView = (TextView) itemView.findViewById(R.id.text_title);
            summaryView = (TextView) itemView.findViewById(R.id.text_summary);
            descriptionView = (TextView) itemView.findViewById(R.id.text_description);
            chaptersView = (TextView) itemView.findViewById(R.id.text_chapters);

            // Calling reset here gives a new holder the same starting state as a recycled one,
            // with both spacers hidden and the image and texts empty.
            reset();
        }

        // 期限に達していない項目があるか
        private boolean hasUnownedIssue() {
            // Walks the notices in map order and returns true at the first product whose
            // expiration is not yet reached by library.isDateReached; a null or empty map gives
            // false. This decides whether an owned issue still shows the purchase button.
            BookLibrary library = BookLibrary.getInstance();
            LinkedHashMap<String, Catalog.ProductList.Product> notices = library.getNotices();
            if (notices != null) {
                for (Catalog.ProductList.Product product : notices.values()) {
                    final String dateString = product.getExpiration();
                    if (!library.isDateReached(dateString)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Button visibility and listeners are not touched here, because every path in bind after
         * the null-issue check sets all three buttons again.
         */
        void reset() {
            leftSpace.setVisibility(View.GONE);
            rightSpace.setVisibility(View.GONE);
            coverImage.setImageDrawable(null);
            titleView.setText(null);
            summaryView.setText(null);
            descriptionView.setText(null);
            chaptersView.setText(null);
        }

        /**
         * The card counts as owned when the shelf has an entry for the issue id, or when the
         * preferences report the initial purchase state, in which case it is treated as owned
         * whatever the shelf holds.
         */
        public void bind(int position) {
            final ContentFragment.ListItem listItem = getItem(position);
            final ShelfSlot issue = listItem.getIssue();
            if (null == issue) {
                return;
            }

            // Read once here and used twice: it forces the owned branch and, inside it, hides the
            // purchase button.
            final boolean isPurchaseStateInitial = AppPreferences.getInstance().isPurchaseStateInitial();

            // purchased
            if (ShelfRepository.hasShelfEntry(issue.getId()) || isPurchaseStateInitial) {
                // main button (read)
                mainButton.setVisibility(View.VISIBLE);
                // Main button sends code 2 with the issue id; the unowned branch sends the same
                // code 2 for a full read.
                mainButton.setText(R.string.action_read);
                mainButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != mListener) {
                            Bundle args = new Bundle();
                            args.putString("issueId", issue.getId());
                            mListener.notifyResult(2, args);
                        }
                    }
                });

                // sub button (download)
                subButton.setText(R.string.action_download);
                // Download is offered only while the state holder says the issue is not yet
                // downloaded. The label is set first, so a hidden button still carries the
                // download text when a later bind shows it again.
                if (!AppApplication.getStateHolder().isDownloaded(issue.getId())) {
                    subButton.setVisibility(View.VISIBLE);
                    subButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (null != mListener) {
                                Bundle args = new Bundle();
                                args.putString("issueId", issue.getId());
                                mListener.notifyResult(3, args);
                            }
                        }
                    });
                } else {
                    subButton.setVisibility(View.GONE);
                }

                // purchase button
                if (isPurchaseStateInitial || !hasUnownedIssue()) {
                    purchaseButton.setVisibility(View.GONE);
                } else {
                    // 未保有のものがある場合
                    purchaseButton.setVisibility(View.VISIBLE);
                    // Reached only when not in the initial purchase state and at least one notice
                    // is still before its expiration; the click sends code 8, the same code the
                    // unowned branch uses.
                    purchaseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (null != mListener) {
                                Bundle args = new Bundle();
                                args.putString("issueId", issue.getId());
                                mListener.notifyResult(8, args);
                            }
                        }
                    });
                }
            }
            // not purchased
            else {
                // sub button (read)
                mainButton.setVisibility(View.GONE);
                subButton.setVisibility(View.VISIBLE);
                // An unowned issue can still be read in full when the library has a URL for it and
                // ContentUtils accepts that URL as readable, in which case it sends code 2. A null
                // or unreadable URL falls back to the trial label and code 1.
                final String url = BookLibrary.getInstance().getItemUrl(issue.getId());
                if ((null != url) && ContentUtils.isReadable(url)) {
                    subButton.setText(R.string.action_read);
                    subButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (null != mListener) {
                                Bundle args = new Bundle();
                                args.putString("issueId", issue.getId());
                                mListener.notifyResult(2, args); // read
                            }
                        }
                    });
                } else {
                    subButton.setText(R.string.action_read_trial);
                    subButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (null != mListener) {
                                Bundle args = new Bundle();
                                args.putString("issueId", issue.getId());
                                mListener.notifyResult(1, args); // trial read
                            }
                        }
                    });
                }

                // purchase button
                purchaseButton.setVisibility(View.VISIBLE);
                // Free issues are labeled as get and priced ones as purchase, but both send code 8
                // with the issue id.
                purchaseButton.setText(issue.isFree() ? R.string.action_get : R.string.action_purchase);
                purchaseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != mListener) {
                            Bundle args = new Bundle();
                            args.putString("issueId", issue.getId());
                            mListener.notifyResult(8, args);
                        }
                    }
                });
            }

            // cover-image-wrapper
            if (mScreenSize.x > mScreenSize.y) {
                // Landscape only, when width exceeds height; for example, 1920 by 1080 shows both
                // spacers. Nothing here hides them again, since reset is what turns them off when
                // the holder is recycled.
                leftSpace.setVisibility(View.VISIBLE);
                rightSpace.setVisibility(View.VISIBLE);
            }

            // cover-image
            coverImage.setOnClickListener(new View.OnClickListener() {
                // The cover tap sends code 0 through notifyResultWithView, passing the tapped
                // image view along with the latest tab name, title, cover URL and update date.
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        Bundle args = new Bundle();
                        args.putString("parentName",
                                AppContext.getInstance().getContext().getString(R.string.tab_name_latest));
                        args.putString("issueTitle", issue.getTitle());
                        args.putString("url", issue.getCoverArtUrl());
                        args.putString("date", issue.getUpdated());
                        mListener.notifyResultWithView(0, args, v);
                    }
                }
            });
            // Cover width is set from the screen size, so this line fails if setScreenSize was
            // never called.
            LayoutUtils.setGridItemWidth(mScreenSize.x, mScreenSize.y, coverImage);
            // The thumbnail is looked up from the cover URL together with the issue's update date.
            AppApplication.getPreferences().showThumbnail(issue.getCoverArtUrl(), issue.getUpdated(), coverImage);

            // title
            titleView.setText(issue.getTitle());

            // summary
            summaryView.setText(issue.getSummary());

            // description
            descriptionView.setText(issue.formatDescription(mContext));

            // chapters
            String chapters = issue.getFormattedDescription();
            // TextUtils.isEmpty covers both null and empty text, and either case hides the whole
            // chapters block, not only its text view.
            if (TextUtils.isEmpty(chapters)) {
                itemView.findViewById(R.id.layout_chapters).setVisibility(View.GONE);
            } else {
                itemView.findViewById(R.id.layout_chapters).setVisibility(View.VISIBLE);
                chaptersView.setText(chapters);
            }

            // expandable-layout
            LinkedHashMap<String, Catalog.Categories.Category> subscriptions = BookLibrary.getInstance().getSubscriptions();
            // Any subscribed category with at least one article from getArticles(id, false) clears
            // the shared flag before it is used. For example, with two subscriptions where the
            // second has three articles, the flag becomes false and the toggle is bound with false
            // even on the first card.
            if (subscriptions != null) {
                for (Catalog.Categories.Category category : subscriptions.values()) {
                    if (BookLibrary.getInstance().getArticles(category.getId(), false).size() > 0) {
                        mInitialExpand = false;
                    }
                }
            }
            ExtendedExpandableLayout expandableLayout = (ExtendedExpandableLayout) itemView.findViewById(R.id.layout_expandable);
            // The listener is attached only when one has been set on the adapter through
            // setExpandListener.
            if (mExpandListener != null) {
                expandableLayout.setOnExpandListener(mExpandListener);
            }

            final AppCompatButton expandCollapseBtn = (AppCompatButton) itemView.findViewById(R.id.button_expand_collapse);
            // The shared flag is passed as the toggle's initial state and then cleared at once, so
            // any later card, including a rebind of this one, gets false.
            LayoutUtils.bindExpandToggle(expandableLayout, expandCollapseBtn, mInitialExpand);
            mInitialExpand = false;
        }
    }

    /**
     * A compact tile for an older issue. The holder itself listens for clicks on the whole item
     * and reads the bound item back from the item view's tag.
     */
    private class BackIssueViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView coverImage;
        private View containerView;
        private TextView titleView;
        private TextView subtitleView;
        private View spaceView;

        BackIssueViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
            coverImage = (ImageView) itemView.findViewById(R.id.image_cover);
            containerView = itemView.findViewById(R.id.layout_container);
            titleView = (TextView) itemView.findViewById(R.id.text_title);
            subtitleView = (TextView) itemView.findViewById(R.id.text_sub);
            spaceView = itemView.findViewById(R.id.view_space);

            reset();
        }

        void reset() {
            coverImage.setImageDrawable(null);
            titleView.setText(null);
            subtitleView.setText(null);
        }

        public void bind(int position) {
            final ContentFragment.ListItem listItem = getItem(position);
            final ShelfSlot issue = listItem.getIssue();
            if (null == issue) {
                return;
            }

            // onClick reads this tag to recover the list item, and with it the featured category
            // and the issue.
            itemView.setTag(getItem(position));

            // Uses the scaled thumbnail variant, keyed by cover URL and update date as on the
            // large card.
            AppApplication.getPreferences().showScaledThumbnail(issue.getCoverArtUrl(), issue.getUpdated(), coverImage);
            titleView.setText(issue.getTitle());

            //////////////////////////////////////////
            // annotation
            //////////////////////////////////////////
            issue.applyAnnotationStyle(containerView, subtitleView, spaceView);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // The tag is the ListItem stored by bind, giving the category name and id from
                // getFeatured and the issue id from getIssue.
                ContentFragment.ListItem listItem = (ContentFragment.ListItem) v.getTag();
                Bundle args = new Bundle();
                args.putString("parentName", listItem.getFeatured().getName());
                args.putString("categoryId", listItem.getFeatured().getId());
                args.putString("issueId", listItem.getIssue().getId());
                View imageView = v.findViewById(R.id.image_cover);
                // Code 3 is sent with the cover image view found inside the clicked item, through
                // notifyResultWithView rather than the plain notifyResult used for download.
                mListener.notifyResultWithView(3, args, imageView);
            }
        }
    }

    /**
     * Section header showing a featured category's name with a see-more button.
     */
    private class FeaturedViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        AppCompatButton seeMoreButton;

        FeaturedViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.text_title);
            seeMoreButton = (AppCompatButton) itemView.findViewById(R.id.button_see_more);
        }

        public void bind(int position) {
            Catalog.Categories.Category category = getItem(position).getFeatured();
            titleView.setText(category.getName());
            // The category id rides on the button tag, and the click handler reads it back from
            // the clicked view to send it with code 6.
            seeMoreButton.setTag(category.getId());
            seeMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putString("categoryId", (String) v.getTag());
                    mListener.notifyResult(6, args);
                }
            });
        }
    }

    /**
     * Trailing spacer whose height comes from the list item rather than from the layout.
     */
    private class FooterViewHolder extends RecyclerView.ViewHolder {
        View footerView;

        FooterViewHolder(View itemView) {
            super(itemView);
            footerView = itemView.findViewById(R.id.footerContent);
        }

        public void bind(int position) {
            // The item's index value becomes the footer height in pixels at full parent width; an
            // index of 120, for example, makes a 120-pixel-tall footer.
            footerView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    getItem(position).getIndex()
            ));
        }
    }

    private final Context mContext;
    /**
     * The fragment's list reference is kept, not copied, so changes to that list are what the
     * adapter shows.
     */
    private final List<ContentFragment.ListItem> mItems;
    /**
     * May be null; the card and back-issue click handlers then do nothing.
     */
    private final ResultCallback mListener;

    LatestIssueAdapter(Context context, List<ContentFragment.ListItem> fragmentList, ResultCallback listner) {
        mContext = context;
        mItems = fragmentList;
        mListener = listner;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Must be called before any latest card is bound, because bind reads this value for the
     * landscape spacers and the cover width.
     */
    public void setScreenSize(Point size) {
        mScreenSize = size;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Only the card and the tile have reset, which clears their images and texts; the header
        // and footer fully overwrite their views on every bind.
        if (holder instanceof LatestIssueViewHolder) {
            ((LatestIssueViewHolder) holder).reset();
        } else
        if (holder instanceof BackIssueViewHolder) {
            ((BackIssueViewHolder) holder).reset();
        }

        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Same predicate order as onCreateViewHolder, so the cast matches the holder created for
        // that type; any type matching none of the three is treated as the footer.
        if (ContentFragment.ItemType.isIssueDetails(getItemViewType(position))) {
            ((LatestIssueViewHolder) holder).bind(position);
        }
        else if (ContentFragment.ItemType.isSection(getItemViewType(position))) {
            ((FeaturedViewHolder) holder).bind(position);
        }
        else if (ContentFragment.ItemType.isFeaturedItems(getItemViewType(position))) {
            ((BackIssueViewHolder) holder).bind(position);
        }
        else {
            ((FooterViewHolder) holder).bind(position);
        }
    }

    /**
     * Optional; when it stays null, bind leaves the expandable layout's listener unchanged.
     */
    private com.github.chuross.library.OnExpandListener mExpandListener = null;

    public void setExpandListener(com.github.chuross.library.OnExpandListener expandListener) {
        mExpandListener = expandListener;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the list item's type value, which the ItemType predicates map back to a
        // holder kind.
        return getItem(position).getType().getValue();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Each type inflates its own layout without attaching it to the parent, as RecyclerView
        // requires; any unmatched type gets the footer layout.
        if (ContentFragment.ItemType.isIssueDetails(viewType)) {
            View issueViewHolder = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.viewholder_latest_issue, viewGroup, false);
            return new LatestIssueViewHolder(issueViewHolder);
        }
        if (ContentFragment.ItemType.isSection(viewType)) {
            View sectionViewHolder = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.viewholder_featured_section, viewGroup, false);
            return new FeaturedViewHolder(sectionViewHolder);
        }
        if (ContentFragment.ItemType.isFeaturedItems(viewType)) {
            View featuredViewHolder = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.viewholder_back_issue, viewGroup, false);
            return new BackIssueViewHolder(featuredViewHolder);
        }
        View footerViewHolder = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.viewholder_latest_issue_footer, viewGroup, false);
        return new FooterViewHolder(footerViewHolder);
    }

    /**
     * Returns the item straight from the backing list, so a position outside 0 to size minus 1
     * throws from List.get.
     */
    public ContentFragment.ListItem getItem(int position) {
        return mItems.get(position);
    }
}
