/*
 * Shows the detail page for the single issue named by the "issueId" argument: title, cover,
 * summary, description, chapters, action buttons and a grid with a section header followed by a
 * few article cards. Content comes from the BookLibrary singleton and ShelfRepository, and
 * populateViews rebuilds everything on each view creation, reload or configuration change. The
 * items list is created once in onCreate and shared with the adapter, so populateViews refills it
 * in place and then notifies the adapter. The enter transition is postponed in onCreate and
 * released once the cover image loads or fails, or at once when the issue is unknown. Every user
 * action goes to the host activity's ResultCallback as an integer code, mostly with this
 * fragment's arguments.
 */
package jp.co.dalvozo.newsstand.main.issue;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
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

import java.util.ArrayList;
import java.util.List;

import jp.co.dalvozo.common.layout.ExtendedExpandableLayout;
import jp.co.dalvozo.newsstand.base.LayoutUtils;
import jp.co.dalvozo.newsstand.base.MainBaseActivity;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.callbacks.ResultCallback;
import jp.co.dalvozo.newsstand.main.ContentFragment;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.co.dalvozo.newsstand.main.config.Catalog.Groups.Group;
import jp.co.dalvozo.newsstand.main.config.Catalog.Shelf.ShelfSlot;
import jp.co.dalvozo.newsstand.database.ShelfRepository;
import jp.co.dalvozo.newsstand.util.DeviceUtils;
import jp.ractive.newsstandhachimaruhero.R;

public class BackIssueFragment extends ContentFragment {

    /**
     * Key of the issue shown; read from the arguments in onCreate and used for every library and
     * shelf lookup.
     */
    private String issueId;

    /**
     * Backing list of the grid; the same instance is handed to the adapter, so it must be cleared
     * and refilled, never reassigned.
     */
    private List<ListItem> items;

    private BackIssueDetailsAdapter adapter;
    private ResultCallback listener;

    /**
     * Grid span count for the current orientation; it also caps how many article cards
     * populateViews adds.
     */
    private int columnCount;

    public BackIssueFragment() {
    }

    public static BackIssueFragment newInstance(Bundle args) {
        BackIssueFragment fragment = new BackIssueFragment();
        fragment.setArguments(args);
        return fragment;
    }

    //--------------------------------------------------------------------------------
    // Callback

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast relies on every MainBaseActivity host also implementing ResultCallback; any
        // other host leaves listener null and clicks do nothing.
        if (context instanceof MainBaseActivity) {
            listener = (ResultCallback) context;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        View view = getView();
        if (view != null) {
            // Both the span count and the number of article cards depend on columnCount, so the
            // grid gets a new layout manager and the content is rebuilt. Orientation-dependent
            // spacers are re-evaluated as well.
            columnCount = LayoutUtils.getColumnCountForOrientation(newConfig);
            RecyclerView rv = (RecyclerView) view.findViewById(R.id.widget_recyclerview);
            rv.setLayoutManager(createLayoutManager());
            populateViews(view);
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle bundle = getArguments();
        // Requires arguments carrying "issueId"; a fragment created without arguments fails here.
        issueId = bundle.getString("issueId");

        // Created before onCreateView so that the adapter built there and the span lookup read the
        // same list.
        items = new ArrayList<>();

        // Held until populateViews starts the transition, so the cover is in place before a
        // shared-element animation runs.
        postponeEnterTransition();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.bar_common_share, menu);

        MenuItem item;
        item = menu.findItem(R.id.action_share);
        // Sharing is hidden here, so the share branch of onOptionsItemSelected runs only if the
        // item is made visible elsewhere.
        item.setVisible(false);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_back_issue, container, false);

        // Set the adapter
        Context context = getContext();

        columnCount = LayoutUtils.getColumnCountForOrientation(getResources().getConfiguration());

        // onAttach has already run by this point, so the adapter receives the listener if the host
        // supplied one.
        adapter = new BackIssueDetailsAdapter(context, items, listener);

        RecyclerView rv = (RecyclerView) view.findViewById(R.id.widget_recyclerview);
        rv.setAdapter(adapter);

        rv.setLayoutManager(createLayoutManager());
        rv.setItemAnimator(new DefaultItemAnimator());
        // Disabled so the grid scrolls with the enclosing scroll view instead of on its own.
        rv.setNestedScrollingEnabled(false);
        rv.setOverScrollMode(View.OVER_SCROLL_NEVER);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up navigation finishes the activity and plays the reverse transition.
            ActivityCompat.finishAfterTransition(getActivity());
            return true;
        }
        if (id == R.id.action_share) {
            if (listener != null) {
                // Code 10 asks the host to share this issue, passing the original arguments
                // unchanged.
                listener.notifyResult(10, getArguments());
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adapter != null) {
            // Rebinds the visible cards so state changed on another screen shows up when the user
            // returns.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The view exists now, so reloadContent fills the page; calling it before this point would
        // do nothing.
        reloadContent();

        boolean expandGroup = false;
        // The expandable section starts open when the issue is already on the shelf, or when the
        // library has no articles for it.
        if (ShelfRepository.hasShelfEntry(issueId)) {
            expandGroup = true;
        } else if (!BookLibrary.getInstance().hasArticles(issueId)) {
            expandGroup = true;
        }
        View expandLayout = view.findViewById(R.id.layout_expandable);
        View toggleView = view.findViewById(R.id.button_expand_collapse);
        LayoutUtils.bindExpandToggle((ExtendedExpandableLayout) expandLayout, (AppCompatButton) toggleView, expandGroup);
    }

    //--------------------------------------------------------------------------------
    // Private Methods

    private GridLayoutManager createLayoutManager() {
        // Built from columnCount, so columnCount must be set before this is called.
        GridLayoutManager layout = new GridLayoutManager(getActivity(), columnCount);
        layout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Looks items up by adapter position, so items must match the adapter's
                    // contents at layout time.
                    ListItem item = items.get(position);
                    // Article cards take one column and every other row takes the full width. For
                    // example, with 3 columns, [Section, card, card, card] gives a full-width
                    // header above one row of three cards.
                    if (ItemType.isFeaturedItems(item.getType().getValue())) {
                        return 1;
                    }
                    return columnCount;
                }
        });
        return layout;
    }

    private void populateViews(View view) {

        final View scrollView = view.findViewById(R.id.scrollView);

        // Scrolls to the top and clears the old rows before refilling, so a rebuild never shows
        // stale items.
        scrollView.scrollTo(0, 0);
        items.clear();

        final ShelfSlot slot = BookLibrary.getInstance().getItemInfo(issueId);
        // Unknown issue: the grid is emptied and the postponed transition is released, otherwise
        // the screen would stay frozen waiting for a cover that never loads.
        if (slot == null) {
            adapter.notifyDataSetChanged();
            startPostponedEnterTransition();
            return;
        }

        TextView textView;

        textView = (TextView) view.findViewById(R.id.text_title);
        textView.setText(slot.getTitle());

        ImageView imageView = (ImageView) view.findViewById(R.id.image_cover);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The slot is fetched again at click time, so the data sent is current even if
                    // the library changed after binding.
                    ShelfSlot slot = BookLibrary.getInstance().getItemInfo(issueId);
                    if (slot != null) {
                        Bundle args = new Bundle();
                        args.putString("parentName", getArguments().getString("parentName"));
                        args.putString("issueTitle", slot.getTitle());
                        args.putString("url", slot.getCoverArtUrl());
                        args.putString("date", slot.getUpdated());
                        // Code 0 passes the cover view along, so the host can animate it as a
                        // shared element.
                        listener.notifyResultWithView(0, args, v);
                    }
                }
            }
        });

        Point screenSize = DeviceUtils.getDisplaySize(getActivity());
        // Side spacers are shown only when the display is wider than it is tall, that is, in
        // landscape.
        if (screenSize.x > screenSize.y) {
            view.findViewById(R.id.view_space_left).setVisibility(View.VISIBLE);
            view.findViewById(R.id.view_space_right).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.view_space_left).setVisibility(View.GONE);
            view.findViewById(R.id.view_space_right).setVisibility(View.GONE);
        }
        LayoutUtils.setGridItemWidth(screenSize.x, screenSize.y, imageView);

        String stringUrl = slot.getCoverArtUrl();
        AppApplication.getPreferences().loadThumbnailDrawable(stringUrl, slot.getUpdated())
            .listener(new RequestListener<Drawable>() {
                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    // Both outcomes release the postponed transition; returning false lets Glide
                    // go on to set the image or its error drawable on the target.
                    startPostponedEnterTransition();
                    return false;
                }

                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    startPostponedEnterTransition();
                    return false;
                }
            })
            .into(imageView);

        textView = (TextView) view.findViewById(R.id.text_summary);
        textView.setText(slot.getSummary());

        textView = (TextView) view.findViewById(R.id.text_description);

        Context context = getContext();
        textView.setText(slot.formatDescription(context));

        String chapters = slot.getFormattedDescription();
        // An empty or null chapter text hides the whole chapters block instead of leaving an empty
        // label.
        if (TextUtils.isEmpty(chapters)) {
            view.findViewById(R.id.layout_chapters).setVisibility(View.GONE);
        } else {
            textView = (TextView) view.findViewById(R.id.text_chapters);
            textView.setText(chapters);
        }

        AppCompatButton mainButton = (AppCompatButton) view.findViewById(R.id.button_action_main);
        AppCompatButton subButton = (AppCompatButton) view.findViewById(R.id.button_action_sub);

        // Button roles depend on shelf state. On the shelf, main reads (2) and sub downloads (3).
        // For a free issue, sub reads (2) and main gets it (5). Otherwise, sub opens the trial (1)
        // and main purchases (8).
        if (ShelfRepository.hasShelfEntry(slot.getId())) {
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
            // Once the issue is downloaded, the download button is removed rather than disabled.
            if (AppApplication.getStateHolder().isDownloaded(slot.getId())) {
                subButton.setVisibility(View.GONE);
            } else {
                subButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.notifyResult(3, getArguments());
                        }
                    }
                });
            }
        } else if (slot.isFree()) {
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
            mainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.notifyResult(5, getArguments());
                    }
                }
            });
        } else {
            subButton.setText(R.string.action_read_trial);
            subButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.notifyResult(1, getArguments());
                    }
                }
            });

            mainButton.setText(R.string.action_purchase);
            mainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.notifyResult(8, getArguments());
                    }
                }
            });
        }

        ArrayList<Group> articles = BookLibrary.getInstance().getVisibleArticles(slot.getId());
        // At most one row of cards is shown. For example, 2 columns and 5 articles give a header
        // plus 2 cards; with no articles, neither the header nor any cards are added.
        int numItems = Math.min(columnCount, articles.size());
        if (numItems > 0) {
            items.add(new ListItem(ContentFragment.ItemType.Section, slot));

            int added = 0;
            for (Group article : articles) {
                items.add(new ListItem(ContentFragment.ItemType.FeaturedItems, article));
                // Stops as soon as numItems cards have been added, since the list may hold more
                // articles.
                if (++added >= numItems) {
                    break;
                }
            }
        }

        // The adapter gets the screen size before it is notified, so cards are measured with the
        // current dimensions.
        adapter.setScreenSize(screenSize);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void reloadContent() {
        View view = getView();
        // Does nothing before the view exists or after it has been destroyed.
        if (view != null) {
            populateViews(view);
        }
    }
}
