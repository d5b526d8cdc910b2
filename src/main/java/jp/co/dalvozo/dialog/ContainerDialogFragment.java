/*
 * Hosts one child fragment under a toolbar with a tinted close icon, chosen by the integer "type"
 * argument, and acts as the DialogListener for dialogs raised from its list selector child. On
 * RESULT_OK it saves the chosen index into the ListSelectorFragment, forwards the bundle to its
 * own listener tagged with type 601 and action 222, and dismisses itself. Any other result, or a
 * dialog closed without a result, makes the selector restore its previous selection. The width is
 * readjusted after creation and on each configuration change.
 */
package jp.co.dalvozo.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import jp.co.dalvozo.common.support.ColorHelper;
import jp.co.dalvozo.library.R;

public class ContainerDialogFragment extends BaseDialogFragment implements BaseDialogFragment.DialogListener {
	public static final String TAG = "e";

	/**
	 * Same as newInstance, but also records a target fragment with request code 0.
	 */
	public static ContainerDialogFragment newInstanceWithTarget(Bundle bundle, Fragment target) {
		ContainerDialogFragment fragment = new ContainerDialogFragment();
		fragment.setArguments(bundle);
		fragment.setTargetFragment(target, 0);
		
		return fragment;
	}
	
	public static ContainerDialogFragment newInstance(Bundle bundle) {
		ContainerDialogFragment fragment = new ContainerDialogFragment();
		fragment.setArguments(bundle);
		
		return fragment;
	}
	
	@Override
	public void onDialogResult(Bundle bundle, int result) {
		if (result == Activity.RESULT_OK) {
			// A missing "index" key selects entry 0.
			int action = bundle.getInt("index", 0);
			ListSelectorFragment fragment = (ListSelectorFragment)getChildFragmentManager().findFragmentByTag(ListSelectorFragment.TAG);
			fragment.saveSelection(action);

			if (listener != null) {
				// The incoming bundle itself is modified before forwarding, so it holds type 601
				// and action 222 after this call.
				bundle.putInt("type", 601);
				bundle.putInt("action", 222);
				listener.onDialogResult(bundle, Activity.RESULT_OK);
			}

			// dismissAllowingStateLoss lets the dismissal go through even after the state has been
			// saved.
			dismissAllowingStateLoss();
		} else {
			ListSelectorFragment fragment = (ListSelectorFragment)getChildFragmentManager().findFragmentByTag(ListSelectorFragment.TAG);
			fragment.restoreSelection();
		}
	}

	@Override
	public void onDialogClosed(String from) {
		ListSelectorFragment fragment = (ListSelectorFragment)getChildFragmentManager().findFragmentByTag(ListSelectorFragment.TAG);
		fragment.restoreSelection();
	}
	
	@Override
	public void onDestroyDialog(View view) {
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adjustDialogWidth(getDialog());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		adjustDialogWidth(getDialog());
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		dialogView = View.inflate(getActivity().getBaseContext(), R.layout.mrsw_common_container_with_actionbar, container);
		toolbar = (Toolbar) dialogView.findViewById(R.id.mrsw_widget_toolbar);
		toolbar.setNavigationIcon(ColorHelper.tintDrawableWith(getContext(), R.drawable.mrsw_menu_close, R.color.mrsw_colorPrimary));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissAllowingStateLoss();
			}
		});
		
		// A missing title leaves the toolbar title empty.
		String title = getArguments().getString("title", "");
		toolbar.setTitle(title);

		int type = getArguments().getInt("type", 0);
		
		// the dialog type selects the child fragment shown in the container
		switch(type) {
			case 601:
				// This commit runs on every view creation with no first-creation check, so a
				// restored child is replaced by a new instance.
				getChildFragmentManager().beginTransaction().replace(R.id.mrsw_layout_container, ListSelectorFragment.newInstance(), ListSelectorFragment.TAG).commit();
				break;
			case 611:
				getChildFragmentManager().beginTransaction().replace(R.id.mrsw_layout_container, CompositionDirectionFragment.newInstance(), CompositionDirectionFragment.TAG).commit();
				break;
			case 612:
				getChildFragmentManager().beginTransaction().replace(R.id.mrsw_layout_container, CompositionColorFragment.newInstance(), CompositionColorFragment.TAG).commit();
				break;
			// Unknown types, including the default 0, leave the container empty.
			default:
				break;
		}

		return dialogView;
	}
}
