package app.navigation;

/**
 * Marks the activity that hosts the newsstand's main navigation.
 */
public interface MainNavigator {
}
