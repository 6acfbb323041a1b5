/*
 * Shows one article's detail page: cover, title, summary, description, chapters and action buttons
 * whose labels and targets depend on purchase and download state. onCreateView finds the article
 * by the "issueId" and "index" arguments. It then stores the article's id in the field and writes
 * it back into the arguments under "issueId", so every later handleAction call carries that id.
 * The enter transition is held in onCreate and released when the cover image loads or fails.
 * onViewCreated binds the buttons once the view exists, and refresh rebinds them later.
 */
package app.articles;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import jp.co.dalvozo.common.layout.ExtendedExpandableLayout;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.ractive.lesnouvellesesthetiques.R;

import app.common.DisplayUtils;



import app.model.Issue;



import app.base.LayoutUtils;
import app.base.MainBaseActivity;

import app.navigation.ArticleNavigator;

import app.storage.PurchaseUtils;

import app.store.AppStore;
import app.store.Catalog.ArticleList.Article;

public class ArticleDetailFragment extends Fragment {

    /**
     * Stays null when the article lookup fails, which tells onViewCreated and bindArticle to skip
     * all button and expand-toggle binding.
     */
    private String articleId;
    /**
     * Set in onAttach only when the host is a MainBaseActivity; every click handler checks it for
     * null and does nothing without it.
     */
    private ArticleNavigator  navigator;

    /**
     * The args must carry "issueId" and "index"; onCreateView reads them with no null check on the
     * bundle.
     */
    public static ArticleDetailFragment newInstance(Bundle args) {
        ArticleDetailFragment fragment = new ArticleDetailFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Looks up the article again by its stored id, so button state reflects AppStore at the time
     * of each call, not at view creation.
     */
    private void bindArticle(View view) {
        if (!TextUtils.isEmpty(articleId)) {
            Issue article = AppStore.getInstance().findIssue(articleId);
            if (article != null)
                bindButtons(view, article);
        }
    }

    /**
     * Picks one of three layouts. If purchased, the main button reads (code 2) and the sub button
     * downloads (code 3), or is hidden once downloaded. If not purchased but free, the sub button
     * reads (2) and the main button gets (5). Otherwise the sub button is hidden and the main
     * button purchases (8). Each listener passes the fragment arguments, which by now hold the
     * article id under "issueId".
     */
    private void bindButtons(View view, Issue issue) {
        View scrollView = view.findViewById(com.google.android.material.R.id.scrollView);
        // Scrolls to the top each time the buttons are rebound, including through refresh.
        scrollView.scrollTo(0, 0);

        AppCompatButton button1 = (AppCompatButton) view.findViewById(R.id.button_action_main);
        AppCompatButton button2 = (AppCompatButton) view.findViewById(R.id.button_action_sub);
        button2.setVisibility(View.VISIBLE);

        if (PurchaseUtils.isPurchased(articleId)) {
            button1.setText(R.string.action_read);
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (navigator != null)
                        navigator.onNavigate(2, getArguments());
                }
            });

            button2.setText(R.string.action_download);
            if (!(AppApplication.getViewerManager().isDownloaded(issue.getIssueId()))) {
                button2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (navigator != null)
                            navigator.onNavigate(3, getArguments());
                    }
                });
            } else {
                button2.setVisibility(View.GONE);
            }
        } else {
            if (issue.isFree()) {
                button2.setText(R.string.action_read);
                button2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (navigator != null)
                            navigator.onNavigate(2, getArguments());
                    }
                });

                button1.setText(R.string.action_get);
                button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (navigator != null)
                            navigator.onNavigate(5, getArguments());
                    }
                });
            } else {
                button2.setVisibility(View.GONE);

                button1.setText(R.string.action_purchase);
                button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (navigator != null)
                            navigator.onNavigate(8, getArguments());
                    }
                });
            }
        }
    }

    /**
     * Does nothing before the view exists or after it is gone. Otherwise it redoes the purchase
     * and download checks and resets the buttons.
     */
    public void refresh() {
        View v = getView();
        if (v != null)
            bindArticle(v);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast takes for granted that every MainBaseActivity implements ArticleNavigator. A
        // host of another type leaves navigator null.
        if (context instanceof MainBaseActivity)
            navigator = (ArticleNavigator) context;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        View view = getView();
        if (view != null) {
            Point size = DisplayUtils.getScreenSize(getActivity());
            // Wider than tall counts as landscape and shows the side spacers. Portrait removes
            // them with GONE so they take no space. This repeats the check in onCreateView with
            // the new screen size.
            if (size.x > size.y) {
                view.findViewById(R.id.view_space_left).setVisibility(View.VISIBLE);
                view.findViewById(R.id.view_space_right).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.view_space_left).setVisibility(View.GONE);
                view.findViewById(R.id.view_space_right).setVisibility(View.GONE);
            }

            View cover = view.findViewById(R.id.image_cover);
            // Resizes the cover for the new screen size, the same way onCreateView first sized it.
            LayoutUtils.layoutGridItem(size.x, size.y, cover);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // The enter transition waits for the cover image; the image request listener in
        // onCreateView is what starts it again.
        postponeEnterTransition();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.bar_common_share, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String issueId = getArguments().getString("sourceIssueId", getArguments().getString("issueId"));
        int index = getArguments().getInt("index");

        // Returns null when the index is out of range for the issue, and that selects the error
        // layout below.
        final Article article = AppStore.getInstance().getArticle(issueId, index);
        View view;
        if (article != null) {
            articleId = article.getId();
            // Replaces the issue id in the arguments with the article's own id. The bundle passed
            // to handleAction from bindButtons therefore names the article.
            getArguments().putString("sourceIssueId", issueId);
            getArguments().putString("issueId", articleId);

            view = inflater.inflate(R.layout.fragment_main_articles, container, false);

            TextView title = (TextView) view.findViewById(R.id.text_title);
            title.setText(article.getTitle());

            ImageView cover = (ImageView) view.findViewById(R.id.image_cover);

            Point size = DisplayUtils.getScreenSize(getActivity());
            if (size.x > size.y) {
                view.findViewById(R.id.view_space_left).setVisibility(View.VISIBLE);
                view.findViewById(R.id.view_space_right).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.view_space_left).setVisibility(View.GONE);
                view.findViewById(R.id.view_space_right).setVisibility(View.GONE);
            }

            // The cover tap builds a separate bundle of parentName, title, image URL and date and
            // navigates with code 0, passing the tapped cover as the view.
            cover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (navigator != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("parentName", getArguments().getString("parentName"));
                        bundle.putString("issueTitle", article.getTitle());
                        bundle.putString("url", article.getImageUrl());
                        bundle.putString("date", article.getDate());

                        navigator.openDetailScreen(0, bundle, v);
                    }
                }
            });

            LayoutUtils.layoutGridItem(size.x, size.y, cover);

            // Resume the postponed enter transition once the cover has loaded or failed to load.
            // Failure also resumes the transition, so a cover that won't load never leaves the
            // screen stuck waiting.
            AppApplication.getImageLoader().loadForTransition(this, article.getImageUrl(), article.getDate(), cover);

            TextView summary = (TextView) view.findViewById(R.id.text_summary);
            summary.setText(article.getSummary());

            TextView desc = (TextView) view.findViewById(R.id.text_description);
            desc.setText(article.getDescription(getContext()));

            String chapters = article.getChapters();
            // An article with no chapters hides the whole chapters block rather than showing an
            // empty heading.
            if (TextUtils.isEmpty(chapters)) {
                view.findViewById(R.id.layout_chapters).setVisibility(View.GONE);
            } else {
                TextView tv = (TextView) view.findViewById(R.id.text_chapters);
                tv.setText(chapters);
            }
        } else {
            // In this layout articleId is still null, so onViewCreated skips the views that exist
            // only in the article layout.
            view = inflater.inflate(R.layout.fragment_empty_with_text, container, false);

            TextView text = (TextView) view.findViewById(R.id.empty_view_text);
            text.setText(R.string.message_failed_load_item);
        }

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home item is consumed here and returns true; all other items go to the default
        // handling.
        if (id == android.R.id.home) {
            androidx.core.app.ActivityCompat.finishAfterTransition(getActivity());

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Binding needs the full article layout, which exists only when onCreateView found the
        // article.
        if (articleId != null) {
            bindArticle(view);

            ExtendedExpandableLayout expandable = (ExtendedExpandableLayout) view.findViewById(R.id.layout_expandable);
            AppCompatButton button = (AppCompatButton) view.findViewById(R.id.button_expand_collapse);
            // Connects the expand/collapse button to the expandable layout with the flag set to
            // true.
            LayoutUtils.bindExpandToggle(expandable, button, true);
        }
    }
}
