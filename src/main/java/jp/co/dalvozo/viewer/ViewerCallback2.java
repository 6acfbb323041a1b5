/*
 * Declares three callbacks: stop, page selection by position, and RegionData item selection.
 */
package jp.co.dalvozo.viewer;


public interface ViewerCallback2 {
    void onStop();
    void onPageSelected(int position);
    void onItemSelected(RegionData item);
}
