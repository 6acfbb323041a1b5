/*
 * Declares a final class with no members, so it holds no state and nothing can extend it.
 */
package jp.co.dalvozo.library;

public final class EmptyMarker {
}
