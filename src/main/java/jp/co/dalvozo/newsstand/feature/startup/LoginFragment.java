/*
 * Second start-up screen, shown after AgreementFragment, with two ways to continue that are both
 * handled by the hosting StartUpActivity. Signing in calls startSignIn and leaves the activity
 * open. Starting without login finishes the activity with an "agree" flag of true.
 */
package jp.co.dalvozo.newsstand.feature.startup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.dalvozo.common.widgets.MrswPositionDot;
import jp.ractive.newsstandhachimaruhero.R;

public class LoginFragment extends Fragment {
	
	/**
	 * Constants 
	 */
	protected static final String TAG = "a";

	// Constructors 
	/**
	 * @return A instance of {@link LoginFragment}
	 */
	public static LoginFragment newInstance() {
		return new LoginFragment();
	}
	
	public LoginFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_activity_start_up_login, container, false);
		
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		view.findViewById(R.id.button_start_with_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks are ignored when the fragment is detached or hosted by another activity,
				// because both actions are StartUpActivity methods.
				if (null != getActivity()
						&& getActivity() instanceof StartUpActivity) {
					Bundle data = new Bundle();
					data.putBoolean("agree", true);
					((StartUpActivity)getActivity()).startSignIn();
				}
			}
		});
		
		view.findViewById(R.id.button_start_without_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != getActivity()
						&& getActivity() instanceof StartUpActivity) {
					Bundle data = new Bundle();
					// A non-null bundle makes finishWithResult return RESULT_OK, with agree=true
					// as an extra for the caller.
					data.putBoolean("agree", true);
					((StartUpActivity)getActivity()).finishWithResult(data);
				}
			}
		});
		
		MrswPositionDot positionDot = (MrswPositionDot)view.findViewById(R.id.position_dot);

		positionDot.setCount(2);
		// Position 1 of 2 marks this as the step after the agreement screen.
		positionDot.setCurrentPosition(1);
	}

}
