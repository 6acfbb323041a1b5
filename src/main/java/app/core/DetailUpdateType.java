package app.core;

/**
 * What a detail screen asks the shelf to update when it returns.
 */
public enum DetailUpdateType {
    purchase, updateTab
}
