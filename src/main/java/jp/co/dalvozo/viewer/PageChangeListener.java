/*
 * Single callback receiving the index of the page changed to.
 */
package jp.co.dalvozo.viewer;

public interface PageChangeListener
{
    void onPageChanged(int index);
}
