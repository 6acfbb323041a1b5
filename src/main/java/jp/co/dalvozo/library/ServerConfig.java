package jp.co.dalvozo.library;

/**
 * A message for the reader from the content side: text, button label and link.
 */
public class ServerConfig {
    final String message;
    final String button;
    final String url;

    public ServerConfig(String message, String button, String url) {
        this.message = message;
        this.button = button;
        this.url = url;
    }
}
