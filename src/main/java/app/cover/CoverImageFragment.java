package app.cover;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.ractive.lesnouvellesesthetiques.R;

/**
 * An issue's cover at full size (arguments url and date). The image carries the cover transition
 * name, and the enter transition waits until it has loaded or failed.
 */
public class CoverImageFragment extends Fragment {

    public static CoverImageFragment newInstance(Bundle args) {
        CoverImageFragment fragment = new CoverImageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setTransitionName(getString(R.string.transition_name_cover_image));
        return imageView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        postponeEnterTransition();
        Bundle args = requireArguments();
        AppApplication.getImageLoader().loadForTransition(this, args.getString("url"), args.getString("date"), (ImageView) view);
    }
}
