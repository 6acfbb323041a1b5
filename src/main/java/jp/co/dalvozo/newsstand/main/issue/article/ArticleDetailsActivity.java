/*
 * Shows one article's details in an ArticleDetailFragment, titled with "parentName" from the
 * launch Bundle and given a fixed articles subtitle. start stores the Bundle under "bundle" and
 * launches for a result. onCreate adds the fragment under the tag "ArticleDetailsFragment", and
 * onPurchaseComplete finds it by that tag to refresh it. Unlike the back issue screen, a purchase
 * here keeps the screen open, and this class sets no result.
 */
package jp.co.dalvozo.newsstand.main.issue.article;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.articles.ArticleDetailFragment;

import app.base.MainBaseActivity;

import jp.ractive.lesnouvellesesthetiques.R;

public class ArticleDetailsActivity extends MainBaseActivity {

    private static Intent createIntent(Context context, Bundle args) {
        Intent intent = new Intent(context, ArticleDetailsActivity.class);
        intent.putExtra("bundle", args);
        return intent;
    }

    public static void start(Activity activity, int requestCode, Bundle args) {
        Intent intent = createIntent(activity, args);
        ActivityCompat.startActivityForResult(activity, intent, requestCode, null);
    }

    @Override
    public void onPurchaseComplete() {
        FragmentManager fgm = getSupportFragmentManager();

        Fragment fragment = fgm.findFragmentByTag("ArticleDetailsFragment");
        // Skipped when the fragment is not yet added or the tag belongs to another type; the tag
        // must match the one used in onCreate.
        if(fragment!=null && (fragment instanceof ArticleDetailFragment)) {
            ArticleDetailFragment fg = (ArticleDetailFragment)fragment;
            fg.refresh(); // リフレッシュ処理
        }
    }

    /** After a download the article's buttons are refreshed the same way. */
    @Override
    public void refreshMainFragment() {
        onPurchaseComplete();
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

            // Requires the "bundle" extra; with null args this getString call throws a
            // NullPointerException.
            String mstrIssueTitle = args.getString("parentName");
            actionBar.setTitle(mstrIssueTitle);
            actionBar.setSubtitle(R.string.category_articles);
        }

        // Only on first creation, so a recreated activity keeps its restored fragment.
        if (savedInstanceState == null) {
            ArticleDetailFragment fragment = ArticleDetailFragment.newInstance(args);
            FragmentManager manager = getSupportFragmentManager();
            manager.beginTransaction()
                    .replace(com.google.android.material.R.id.container, fragment, "ArticleDetailsFragment")
                    .commit();
        }
    }
}
