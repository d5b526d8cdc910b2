/*
 * First screen of the start-up flow: it inflates the agreement layout and wires its buttons once
 * the view exists. Agreeing replaces this fragment with LoginFragment through AppNavigation. The
 * EULA and privacy-policy buttons are each hidden when BookLibrary has no value for them;
 * otherwise they open HelpFragment or the publisher id parsed as a Uri. This fragment and
 * LoginFragment set the same two-count position dot, at positions 0 and 1.
 */
package jp.co.dalvozo.newsstand.feature.startup;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.dalvozo.common.widgets.MrswPositionDot;
import jp.co.dalvozo.newsstand.app.AppNavigation;
import jp.co.dalvozo.newsstand.feature.help.HelpFragment;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.ractive.newsstandhachimaruhero.R;

public class AgreementFragment extends Fragment {
	
	/**
	 * Constants 
	 */
	protected static final String TAG = "b";

	/**
	 * @return A instance of {@link AgreementFragment}
	 */
	public static AgreementFragment newInstance() {
		return new AgreementFragment();
	}
	
	public AgreementFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself, and a view that already has a parent cannot be added again.
		View rootView = inflater.inflate(R.layout.fragment_activity_start_up_agreement, container, false);
		
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		view.findViewById(R.id.button_agree).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginFragment fragment = LoginFragment.newInstance();
				AppNavigation.replaceFragmentWithAnimation(getFragmentManager(), fragment, LoginFragment.TAG, true);
			}
		});
		
		// A null or empty agreement key hides the EULA button entirely, rather than leaving it
		// visible with no listener.
		if (TextUtils.isEmpty(BookLibrary.getInstance().getAgreementKey())) {
			view.findViewById(R.id.button_eula).setVisibility(View.GONE);
		}
		else {
			view.findViewById(R.id.button_eula).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putBoolean("showButton", false);
					HelpFragment eulaFragment = HelpFragment.newInstance(bundle);
					AppNavigation.replaceFragment(getFragmentManager(), eulaFragment, "EulaFragment");
				}
			});
		}
		
		// Kept final so the click listener can read it; it is parsed as a Uri only when the button
		// is clicked.
		final String publisherId = BookLibrary.getInstance().getPublisherId();
		
		if (TextUtils.isEmpty(publisherId)) {
			view.findViewById(R.id.button_privacy_policy).setVisibility(View.GONE);
		}
		else {
			view.findViewById(R.id.button_privacy_policy).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final Uri uri = Uri.parse(publisherId);
					AppNavigation.openCustomTabWithBack(getContext(), uri, false);
				}
			});
		}

		MrswPositionDot positionDot = (MrswPositionDot)view.findViewById(R.id.position_dot);

		// Count 2 matches LoginFragment, which marks position 1 where this screen marks position
		// 0.
		positionDot.setCount(2);
		positionDot.setCurrentPosition(0);
	}

}
