package server;

/**
 * Test support: records a purchase token as paid in the backend replacement, as Play would report
 * a payment to the real backend. Nothing outside the tests fills this record.
 */
public final class PaidPurchases {

    private PaidPurchases() {
    }

    public static void record(String purchaseToken) {
        synchronized (State.LOCK) {
            State.STATE.paidPurchases.add(purchaseToken);
        }
    }
}
