/*
 * Supplies the title rows for the basic help list. Each position's title is a string resource
 * whose name is titleFormat formatted with that position, and each row keeps its position as its
 * view tag. Clicking a row sends that position under "index" in a Bundle to the callback given to
 * the constructor, which HelpFragment uses to load the matching page.
 */
package jp.co.dalvozo.help;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.dalvozo.common.support.ThumbnailHelper;
import jp.co.dalvozo.library.R;

/**
 * ヘルプの項目覧表示用アダプタ
 */
class HelpSectionAdapter extends RecyclerView.Adapter<HelpSectionAdapter.HelpItemHolder> {

    /**
     * An inner (non-static) class, so onClick can reach the adapter's listener; titleView is
     * public so HelpFragment can recolor it when highlighting.
     */
    public class HelpItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView titleView;

        public HelpItemHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
            titleView = (TextView)itemView.findViewById(R.id.mrsw_text_title);
        }

        public void bindTitle(int position) {
            // Set on every bind because a recycled holder is shown at a new position, and onClick
            // reads the position back from this tag.
            itemView.setTag(position);
            titleView.setText(getTitle(titleView.getContext(), position));
        }

        @Override
        public void onClick(View view) {
            Bundle data = new Bundle();
            // Unboxes the Integer tag stored by bindTitle.
            data.putInt("index", (Integer)view.getTag());

            listener.onBundleReceived(data);
        }
    }

    // =============================================================================================
    // Private Members
    // =============================================================================================

    private static final String TAG = "c";

    /**
     * Rows cover positions 0 to itemCount-1.
     */
    private final int itemCount;
    private final String titleFormat;
    private final ThumbnailHelper.BundleCallback listener;

    // =============================================================================================
    // Support Methods
    // =============================================================================================

    /**
     * コンストラクタ
     *
     * @param itemCount   アイテム数
     * @param titleFormat タイトルのフォーマット文字列
     * @param listener    リスナ
     */
    public HelpSectionAdapter(int itemCount, String titleFormat,
                              ThumbnailHelper.BundleCallback listener) {
        this.itemCount = itemCount;
        this.titleFormat = titleFormat;
        this.listener = listener;
    }


    @Override
    public int getItemCount() {
        return itemCount;
    }

    public String getTitle(Context context, int position) {
        // Position 2 with "mrsw_help_title_basic%1$02d" gives "mrsw_help_title_basic02", which is
        // looked up by name among strings in the context's package.
        String formatString = String.format(this.titleFormat, position);

        return context.getString(context.getResources().getIdentifier(formatString, "string",
                context.getPackageName()));
    }

    @Override
    public HelpItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // VIEW生成
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.mrsw_viewholder_help, parent, false);

        // VIEW HOLDER生成
        HelpItemHolder holder = new HelpItemHolder(view);

        return holder;
    }

    @Override
    public void onViewRecycled(HelpItemHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(HelpItemHolder holder, int position) {
        holder.bindTitle(position);
    }
}
