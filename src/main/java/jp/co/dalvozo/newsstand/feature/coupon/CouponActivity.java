/*
 * Shows the coupon list screen: a toolbar with an up arrow and a reload menu item, plus the coupon
 * fragment, which is added on first creation. onClickCoupon opens a popup anchored to a tapped
 * coupon's code, and choosing any item in that popup shows the code in a long toast.
 */
package jp.co.dalvozo.newsstand.feature.coupon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import jp.ractive.newsstandhachimaruhero.R;

public class CouponActivity extends AppCompatActivity {
	private static final String TAG = "CouponActivity";

	private static Intent createIntent(Context context) {
		return new Intent(context, CouponActivity.class);
	}

	public static void start(Activity activity) {
		activity.startActivity(createIntent(activity));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_with_actionbar);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(R.string.feature_coupon);
		}

		// On a restore the fragment manager re-adds the saved fragment, so adding another here
		// would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, CouponFragment.newInstance())
					.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Any selection from this menu other than home falls through to the superclass in
		// onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.bar_common_reload, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public void onClickCoupon(View v)
	{
		// The code view is looked up inside the clicked view, so v must be a coupon row that
		// contains text_code.
		final TextView codeView = (TextView)v.findViewById(R.id.text_code);
		PopupMenu popupMenu = new PopupMenu(this, codeView);
		popupMenu.getMenuInflater().inflate(R.menu.popup_coupon, popupMenu.getMenu());
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				// Every popup item has the same effect, because the chosen menu item is not
				// inspected.
				Toast.makeText(getApplicationContext(), codeView.getText().toString(), Toast.LENGTH_LONG).show();
				return true;
			}
		});
		popupMenu.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
