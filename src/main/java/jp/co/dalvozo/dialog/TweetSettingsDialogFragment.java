/*
 * Hosts the tweet settings screen in a toolbar dialog and places TweetSettingsFragment in its
 * container on first creation. reportSettingsChange and reportSettingsClosed tag a bundle with
 * type 200 and an action, then forward it to the listener. Results delivered to this fragment as a
 * DialogListener with code -1 switch the child to its logged-out state. onStart and onStop log the
 * menu session, and notifyOnDismiss, cleared by onCancel, tells the end log whether the dialog was
 * cancelled.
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

import jp.co.dalvozo.common.support.ColorHelper;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.viewer.log.EventLogger;

public class TweetSettingsDialogFragment extends BaseDialogFragment implements BaseDialogFragment.DialogListener {

	public static final String TAG = "j";

	/**
	 * Stays true when the toolbar close button ends the dialog, since dismissAllowingStateLoss
	 * does not go through onCancel. Back or an outside touch cancels and sets it false before
	 * onStop logs.
	 */
	private boolean notifyOnDismiss = true;

	public static TweetSettingsDialogFragment newInstance() {
		return new TweetSettingsDialogFragment();
	}

	@Override
	public void onDialogResult(Bundle bundle, int resultCode) {
		if (resultCode == -1) {
			// Looks the child up by the tag used in onCreateView; the cast and the call assume
			// that child is attached.
			TweetSettingsFragment fragment = (TweetSettingsFragment) getChildFragmentManager().findFragmentByTag(TweetSettingsFragment.TAG);
			fragment.showLoggedOutState();
		}
	}

	@Override
	public void onDialogClosed(String tag) {
	}

	/**
	 * 結果をリスナーへ通知します
	 *
	 * @param bundle
	 *          データを格納するオブジェクト
	 */
	protected void reportSettingsChange(Bundle bundle) {
		if (listener != null) {
			// Writes into the caller's bundle, so the caller's extras travel alongside type 200
			// and action 213.
			bundle.putInt("type", 200);
			bundle.putInt("action", 213);
			listener.onDialogResult(bundle, DialogInterface.BUTTON_POSITIVE);
		}
	}

	/**
	 * リスナーへ通知して設定画面を閉じます
	 */
	protected void reportSettingsClosed() {
		if (listener != null) {
			Bundle bundle = new Bundle();
			bundle.putInt("type", 200);
			bundle.putInt("action", 200);
			listener.onDialogResult(bundle, DialogInterface.BUTTON_POSITIVE);
			// Dismissal sits inside the listener check, so with no listener set the dialog stays
			// open.
			dismissAllowingStateLoss();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Width is applied again in onConfigurationChanged so that it follows rotation.
		adjustDialogWidth(getDialog());
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		notifyOnDismiss = false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		adjustDialogWidth(getDialog());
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
		toolbar.setTitle(R.string.mrsw_drawer_item_tweet_settings);
		toolbar.setNavigationIcon(
				ColorHelper.tintDrawableWith(getContext(), R.drawable.mrsw_menu_close, R.color.mrsw_colorPrimary));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissAllowingStateLoss();
			}
		});

		// After recreation the child fragment manager restores TweetSettingsFragment itself, so
		// adding it again would place a second copy in the container.
		if (savedInstanceState == null) {
			getChildFragmentManager().beginTransaction()
					.replace(R.id.mrsw_layout_container, TweetSettingsFragment.newInstance(getArguments()), TweetSettingsFragment.TAG)
					.commit();
		}
		return dialogView;
	}

	@Override
	public void onDestroyDialog(View dialogView) {
	}

	@Override
	public void onStart() {
		super.onStart();
		EventLogger.logMenuStart(getContext(), "config");
	}

	@Override
	public void onStop() {
		super.onStop();
        // notifyOnDismiss is false here only if onCancel ran first.
        EventLogger.logMenuEnd(getContext(), null, notifyOnDismiss);
	}
}
