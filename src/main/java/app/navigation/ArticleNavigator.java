package app.navigation;

import android.os.Bundle;
import android.view.View;

/**
 * Navigation that the host activity (MainBaseActivity) offers the shelf, article and search screens.
 */
public interface ArticleNavigator {
    void onNavigate(int where, Bundle args);

    void openDetailScreen(int tabType, Bundle args, View view);
}
