/*
 * Shows the second start-up page, which offers signing in or continuing without it. Both buttons
 * hand StartUpActivity a bundle with agree=true. The sign-in button returns that bundle only after
 * a successful Google sign-in, while the other button returns it at once. The position dot marks
 * index 1 of 2.
 */
package jp.co.dalvozo.newsstand.feature.startup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import jp.co.dalvozo.common.widgets.MrswPositionDot;
import jp.ractive.lesnouvellesesthetiques.R;

public class StartUpLoginFragment extends Fragment
{
	/**
	 * The agreement page passes this tag when it replaces itself with this fragment.
	 */
	protected static final String TAG = "a";

	public StartUpLoginFragment()
	{
	}

	public static StartUpLoginFragment newInstance()
	{
		return new StartUpLoginFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_activity_start_up_login, container, false);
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

		view.findViewById(R.id.button_start_with_login).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The click does nothing unless the fragment is attached to StartUpActivity, whose
				// methods the calls below need.
				if(getActivity() != null && getActivity() instanceof StartUpActivity)
				{
					// These extras end the activity once sign-in succeeds.
					Bundle extras = new Bundle();

					extras.putBoolean("agree", true);

					((StartUpActivity)getActivity()).startSignIn(extras);
				}
			}
		});
		view.findViewById(R.id.button_start_without_login).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(getActivity() != null && getActivity() instanceof StartUpActivity)
				{
					Bundle extras = new Bundle();

					// This is the same bundle as the sign-in path, so the caller sees agree=true
					// either way.
					extras.putBoolean("agree", true);

					((StartUpActivity)getActivity()).finishWithResult(extras);
				}
			}
		});

		MrswPositionDot dot = (MrswPositionDot)view.findViewById(R.id.position_dot);

		dot.setCount(2);
		dot.setCurrentPosition(1);
	}
}
