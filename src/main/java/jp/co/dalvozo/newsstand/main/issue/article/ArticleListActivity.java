/*
 * Lists a parent's articles in an ArticleListFragment, with "parentName" from the launch Bundle as
 * the toolbar title. start hands the Bundle over under "bundle" with a plain startActivity, so the
 * caller gets no result back. This class also overrides no refresh method.
 */
package jp.co.dalvozo.newsstand.main.issue.article;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import app.base.MainBaseActivity;

import app.articles.ArticleListFragment;

import jp.ractive.lesnouvellesesthetiques.R;

public class ArticleListActivity extends MainBaseActivity {

    private static Intent createIntent(Context context, Bundle args){
        Intent intent = new Intent(context, ArticleListActivity.class);
        intent.putExtra("bundle", args);
        return intent;
    }

    /**
     * Takes no request code, since this screen is not started for a result.
     */
    public static void start(Activity activity, Bundle args) {
        Intent intent = createIntent(activity, args);
        activity.startActivity(intent);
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

            // The "bundle" extra must be present; null args would make this call throw a
            // NullPointerException.
            String title = args.getString("parentName");
            actionBar.setTitle(title);
            actionBar.setSubtitle(R.string.title_articles);
        }

        // Only on first creation; after recreation the fragment manager has already restored the
        // list fragment.
        if (savedInstanceState == null) {
            ArticleListFragment fragment = ArticleListFragment.newInstance(args);
            FragmentManager manager = getSupportFragmentManager();
            manager.beginTransaction()
                    .replace(com.google.android.material.R.id.container, fragment, "ArticleListFragment")
                    .commit();
        }
    }
}
