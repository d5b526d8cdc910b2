/*
 * Supplies a fixed number of coupon rows whose codes are built from the row position. Each
 * RecyclerView override casts its holder to CouponViewHolder and forwards it to a public typed
 * method. The casts hold because createHolder only ever makes that type.
 */
package jp.co.dalvozo.newsstand.feature.coupon;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.ractive.newsstandhachimaruhero.R;

class CouponAdapter extends RecyclerView.Adapter {
	private static final String TAG = "a";

	private final CouponListener listener;
	/**
	 * Set once at construction, so the row count never changes afterwards.
	 */
	private final int count;

	public CouponAdapter(Context context, int count, CouponListener couponListener) {
		this.count = count;
		this.listener = couponListener;
	}

	@Override
	public int getItemCount() {
		return count;
	}

	@Override
	public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
		attachHolder((CouponViewHolder)holder);
	}

	public void attachHolder(CouponViewHolder holder) {
		super.onViewAttachedToWindow(holder);
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		recycleHolder((CouponViewHolder)holder);
	}

	public void recycleHolder(CouponViewHolder holder) {
		holder.reset();

		super.onViewRecycled(holder);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindCode((CouponViewHolder)holder, position);
	}

	public void bindCode(CouponViewHolder holder, int position) {
		// Example: position 3 shows ABC-12345-DEFG-3.
		holder.codeText.setText("ABC-12345-DEFG-" + position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	/**
	 * viewType is ignored; every row uses the same layout.
	 */
	public CouponViewHolder createHolder(ViewGroup parent, int type) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.viewholder_coupon, parent, false);

		CouponViewHolder holder = new CouponViewHolder(itemView);
		return holder;
	}

	public class CouponViewHolder extends RecyclerView.ViewHolder {
		private TextView codeText;

		public CouponViewHolder(View itemView) {
			super(itemView);

			codeText = (TextView)itemView.findViewById(R.id.text_code);

			reset();
		}

		/**
		 * Clears the code both on construction and on recycling, so a reused row shows no stale
		 * code before it is bound.
		 */
		public void reset() {
			codeText.setText(null);
		}
	}

	public interface CouponListener {

	}
}
