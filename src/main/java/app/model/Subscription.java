package app.model;

/**
 * A stored subscription or digital-ID credential: its type/product id and its token.
 */
public class Subscription {
    private final String id;
    private final String token;

    public Subscription(String id, String token) {
        this.id = id;
        this.token = token;
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }
}
