package app.navigation;

/**
 * The screen that shows the shelf of owned issues, and so decides how its issues are grouped for
 * the fast-scroll labels.
 */
public interface ShelfDisplayOptions {
}
