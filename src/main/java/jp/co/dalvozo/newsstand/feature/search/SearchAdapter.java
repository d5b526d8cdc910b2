/*
 * Lists the issues that matched a search as a grid showing each issue's cover, title and
 * background colour, and reports a tapped issue to an OnIssueClickListener. The constructor keeps
 * the list it is given. SearchFragment passes its matches list, adds to that same list and calls
 * notifyDataSetChanged, and clear empties it. In bind, each holder stores its issue as the item
 * view's tag, and onClick reads the tag back. A click therefore reports the issue last bound to
 * that row.
 */
package jp.co.dalvozo.newsstand.feature.search;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.model.Issue;
import jp.co.dalvozo.newsstand.database.ShelfRepository;
import jp.ractive.newsstandhachimaruhero.R;

class SearchAdapter
    extends RecyclerView.Adapter
{

    private static final String TAG = "h";

    private final List<Issue> issues;

    private OnIssueClickListener listener;

    public interface OnIssueClickListener
    {
        void onIssueClick(Issue issue);
    }

    SearchAdapter(List<Issue> issues, OnIssueClickListener listener)
    {
        this.issues = issues;
        this.listener = listener;
	}

    @Override
    public int getItemCount()
    {
        return issues.size();
    }

    @Override
    public long getItemId(int position)
    {
        // The id is just the position, so it follows the row and not the issue.
        return position;
    }

    public IssueViewHolder createIssueHolder(ViewGroup parent, int type)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.viewholder_search, parent, false);
        return new IssueViewHolder(view);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder)
    {
        recycleHolder((IssueViewHolder) holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindHolder((IssueViewHolder) holder, position);
    }

    public void recycleHolder(IssueViewHolder holder)
    {
        holder.reset();
        super.onViewRecycled(holder);
    }

    public void bindHolder(IssueViewHolder holder, int position)
    {
        holder.bind(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type)
    {
        return createIssueHolder(parent, type);
    }

    /**
     * Empties the list the adapter was given, so the caller's list is emptied as well, then
     * redraws every row.
     */
    protected void clear()
    {
        issues.clear();
        notifyDataSetChanged();
    }

    public class IssueViewHolder
        extends RecyclerView.ViewHolder
        implements View.OnClickListener
    {
        private ImageView coverImage;
        private TextView titleText;
        private TextView subtitleText;
        private View layoutContainer;

        public IssueViewHolder(View itemView)
        {
            super(itemView);
            itemView.setOnClickListener(this);

            layoutContainer = itemView.findViewById(R.id.layout_container);
            coverImage = (ImageView) itemView.findViewById(R.id.image_cover);
            titleText = (TextView) itemView.findViewById(R.id.text_title);
            subtitleText = (TextView) itemView.findViewById(R.id.text_sub);
            // Hidden once at construction and never filled by bind; INVISIBLE keeps its space in
            // the layout.
            subtitleText.setVisibility(View.INVISIBLE);

            reset();
        }

        public void reset()
        {
            coverImage.setImageDrawable(null);
            titleText.setText(null);
            subtitleText.setText(null);
        }

        public void bind(int position)
        {
            final Issue issue = issues.get(position);
            // The tag carries the issue to onClick, so the click needs no position lookup.
            itemView.setTag(issue);

            AppApplication.getPreferences().showThumbnail(issue.getCoverArtUrl(), issue.getUpdated(), coverImage);
            // An issue on the shelf gets the shelf colour even if it is free. Otherwise free
            // issues get the free colour and all others the purchase colour.
            layoutContainer.setBackgroundResource((ShelfRepository.hasShelfEntry(issue.getId()))
                ? R.color.content_shelf_background
                : (issue.isFree())
                ? R.color.content_free_background
                : R.color.content_purchase_background);

            titleText.setText(issue.getTitle());
        }

        @Override
        public void onClick(View v)
        {
            // Without a listener, clicks are still consumed by the item view but do nothing.
            if (listener != null)
            {
                Issue issue = (Issue) v.getTag();
                listener.onIssueClick(issue);
            }
        }
    }
}
