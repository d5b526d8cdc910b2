/*
 * Hosts a back-issue detail screen: callers start it for a result with an args Bundle, which
 * travels under the "bundle" extra, supplies the toolbar subtitle and is handed to a
 * BackIssueFragment in the container. The base class's onReady and onClose callbacks report back
 * to the caller through a "detail_after_type" result extra, and onClose also ends the screen.
 */
package jp.co.dalvozo.newsstand.main.issue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import jp.co.dalvozo.newsstand.app.AppTypes;
import jp.co.dalvozo.newsstand.base.MainBaseActivity;
import jp.ractive.newsstandhachimaruhero.R;

public class BackIssueDetailsActivity extends MainBaseActivity
{
	private static Intent createIntent(Context context, Bundle args)
	{
		Intent i = new Intent(context, BackIssueDetailsActivity.class);
		// onCreate reads the arguments back from this same key, so the two must match.
		i.putExtra("bundle", args);
		
		return i;
	}

	public static void startForResult(Activity activity, int requestCode, Bundle args)
	{
		ActivityCompat.startActivityForResult(activity, BackIssueDetailsActivity.createIntent(activity, args), requestCode, null);
	}

	@Override
	public void onReady()
	{
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
		if (f != null && f instanceof BackIssueFragment)
			((BackIssueFragment) f).reloadContent();

		Intent intent = new Intent();
		intent.putExtra("detail_after_type", AppTypes.TabAction.updateTab);
		// The activity stays open here; if onClose runs later, its result replaces this one,
		// because only the last setResult before finish is delivered.
		setResult(RESULT_OK, intent);
	}
	
	@Override
	public void onClose()
	{
		Intent intent = new Intent();
		intent.putExtra("detail_after_type", AppTypes.TabAction.purchase);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_with_actionbar);
		
		Bundle args = getIntent().getBundleExtra("bundle");
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.app_name);
			actionBar.setSubtitle(args.getString("parentName"));
		}
		
		// Skipped on recreation because the fragment manager restores the existing fragment
		// itself, so replacing it again would build a second one.
		if (savedInstanceState == null)
			getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.container, BackIssueFragment.newInstance(args), "BIssueDetailsFragment")
			.commit();
	}
}
