/*
 * Composes and posts a short text tied to a page position. The toolbar shows the account screen
 * name from LibraryManager's viewer preferences and a post item that stays disabled until the text
 * is non-empty and within a length limit read from resources. Posting shows progress and calls
 * TweetApi.postTweet with the page id, a position string and the stored id. The reply arrives in a
 * TextListener callback: a successful parse reports RESULT_OK with the original arguments and
 * dismisses, while an empty reply or an unsuccessful response shows an OK dialog with the failure
 * message. Closing and back both go through checkAndConfirm.
 */
package jp.co.dalvozo.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import jp.co.dalvozo.common.listener.TextListener;
import jp.co.dalvozo.common.support.ColorHelper;
import jp.co.dalvozo.common.support.InputMethodUtils;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.tweet.TweetApi;
import jp.co.dalvozo.api.response.SimpleResponse;

public class TweetDialogFragment extends ConfirmDialog {
	public static final String TAG = "h";
	
	public static TweetDialogFragment newInstance(Bundle bundle) {
		TweetDialogFragment fragment = new TweetDialogFragment();
		fragment.setArguments(bundle);
		
		return fragment;
	}

	/**
	 * Set in onCreateDialog, which runs before onCreateView reads the screen name from it.
	 */
	private LibraryManager sessionManager;

	/**
	 * Loaded from resources in onCreateDialog; the text watcher compares the text length against
	 * it.
	 */
	private int maxLength = 0;
	/**
	 * Held so the text watcher can enable or disable posting as the text changes.
	 */
	private MenuItem postMenuItem;

	private void postTweet() {
		showProgress(false);

		String pageId = getArguments().getString("pageId", "");
		// For example, positionX 12.5 and positionY 40.0 give "12.5x40.0", and missing keys give
		// "0.0x0.0".
		String pos = String.format("%sx%s", getArguments().getFloat("positionX", 0.0F), getArguments().getFloat("positionY", 0.0F));

		TweetApi.postTweet(pageId, pos, editText.getText().toString(), sessionManager.getViewerPreferences().getTweetMortweetId(), new TextListener() {

            @Override
            public void onTextChanged(final String plainText) {
                // Progress is dismissed first, whatever the outcome of the reply.
                dismissProgress();

                Bundle args = new Bundle();
                // An empty reply is treated the same as a rejected post.
                if (TextUtils.isEmpty(plainText)) {
                    // error
                    args.putInt("action", 2);
                    args.putString("message",getString(R.string.mrsw_tweet_message_error_post_failed));
                    showOkDialog(args);
                } else {
                    SimpleResponse response = new SimpleResponse();
                    response.parse(plainText);
                    // Only on a positive result is the listener called, with the unchanged
                    // arguments, and the dialog closed; on failure the dialog stays open with the
                    // draft still in the field.
                    if (response.getSelected()) {
                        if (listener != null) {
                            listener.onDialogResult(getArguments(), Activity.RESULT_OK);
                        }
                        dismissAllowingStateLoss();
                    } else {
                        // error
                        args.putInt("action", 2);
                        args.putString("message",getString(R.string.mrsw_tweet_message_error_post_failed));
                        showOkDialog(args);
                    }
                }
            }

		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Rerun on configuration change as well, since the space available to the field and the
		// dialog changes with it.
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
		sessionManager = LibraryManager.getInstance();

        // Must be set before the view exists, because the text watcher created in onCreateView
        // reads it.
        maxLength = getResources().getInteger(R.integer.mrsw_tweet_max_length);

		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		dialog.setOnKeyListener(new Dialog.OnKeyListener() {
	        @Override
	        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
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
		dialogView = inflater.inflate(R.layout.mrsw_dialog_input_tweet, container);

		toolbar = (Toolbar) dialogView.findViewById(R.id.mrsw_widget_toolbar);
		toolbar.setTitle(R.string.mrsw_tweet_dialog_title_new);
        String screenName = sessionManager.getViewerPreferences().getTweetScreenName();
		toolbar.setSubtitle(String.format("@%s", screenName));

		toolbar.inflateMenu(R.menu.mrsw_dialog_input_tweet);
		postMenuItem = toolbar.getMenu().findItem(R.id.mrsw_action_post);
		// Starts disabled because the field starts empty; only the watcher below enables it again.
		postMenuItem.setEnabled(false);
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
                postTweet();
				return true;
			}
		});

        toolbar.setNavigationIcon(R.drawable.mrsw_menu_close);
        toolbar.setNavigationIcon(ColorHelper.tintDrawableWith(getContext(), R.drawable.mrsw_menu_close, R.color.mrsw_colorPrimary));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkAndConfirm();
			}
		});
		
        final TextInputLayout inputLayout = (TextInputLayout) dialogView.findViewById(R.id.mrsw_textinputlayout);
        editText = (AppCompatEditText) inputLayout.findViewById(R.id.mrsw_edittext_input);
        editText.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // For a limit of 140: empty text clears the error and disables posting; 1 to 140
            // characters clears the error and enables posting; 141 characters sets the error,
            // disables posting and returns early, so the error stays visible.
            @Override public void afterTextChanged(Editable s) {
                boolean isEnabled = false;
                if (TextUtils.isEmpty(s)) {
                } else {
                    if (maxLength < s.length()) {
                        inputLayout.setError(getString(R.string.mrsw_tweet_alert_exceeded_characters_count));
                        postMenuItem.setEnabled(false);
                        return;
                    }

                    isEnabled = true;
                }

                inputLayout.setError(null);
                postMenuItem.setEnabled(isEnabled);
            }
        });
		
		return dialogView;
	}
}
