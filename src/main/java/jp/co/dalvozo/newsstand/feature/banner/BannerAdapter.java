/*
 * Presents the banner list as a looping carousel. getItemCount makes the adapter report a large
 * odd multiple of the banner count, and onBindViewHolder maps each adapter position back to a
 * banner by modulo. BannerViewHolder then loads that banner's image at the configured width and
 * sends taps to the listener. getCenterPosition and getInitialPosition give scroll positions near
 * the middle of that range, so the carousel can be scrolled both ways. With a single banner there
 * is exactly one item, which gets the fixed width.
 */
package jp.co.dalvozo.newsstand.feature.banner;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import jp.co.dalvozo.newsstand.feature.banner.model.BannerConfig;
import jp.co.dalvozo.newsstand.network.GlideHelper;
import jp.ractive.newsstandhachimaruhero.R;

public class BannerAdapter extends RecyclerView.Adapter<BannerAdapter.BannerViewHolder> {
    /**
     * Upper bound on the reported item count; getItemCount rounds it down to a multiple of the
     * banner count.
     */
    private static final int MAX_REPEAT_COUNT = 1000;

    private final Context context;
    private final List<BannerConfig.BannerItem> banners;
    private final OnItemClickListener listener;
    private final int width;

	public class BannerViewHolder extends RecyclerView.ViewHolder {
        ImageView image;

        public BannerViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.image_recommend);
        }

        public void clearImage() {
            image.setImageBitmap(null);
        }

        /**
         * The argument is a banner index already reduced by onBindViewHolder, not an adapter
         * position. The click listener is replaced on every bind, so a recycled view always
         * reports the banner it currently shows.
         */
        public void bindImage(final int position) {
            final BannerConfig.BannerItem item = banners.get(position);
            GlideHelper.getRequestManager(context.getApplicationContext())
                    .load(item.getImageSrc(width))
                    .into(image);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(item);
                }
            });
        }
    }

    public static interface OnItemClickListener {
        void onItemClick(BannerConfig.BannerItem bannerItem);
    }

    public BannerAdapter(Context context, List<BannerConfig.BannerItem> banners, int width, OnItemClickListener listener) {
    	this.context = context;
        this.banners = banners;
        this.width = width;
        this.listener = listener;
    }

    public int getCenterPosition() {
        // For 3 banners the count is 999, so 999/2 = 499, 499 % 3 = 1, and 499 + (3 - 1) = 501,
        // which is divisible by 3 and binds banner 0. When the half is already a multiple, a full
        // banner count is added: for 4 banners, 996/2 = 498 and 498 % 4 = 2, giving 500.
        return getItemCount() == 1 ? 0 : (getItemCount() / 2) + (getBannerCount() - ((getItemCount() / 2) % getBannerCount()));
    }

    public int getInitialPosition(boolean animate) {
        // Offsets of four full banner cycles below or above the midpoint. For 3 banners these are
        // 499 - 12 = 487 when animating and 499 + 12 = 511 otherwise.
        return animate ? getItemCount() / 2 - getBannerCount() * 4 : getItemCount() / 2 + getBannerCount() * 4;
    }

    @Override
    public BannerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.components_item_recommend, parent, false);
        // Only the single-banner layout gets an explicit width; otherwise the inflated layout's
        // own width is used.
        if (getBannerCount() == 1) {
            // バナーが1つの場合は、指定された幅で表示する
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) v.getLayoutParams();
            params.width = width;
            v.setLayoutParams(params);
        }
        return new BannerViewHolder(v);
    }

    @Override
    public void onViewRecycled(BannerViewHolder holder) {
        // Clearing the bitmap here keeps a reused holder from briefly showing the previous banner
        // while Glide loads the new one.
        holder.clearImage();
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(BannerViewHolder holder, int position) {
        // The zero-count guard avoids a division by zero. For example, with 3 banners, position
        // 502 binds banner 502 % 3 = 1.
        int index = (position == 0 || getBannerCount() == 0) ? 0 : position % getBannerCount();
        holder.bindImage(index);
    }

    public int getBannerCount() {
        return banners != null ? banners.size() : 0;
    }

    @Override
    public int getItemCount() {
        if (getBannerCount() == 0) {
            return 0;
        }
        if (getBannerCount() == 1) {
            // バナーが1つの場合は無限ループさせない
            return 1;
        } else {
            // 最大回数はバナー数の奇数倍になるようにする
            // 例
            // banners.size() = 3の場合、999回
            // banners.size() = 4の場合、996回
            int itemCount = MAX_REPEAT_COUNT - (MAX_REPEAT_COUNT % getBannerCount());
            // Take 5 banners: 1000 - 0 = 1000, and 1000 / 5 = 200 is even, so the result is 995,
            // which is 199 cycles. An odd cycle count gives the list a single middle cycle for the
            // centre positions.
            return (itemCount / getBannerCount()) % 2 == 0 ? itemCount - getBannerCount() : itemCount;
        }
    }
}
