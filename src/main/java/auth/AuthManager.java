package auth;

/**
 * What every answer of the page-tweet server carries: whether the call succeeded.
 */
public class AuthManager {
    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
