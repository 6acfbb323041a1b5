/*
 * Marker interface adding nothing to PageChangeListener's single callback.
 */
package jp.co.dalvozo.viewer;

public interface ExtendedPageListener extends PageChangeListener
{
}
