/*
 * Shows a back issue's details in a BackIssueFragment, under a toolbar whose subtitle is
 * "parentName" from the launch Bundle. start passes the Bundle under "bundle" and launches for a
 * result, and this activity uses that result to tell the caller what changed. A completed purchase
 * finishes the screen with DetailUpdateType.purchase. A refresh reloads the fragment and leaves
 * updateTab as the result for whenever the screen later closes.
 */
package jp.co.dalvozo.newsstand.main.issue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.ui.issues.BackIssueFragment;

import app.base.MainBaseActivity;

import app.core.DetailUpdateType;

import jp.ractive.lesnouvellesesthetiques.R;

public class BackIssueDetailsActivity extends MainBaseActivity {

    private static Intent createIntent(Context context, Bundle args){
        Intent intent = new Intent(context, BackIssueDetailsActivity.class);
        intent.putExtra("bundle", args);
        return intent;
    }

    public static void start(Activity activity, int requestCode, Bundle args) {
        Intent intent = createIntent(activity, args);
        ActivityCompat.startActivityForResult(activity, intent, requestCode, null);
    }

    @Override
    public void onPurchaseComplete() {
        Intent intent = new Intent();
        intent.putExtra("detail_after_type", DetailUpdateType.purchase);
        setResult(Activity.RESULT_OK, intent);

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_with_actionbar);

        Bundle args = getIntent().getBundleExtra("bundle");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setTitle(R.string.app_name);

            // args must not be null here: a launch without the "bundle" extra makes this getString
            // call throw a NullPointerException.
            String mstrTabDisplayName = args.getString("parentName");
            actionBar.setSubtitle(mstrTabDisplayName);
        }

        // Only on first creation; after recreation the restored fragment is kept instead of being
        // replaced by a new one.
        if (savedInstanceState == null) {
            BackIssueFragment fragment = BackIssueFragment.newInstance(args);
            FragmentManager manager = getSupportFragmentManager();
            manager.beginTransaction()
                    .replace(com.google.android.material.R.id.container, fragment, "BIssueDetailsFragment")
                    .commit();
        }
    }

    @Override
    public void refreshMainFragment() {
        FragmentManager fgm = getSupportFragmentManager();
        // The fragment is looked up by container id, not by the tag given in onCreate, so renaming
        // that tag does not affect this lookup.
        Fragment fragment = fgm.findFragmentById(com.google.android.material.R.id.container);

        if(fragment != null && (fragment instanceof BackIssueFragment)) {
            BackIssueFragment fg = (BackIssueFragment) fragment;
            fg.loadContent();
        }

        // The result is recorded without finishing. A later onPurchaseComplete overwrites it with
        // the purchase type, so the caller sees only the last one.
        Intent intent = new Intent();
        intent.putExtra("detail_after_type", DetailUpdateType.updateTab);
        setResult(Activity.RESULT_OK, intent);
    }
}
