/*
 * Shows an about dialog whose toolbar title comes from the "title" argument and whose body is an
 * AboutDialog child fragment placed in the container when the fragment is first created. The
 * dialog width is readjusted after the activity is created and again on each configuration change.
 * Opening and closing are reported to EventLogger, and the closing report carries the cancelled
 * flag.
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
import jp.co.dalvozo.viewer.log.EventLogger;

public class AboutDialogFragment extends BaseDialogFragment {
	public static final String TAG = "f";
	
	public static AboutDialogFragment newInstance(Bundle bundle) {
		AboutDialogFragment fragment = new AboutDialogFragment();
		fragment.setArguments(bundle);
		
		return fragment;
	}
	
	/**
	 * Starts true and is set false only in onCancel, so onStop reports true unless a cancel
	 * happened first.
	 */
	private boolean cancelled = true;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adjustDialogWidth(getDialog());
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		cancelled = false;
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
        // The default covers only a missing key; an explicit empty string passes through, which is
        // why the empty check below falls back to the same untitled resource.
        String title = getArguments().getString("title", getString(R.string.mrsw_help_about_untitled));

		dialogView = View.inflate(getActivity().getBaseContext(), R.layout.mrsw_common_container_with_actionbar, container);
		toolbar = (Toolbar) dialogView.findViewById(R.id.mrsw_widget_toolbar);
		
		if(title.isEmpty()) {
			toolbar.setTitle(R.string.mrsw_help_about_untitled);
		} else {
			toolbar.setTitle(title);
		}
		
		// Only on first creation; after a restore the child fragment manager brings back the
		// AboutDialog itself, so it is not replaced again.
		if(savedInstanceState == null) {
			getChildFragmentManager().beginTransaction().replace(R.id.mrsw_layout_container, AboutDialog.newInstance(), AboutDialog.TAG).commit();
		}
		
		return dialogView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		EventLogger.logMenuStart(getContext(), "info");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EventLogger.logMenuEnd(getContext(), null, cancelled);
	}
}
