/*
 * Holds one PageNavigationView in a public final field and is typed as a
 * TextSizeDialogFragment.Listener.
 */
package jp.co.dalvozo.viewer;

import app.settings.TextSizeDialogFragment;

public final class ViewerHolder implements TextSizeDialogFragment.Listener
{
    public final PageNavigationView viewer;

    public ViewerHolder(PageNavigationView viewer)
    {
        this.viewer = viewer;
    }
}
