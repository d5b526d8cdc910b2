/*
 * Lists the user's notes grouped by page: a header row with the page label, then one row per note
 * showing a thumbnail, an icon, a date and the note text with newlines removed. The constructor
 * builds the whole flat list once from the book session's pages and the annotation session's
 * sheets. While doing so it also writes onto each note the id of the image that contains it and
 * the page id. Headers and notes use view types 0 and 1, and tapping a note row sends the note's
 * memo to the callback as the page id.
 */
package jp.co.dalvozo.navigation2;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.dalvozo.common.support.StringUtils;
import jp.co.dalvozo.common.support.ThumbnailHelper;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.cache2.PageInfo;
import jp.co.dalvozo.library.document.BookLayout.Page;
import jp.co.dalvozo.library.document.BookLayout.Page.Canvas2.Image;
import jp.co.dalvozo.annotation.AnnotationSession;
import jp.co.dalvozo.annotation.NoteInputData;
import jp.co.dalvozo.annotation.Sheet;
import jp.co.dalvozo.viewer.log.EventLogger;

class ContentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "g";

    private final List<ListItem> items;
    private final ThumbnailHelper.BundleCallback listener;

    private int imageWidth;
    private int imageHeight;

    /**
     * Walks the page map's values in their iteration order. For each page that has a sheet it
     * collects a header plus all of that page's notes into cache, so items ends up as header,
     * notes, header, notes, and so on.
     */
    ContentsAdapter(Context context, ArrayList<NoteInputData> reusableList, ThumbnailHelper.BundleCallback listener) {
        items = new ArrayList<>();

        PageInfo sessionInfo = LibraryManager.getInstance().getBookSession();
        ArrayList<ListItem> cache = new ArrayList<>();
        for (Page page : sessionInfo.getPageMap().values()) {
            Sheet sheet = AnnotationSession.getInstance().getEntry(context, page.getId());
            if (sheet == null) {
                continue;
            }
            // cache is reused across pages, so it must be emptied before each page's header is
            // added.
            cache.clear();
            String label = LibraryManager.getInstance().getBookSession().getPageLabel(context, page.getIndex(), true, " - ");
            cache.add(new ListItem(label));

            for (NoteInputData note : sheet.getNotes()) {
                // Attach the note to the image its top-left corner lies in
                for (Image image : page.getImages()) {
                    if (image.toRect().contains(note.getDrawRect().left, note.getDrawRect().top)) {
                        // Only the first matching image is used because of the break; a note whose
                        // corner lies in no image has neither its memo nor its label changed here.
                        note.setMemo(image.getId());
                        note.setLabel(page.getId());
                        break;
                    }
                }
                cache.add(new ListItem(note));
            }

            // Only pages with at least one note get a section
            if (cache.size() > 1) {
                // Example: a page with two notes leaves cache as [header, note, note], size 3, so
                // all three are appended; a sheet with no notes leaves size 1 and nothing is
                // added.
                items.addAll(cache);
            }
        }

        this.listener = listener;
    }

    private ListItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        ListItem item = getItem(position);
        // Header rows are type 0 and note rows type 1; onCreateViewHolder and onBindViewHolder
        // rely on these two values to pick and cast the holder.
        return item.isHeader ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        if (0 == viewType) {
            final View view = layoutInflater.inflate(R.layout.mrsw_widget_section_header, parent, false);
            return new HeaderViewHolder(view);
        } else {
            final View view = layoutInflater.inflate(R.layout.mrsw_viewholder_navigation_notes, parent, false);
            return new NoteViewHolder(view);
        }
    }

    /**
     * Sets the thumbnail size passed to ThumbnailHelper.loadImage. Both values are 0 until this is
     * called, so call it before rows are bound.
     */
    public void setImageSize(int width, int height) {
        this.imageWidth = width;
        this.imageHeight = height;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Clearing the thumbnail keeps a reused note row from showing the previous note's image.
        if (holder instanceof NoteViewHolder) {
            ((NoteViewHolder)holder).clearImage();
        }
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ListItem data = getItem(position);
        if (getItemViewType(position) == 0) {
            ((HeaderViewHolder) holder).titleView.setText(data.title);

        } else {
            ((NoteViewHolder) holder).bind(data.page);
        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;

        public HeaderViewHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.grid_section_header_title);
        }
    }

    public class NoteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView image;
        private ImageView icon;
        private TextView titleView;
        private TextView inputView;

        public NoteViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);

            image = (ImageView) view.findViewById(R.id.mrsw_image_page);
            icon = (ImageView) view.findViewById(R.id.mrsw_image_icon);
            titleView = (TextView) view.findViewById(R.id.mrsw_text_title);
            inputView = (TextView) view.findViewById(R.id.mrsw_text_input);
        }

        public void clearImage() {
            image.setImageDrawable(null);
        }

        public void bind(NoteInputData note) {
            ThumbnailHelper.loadImage(note.getMemo(), image, imageWidth, imageHeight);
            icon.setImageResource(note.getNoteIconRes());
            titleView.setText(note.getDateText(titleView.getContext()));
            inputView.setText(StringUtils.removeNewlines(note.getText()));
            // The tag holds the note's memo, which onClick sends as the page id. For notes matched
            // in the constructor, that is the id of the image the note sits on.
            itemView.setTag(note.getMemo());
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                String pageId = String.valueOf(v.getTag());
                EventLogger.logSearch(v.getContext(), 49, pageId);

                Bundle bundle = new Bundle();
                bundle.putInt("fragmentId", 4100);
                bundle.putString("pageId", pageId);
                listener.onBundleReceived(bundle);
            }
        }
    }

    /**
     * One row of the list: either a header carrying a page label in title, or a note carrying its
     * NoteInputData in page; isHeader tells which field is set.
     */
    protected static class ListItem {
        public boolean isHeader;
        private String title;
        private NoteInputData page;

        public ListItem(String title) {
            isHeader = true;
            this.title = title;
        }

        public ListItem(NoteInputData page) {
            isHeader = false;
            this.page = page;
        }
    }
}
