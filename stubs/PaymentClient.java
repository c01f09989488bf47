/**
 * Stand-in for the operator's SMS billing client. Billing is not rebuilt here: send reaches no
 * operator, so no fee is ever confirmed and isSent always answers false (unpaid).
 */
public class PaymentClient {
    static PaymentClient instance;

    public static PaymentClient getInstance() {
        if (instance == null) {
            instance = new PaymentClient();
        }
        return instance;
    }

    public void send(String serviceNumber, String feeCode) {
        System.out.println("Billing stand-in: no SMS sent to " + serviceNumber + " for " + feeCode);
    }

    public boolean isSent() {
        return false;
    }
}
