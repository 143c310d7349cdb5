/**
 * Stand-in for the SMS billing service that the purchase prompt asks (StoryScene.promptPurchase).
 * The service itself is not rebuilt: this answers unpaid. Only a test's own call to setPaid may
 * make it answer paid; nothing in the game calls setPaid.
 */
public final class CodeChecker {
    private static boolean paid = false;

    private CodeChecker() {
    }

    /** Sends the purchase request for the given service code and price; true when it is paid. */
    public static boolean check(String serviceCode, int price) {
        return paid;
    }

    /** For tests only. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }
}
