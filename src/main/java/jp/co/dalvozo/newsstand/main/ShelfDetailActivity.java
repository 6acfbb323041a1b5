/*
 * Shows a shelf detail screen: a toolbar with the app name and the shelf tab name, above a
 * ShelfDetailFragment built from the Bundle given to start. start puts that Bundle in the launch
 * intent under "bundle" and opens the screen for a result. onCreate reads the Bundle back and
 * hands it to the fragment. refreshMainFragment finds the fragment by the tag that onCreate gave
 * it and tells it to refresh.
 */
package jp.co.dalvozo.newsstand.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.issuelist.ShelfDetailFragment;

import app.base.MainBaseActivity;

import jp.ractive.lesnouvellesesthetiques.R;

public class ShelfDetailActivity extends MainBaseActivity {

    private static Intent createIntent(Context context, Bundle args){
        Intent intent = new Intent(context, ShelfDetailActivity.class);
        intent.putExtra("bundle", args);
        return intent;
    }

    /**
     * The request code comes back to the caller's onActivityResult, but this class never calls
     * setResult itself.
     */
    public static void start(Activity activity, int requestCode, Bundle args) {
        Intent intent = createIntent(activity, args);
        ActivityCompat.startActivityForResult(activity, intent, requestCode, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_with_actionbar);

        Bundle args = getIntent().getBundleExtra("bundle");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayShowTitleEnabled(true);
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setTitle(R.string.app_name);
            actionbar.setSubtitle(R.string.tab_name_shelf);
        }

        // Runs only on first creation. After recreation the fragment manager restores the existing
        // fragment, and a second replace would throw that restored fragment and its state away.
        if (savedInstanceState == null) {
            ShelfDetailFragment fragment = ShelfDetailFragment.newInstance(args);
            FragmentManager manager = getSupportFragmentManager();
            // The tag must stay equal to the one refreshMainFragment looks up, or refreshes are
            // silently skipped.
            manager.beginTransaction()
                    .replace(com.google.android.material.R.id.container, fragment, "ShelfDetailFragment")
                    .commit();
        }
    }

    @Override
    public void refreshMainFragment(){
        FragmentManager fgm = getSupportFragmentManager();

        Fragment fragment = fgm.findFragmentByTag("ShelfDetailFragment");
        // Does nothing when no fragment has this tag or it is of another type.
        if(fragment!=null && (fragment instanceof ShelfDetailFragment)) {
            ShelfDetailFragment fg = (ShelfDetailFragment)fragment;
            fg.refresh();
        }
    }
}
