/*
 * Edits a note in a toolbar dialog built on ConfirmDialog. The starting text comes from the
 * "inputText" argument, is kept in expectedText and is put into the edit field. The toolbar menu
 * item writes the edited text back into the same arguments bundle, passes it to the listener with
 * RESULT_OK, and then dismisses. The close icon and the back key both go through checkAndConfirm.
 * The soft keyboard is raised once the activity is created, and the line count and dialog size are
 * refit on each configuration change.
 */
package jp.co.dalvozo.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import jp.co.dalvozo.common.support.ColorHelper;
import jp.co.dalvozo.common.support.InputMethodUtils;
import jp.co.dalvozo.library.R;

public class NoteEditorDialogFragment extends ConfirmDialog {
	public static final String TAG = "g";

	public static NoteEditorDialogFragment newInstance(Bundle bundle) {
		NoteEditorDialogFragment fragment = new NoteEditorDialogFragment();
		fragment.setArguments(bundle);

		return fragment;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setMultilineLines(editText);
		fitDialog(getDialog());

		InputMethodUtils.showSoftInput(getActivity(), editText);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setMultilineLines(editText);
		fitDialog(getDialog());
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Read here because onCreateDialog runs before onCreateView, which puts expectedText into
		// the field.
		expectedText = getArguments().getString("inputText", "");
		
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setCanceledOnTouchOutside(false);
		// requestFeature must be called before the window content is set, which happens later when
		// the inflated view is attached.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		dialog.setOnKeyListener(new Dialog.OnKeyListener() {
	        @Override
	        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	            // Handling the release and returning true keeps back from cancelling the dialog
	            // directly; it goes through checkAndConfirm instead.
	            if (event.getAction() == KeyEvent.ACTION_UP) {
	                if (keyCode == KeyEvent.KEYCODE_BACK) {
	                	checkAndConfirm();
	                	return true;
	                }
	            }
	            return false;
	        }
	    });
		
		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		dialogView = inflater.inflate(R.layout.mrsw_dialog_input_editor_note, container);

		editText = (AppCompatEditText) dialogView.findViewById(R.id.mrsw_edittext_input);
		editText.setText(expectedText);

		toolbar = (Toolbar) dialogView.findViewById(R.id.mrsw_widget_toolbar);
		toolbar.setTitle(R.string.mrsw_editor_dialog_title_note);
		
		toolbar.inflateMenu(R.menu.mrsw_dialog_input_editor_note);
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (listener != null) {
					// Because the text is written into the arguments bundle, the listener gets
					// every original argument plus the edited text under the key it was read from.
					getArguments().putString("inputText", editText.getText().toString());
					listener.onDialogResult(getArguments(), Activity.RESULT_OK);
				}
				// Dismisses even when no listener is set, in which case the edited text goes
				// nowhere.
				dismissAllowingStateLoss();
				return true;
			}
		});

		toolbar.setNavigationIcon(ColorHelper.tintDrawableWith(getContext(), R.drawable.mrsw_menu_close, R.color.mrsw_colorPrimary));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkAndConfirm();
			}
		});
		
		return dialogView;
	}
}
