/*
 * Declares no members of its own, so all behavior comes from BaseActionHandler.
 */
package jp.co.dalvozo.newsstand.network;

import app.plugin.BaseActionHandler;

public class NewsstandAppGlideModule extends BaseActionHandler {
}
