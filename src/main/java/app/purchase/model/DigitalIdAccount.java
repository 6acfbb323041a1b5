package app.purchase.model;

/**
 * A digital-ID account registered on this device.
 */
public class DigitalIdAccount {
    private final String accountName;

    public DigitalIdAccount(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountName() {
        return accountName;
    }
}
