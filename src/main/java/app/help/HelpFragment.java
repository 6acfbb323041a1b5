package app.help;

import android.os.Bundle;
import android.view.View;

import app.eula.EulaFragment;
import jp.co.dalvozo.newsstand.feature.help.HelpActivity;
import jp.ractive.lesnouvellesesthetiques.R;

/**
 * The newsstand's help screen: the licence terms under their help header, without the accept and
 * decline buttons of the start.
 */
public class HelpFragment extends EulaFragment {

    public static HelpFragment newInstance() {
        HelpFragment fragment = new HelpFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((HelpActivity) requireActivity()).setSubtitle(getString(R.string.help_eula_header));
    }
}
