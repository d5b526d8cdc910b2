/*
 * Shows the help screen by placing a HelpTabFragment in a shared container layout under an action
 * bar with a back indicator. EventLogger records a "help" menu start when the screen opens and
 * each time its window regains focus. It records an end when focus is lost (flag true) or when the
 * screen closes (flag false). Back, home-up and setResultAndFinish all close through the same
 * path, so the end is logged before finish.
 */
package jp.co.dalvozo.library;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import jp.co.dalvozo.common.support.ColorHelper;
import jp.co.dalvozo.help.HelpTabFragment;
import jp.co.dalvozo.viewer.log.EventLogger;

public class MrswActivityHelp extends BaseActivity {
//==================================================
//■ static values
//--------------------------------------------------
	private final static String TAG = MrswActivityHelp.class.getSimpleName();

//==================================================
//■ command methods
//--------------------------------------------------
	@Override
	protected void setResultAndFinish(Bundle args) {
		super.setResultAndFinish(args);

		// The false flag marks a real exit; focus loss logs with true instead.
		EventLogger.logMenuEnd(getApplicationContext(), null, false);
		finish();
	}

//==================================================
//■ overrided methods
//--------------------------------------------------
	@Override
	public void onBackPressed() {
		// Back passes no result bundle, so only the log end and finish take place.
		setResultAndFinish(null);
	}

//==================================================
//■ ライフサイクル
//--------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mrsw_common_container);

		// インスタンスが無い場合は終了
		if (LibraryManager.getInstance() == null) {
			// The return matters: without it the screen would go on to log a start and attach a
			// fragment while already finishing.
			finish();
			return;
		}

		// ログの出力(ヘルプ画面の開始)
		EventLogger.logMenuStart(getApplicationContext(), "help");

		// バーの設定
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setTitle(R.string.mrsw_activity_title_help);
			bar.setHomeAsUpIndicator(ColorHelper.tintDrawable(getApplicationContext(), R.drawable.mrsw_menu_back));
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setDisplayShowHomeEnabled(true);
			bar.setElevation(0.0F);
		}

		// フラグメントの登録
		if (savedInstanceState == null) {
			// On recreation the fragment manager restores the existing HelpTabFragment, so
			// replacing it again would build a second instance.
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.mrsw_layout_container, HelpTabFragment.newInstance(),
							HelpTabFragment.TAG)
					.commit();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

//--------------------------------------------------

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home-up is treated exactly like back.
			onBackPressed();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// A dialog or another window on top ends the log entry, and regaining focus starts a new
		// one, so time off-screen is not counted.
		if (hasFocus) {
			EventLogger.logMenuStart(getApplicationContext(), "help");
		} else {
			EventLogger.logMenuEnd(getApplicationContext(), null, true);
		}
	}
}
