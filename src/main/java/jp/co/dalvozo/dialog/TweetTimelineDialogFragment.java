/*
 * Shows TweetTimelineFragment inside a toolbar dialog sized to the mrsw_dialog_max_height_long cap
 * and passes its own arguments on to the child. The toolbar close button dismisses directly.
 * reportClose instead tags a caller's bundle with type 300, forwards it to the listener and then
 * dismisses.
 */
package jp.co.dalvozo.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import jp.co.dalvozo.library.R;

public class TweetTimelineDialogFragment extends BaseDialogFragment {

	public static final String TAG = "k";

	public static TweetTimelineDialogFragment newInstance(Bundle args) {
		TweetTimelineDialogFragment instance = new TweetTimelineDialogFragment();
		instance.setArguments(args);
		return instance;
	}

	protected void reportClose(Bundle bundle) {
		// The dismiss runs only when a listener is set, and the bundle passed in is modified in
		// place.
		if (listener != null) {
			bundle.putInt("type", 300);
			listener.onDialogResult(bundle, DialogInterface.BUTTON_POSITIVE);
			dismissAllowingStateLoss();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Uses the long height cap rather than the tutorial's mrsw_dialog_max_height. The same
		// sizing repeats in onConfigurationChanged so it follows rotation.
		int maxHeight = getResources().getDimensionPixelSize(R.dimen.mrsw_dialog_max_height_long);
		setDialogSize(this.getDialog(), maxHeight);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int maxHeight = getResources().getDimensionPixelSize(R.dimen.mrsw_dialog_max_height_long);
		setDialogSize(this.getDialog(), maxHeight);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		dialogView = View.inflate(getActivity().getBaseContext(), R.layout.mrsw_common_container_with_actionbar, container);
		toolbar = (Toolbar) dialogView.findViewById(R.id.mrsw_widget_toolbar);
		toolbar.setTitle(R.string.mrsw_tweet_timeline_title_area);
		// The close icon is used untinted here, whereas the settings dialog tints it with
		// mrsw_colorPrimary.
		toolbar.setNavigationIcon(R.drawable.mrsw_menu_close);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissAllowingStateLoss();
			}
		});

		// Skipped on recreation because the child fragment manager restores TweetTimelineFragment
		// itself, which avoids a duplicate in the container.
		if (savedInstanceState == null) {
			getChildFragmentManager().beginTransaction()
					.replace(R.id.mrsw_layout_container, TweetTimelineFragment.newInstance(getArguments()), TweetTimelineFragment.TAG)
					.commit();
		}
		return dialogView;
	}
}
