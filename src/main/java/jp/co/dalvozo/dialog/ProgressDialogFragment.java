/*
 * Wraps a spinner-style ProgressDialog whose message comes from the "message" argument. It can be
 * cancelled by back but not by an outside touch. Cancelling, or the optional negative button,
 * notifies the listener through onDialogClosed with this fragment's tag.
 */
package jp.co.dalvozo.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class ProgressDialogFragment extends BaseDialogFragment {
	public static final String TAG = "d";
	
	public static ProgressDialogFragment newInstance(Bundle bundle) {
		ProgressDialogFragment fragment = new ProgressDialogFragment();
		fragment.setArguments(bundle);
		
		return fragment;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		if(listener != null)
			listener.onDialogClosed(ProgressDialogFragment.TAG);
		
		super.onCancel(dialog);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		
		String title   = getArguments().getString("message", "");

		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);  
		dialog.setMessage(title);
		
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		
		int negativeId = getArguments().getInt("negativeResourceId", 0);
		// A zero resource id, which is also the default for a missing key, means no negative
		// button is added.
		if(negativeId != 0) {
			dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(negativeId), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(listener != null)
						listener.onDialogClosed(ProgressDialogFragment.TAG);
				}
			});
		}
		
		return dialog;
	}
}
