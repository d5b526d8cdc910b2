/*
 * Hosts the start-up flow. On first creation it places AgreementFragment in the container, and
 * fragments swapped in later move through the support fragment manager's back stack. The activity
 * reports to its caller through finishWithResult: RESULT_OK with extras when it is given data, and
 * RESULT_CANCELED otherwise. Google sign-in starts on demand in startSignIn, which builds a
 * GoogleApiClient once and launches the sign-in intent with request code 9001. onActivityResult
 * then passes the matching result to handleSignInResult.
 */
package jp.co.dalvozo.newsstand.feature.startup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import jp.ractive.newsstandhachimaruhero.R;

public class StartUpActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Constants 
	 */
	private static final String TAG = "StartUpActivity";

	// private fields
    private GoogleApiClient googleApiClient;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_with_actionbar);
		
		// Stops a touch outside the window from finishing the activity, which would bypass
		// finishWithResult.
		setFinishOnTouchOutside(false);

		// Set up the action bar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
        	actionBar.setDisplayShowTitleEnabled(true);
	        actionBar.setDisplayHomeAsUpEnabled(false);
    	    actionBar.setTitle(R.string.app_name);
        }

        // On recreation the fragment manager restores its fragments itself, so adding here again
        // would stack a second AgreementFragment.
        if (null == savedInstanceState) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, AgreementFragment.newInstance()).commit();
        }
        
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	
	/**
	 * Sets the title and a display flag of the action bar.
	 * 
	 * @param title Title
	 * @param visible Display flag
	 */
	public void updateActionBar(String title, boolean visible) {
		if (null != getSupportActionBar()) {
			getSupportActionBar().setTitle(title);
			getSupportActionBar().setDisplayHomeAsUpEnabled(visible);
		}
	}
    
    /**
     * Start "Sign in" ui flow.
     */
    protected void startSignIn() {
        Log.d(TAG, "startSignIn");
        // The client is built on the first sign-in only and reused after that. enableAutoManage
        // ties its connection to this activity's lifecycle and sends connection failures to
        // onConnectionFailed.
        if (googleApiClient == null) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();
            googleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        // 9001 is the request code that onActivityResult checks; results with any other code are
        // not handled there.
        startActivityForResult(signInIntent, 9001);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "requestCode:" + requestCode);
        Log.d(TAG, "resultCode:" + resultCode);

        if (requestCode == 9001) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            Log.d(TAG, "result.getSignInAccount:" + result.getSignInAccount());
            Log.d(TAG, "result.getStatus:" + result.getStatus());

            handleSignInResult(result);
        }
    }

    private void handleSignInResult(GoogleSignInResult result) {
        Log.d(TAG, "handleSignInResult:" + result.isSuccess());
        // On success the account fields are only written to the debug log; no result is set here
        // and the activity stays open.
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            Log.d(TAG, "GoogleSignInAccount.getId:" + acct.getId());
            Log.d(TAG, "GoogleSignInAccount.getDisplayName:" + acct.getDisplayName());
            Log.d(TAG, "GoogleSignInAccount.getEmail:" + acct.getEmail());
            Log.d(TAG, "GoogleSignInAccount.getAccount().name:" + acct.getAccount().name);
            Log.d(TAG, "GoogleSignInAccount.getAccount().type:" + acct.getAccount().type);

        }
    }

	protected void finishWithResult(Bundle data) {
    	// A null bundle, which is what onBackPressed passes, gives RESULT_CANCELED with no intent
    	// data.
    	if (null != data) {
    		Intent resultIntent = new Intent().putExtras(data);
    		setResult(RESULT_OK, resultIntent);
    	}
    	else {
    		setResult(RESULT_CANCELED);
    	}
    	
    	finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
			// The Up arrow behaves exactly like Back: it pops a fragment or cancels the activity.
			case android.R.id.home:
				onBackPressed();
				
                return true;
            }
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Each Back press pops one back-stack entry. Only when the stack is empty does the
		// activity finish, as cancelled.
		if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
			getSupportFragmentManager().popBackStack();
		}
		else {
			finishWithResult(null);
		}
	}

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
    }
}
