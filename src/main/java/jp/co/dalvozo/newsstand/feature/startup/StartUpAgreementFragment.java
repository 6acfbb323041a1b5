/*
 * Shows the first start-up page, where agreeing replaces this page with the login page through
 * DisplayUtils.replaceFragment with true as its last argument. The EULA and privacy-policy buttons
 * appear only when AppStore supplies a non-empty URL for each. The position dot marks page 0 of 2.
 */
package jp.co.dalvozo.newsstand.feature.startup;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.eula.EulaFragment;

import jp.co.dalvozo.common.widgets.MrswPositionDot;
import jp.ractive.lesnouvellesesthetiques.R;

import app.store.AppStore;

import app.core.DisplayUtils;

public class StartUpAgreementFragment extends Fragment
{
	public static StartUpAgreementFragment newInstance()
	{
		return new StartUpAgreementFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_activity_start_up_agreement, container, false);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		view.findViewById(R.id.button_agree).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Fragment fragment = StartUpLoginFragment.newInstance();
				// The login fragment's TAG is passed as the tag for this transaction.
				DisplayUtils.replaceFragment(getFragmentManager(), fragment, StartUpLoginFragment.TAG, true);
			}
		});

		final String eulaUrl = AppStore.getInstance().getEulaUrl();

		if(TextUtils.isEmpty(eulaUrl))
		{
			// A null or empty URL hides the button, so no button appears that would have nothing
			// to open.
			view.findViewById(R.id.button_eula).setVisibility(View.GONE);
		}
		else
		{
			view.findViewById(R.id.button_eula).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Bundle args = new Bundle();

					// The EULA content comes from EulaFragment with these args, because eulaUrl is
					// not passed and only decides whether the button exists.
					args.putBoolean("showButton", false);

					Fragment fragment = EulaFragment.newInstance(args);
					DisplayUtils.showFragment(getFragmentManager(), fragment, "EulaFragment");
				}
			});
		}

		final String privacyPolicyUrl = AppStore.getInstance().getPrivacyPolicyUrl();

		if(TextUtils.isEmpty(privacyPolicyUrl))
		{
			view.findViewById(R.id.button_privacy_policy).setVisibility(View.GONE);
		}
		else
		{
			view.findViewById(R.id.button_privacy_policy).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// privacyPolicyUrl is final so the listener can capture it, and it is parsed
					// only when the button is tapped.
					Uri uri = Uri.parse(privacyPolicyUrl);
					DisplayUtils.openUri(getContext(), uri, false);
				}
			});
		}

		MrswPositionDot dot = (MrswPositionDot)view.findViewById(R.id.position_dot);

		// The flow has two pages, with agreement at index 0 and login at index 1.
		dot.setCount(2);
		dot.setCurrentPosition(0);
	}
}
