/*
 * Builds the tweet settings page shown inside a TweetSettingsDialogFragment, and passes user
 * actions to that parent dialog instead of handling them here. onCreateView reads the viewer
 * preferences once, so the switch and the login or logout panel match the stored state. Switch
 * changes, login taps and logout taps each reach the parent only when the parent is that dialog
 * class; otherwise they are dropped. showLoggedOutState clears the stored tweet info and flips the
 * panels after a logout.
 */
package jp.co.dalvozo.dialog;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.LibraryManager;

public class TweetSettingsFragment extends android.support.v4.app.Fragment
{
	public static final String TAG = "u";
	
	public static TweetSettingsFragment newInstance(Bundle args)
	{
		TweetSettingsFragment fragment = new TweetSettingsFragment();
		fragment.setArguments(args);
		return fragment;
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		final LibraryManager libMan = LibraryManager.getInstance();
		View view = inflater.inflate(R.layout.mrsw_dialog_tweet_settings, container, false);
		
		// ツイートボタンの表示状態
		boolean isTweetEnabled = libMan.getViewerPreferences().isTweetEnabled();
		final SwitchCompat tweetSwitch = (SwitchCompat)view.findViewById(R.id.mrsw_switch_tweet);
		// The stored value is applied before the listener is attached, so this first setChecked
		// sends no change report to the parent.
		tweetSwitch.setChecked(isTweetEnabled);
		tweetSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				// getParentFragment is checked on every event rather than cached, so a page not
				// nested in the dialog ignores toggles except for the switch's own visual state.
				if (getParentFragment() instanceof TweetSettingsDialogFragment)
				{
					Bundle actionData = new Bundle();
					// The parent receives the new state under the key "enabled" and decides what
					// to persist.
					actionData.putBoolean("enabled", isChecked);
					((TweetSettingsDialogFragment)getParentFragment()).reportSettingsChange(actionData);
				}
			}
		});
		
		// ログインボタンのクリック
		((Button)view.findViewById(R.id.mrsw_button_login)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getParentFragment() instanceof TweetSettingsDialogFragment)
				{
					((TweetSettingsDialogFragment)getParentFragment()).reportSettingsClosed();
				}
			}
		});
		
		// ログアウトボタンのクリック
		((Button)view.findViewById(R.id.mrsw_button_logout)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No logout happens here; action id 44 is handed to the parent dialog, and the
				// panel swap is done separately by showLoggedOutState.
				if (getParentFragment() instanceof TweetSettingsDialogFragment)
				{
					((TweetSettingsDialogFragment)getParentFragment()).showActionById(44);
				}
			}
		});
		
		// ログイン状態
		if (libMan.getViewerPreferences().hasTweetScreenName())
		{
			// A stored screen name counts as logged in, so the logout panel is shown and the login
			// panel is removed from layout.
			view.findViewById(R.id.mrsw_layout_tweet_logout).setVisibility(View.VISIBLE);
			view.findViewById(R.id.mrsw_layout_tweet_login).setVisibility(View.GONE);
			
			ImageView avatarImage = (ImageView)view.findViewById(R.id.mrsw_image_avatar);
			TextView userName = (TextView)view.findViewById(R.id.mrsw_text_screen_name);
			
			avatarImage.setVisibility(View.GONE);
			// The avatar always stays hidden and the name gets an @ prefix; for example, a stored
			// name abc is displayed as @abc.
			userName.setText(String.format("@%s", libMan.getViewerPreferences().getTweetScreenName()));
		}
		else
		{
			view.findViewById(R.id.mrsw_layout_tweet_logout).setVisibility(View.GONE);
			view.findViewById(R.id.mrsw_layout_tweet_login).setVisibility(View.VISIBLE);
		}
		return view;
	}
    
	protected void showLoggedOutState()
	{
		// The stored info is cleared first, so preferences are reset even when the view is gone;
		// getView() returns null after the view is destroyed, and the panel swap is then skipped.
		LibraryManager.getInstance().resetTweetInfo();
		
		if (getView() != null)
		{
			getView().findViewById(R.id.mrsw_layout_tweet_logout).setVisibility(View.GONE);
			getView().findViewById(R.id.mrsw_layout_tweet_login).setVisibility(View.VISIBLE);
		}
		
		Toast.makeText(getContext(), R.string.mrsw_tweet_done_logout, Toast.LENGTH_SHORT).show();
	}
}
