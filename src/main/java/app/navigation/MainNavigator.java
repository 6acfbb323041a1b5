package app.navigation;

/**
 * The activity that hosts the newsstand's main screen, which can be told to refresh it.
 */
public interface MainNavigator {
    void refreshMainFragment();
}
