package app.dialog;

/**
 * What a purchase page asks of the dialog it is in: restore purchases (action 1), show the
 * digital-ID sign-up page (action 2), or sign a digital ID in on the web.
 */
public interface PurchaseDialogListener {
    void onPurchaseAction(int action);

    void onDigitalIdRequested();
}
