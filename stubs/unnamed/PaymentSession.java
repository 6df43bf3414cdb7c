package unnamed;

import java.util.Hashtable;

/**
 * Stand-in for the SMS activation (billing) service, which cannot be reached here. It contacts
 * nothing and always answers unpaid: send() ends the request with confirmed false and moves the
 * screen on to the result state 120. Only a test may set confirmed or accepted itself.
 */
public final class PaymentSession {
    public static boolean confirmed = false;
    public static boolean accepted = false;
    private static String infoText = "";
    private static Hashtable params = new Hashtable();

    public static String getInfoText() {
        return infoText;
    }

    public static void clearParams() {
        params.clear();
    }

    public static void setParam(String key, String value) {
        params.put(key, value);
    }

    public static void send() {
        confirmed = false;
        accepted = false;
        infoText = "激活未成功：尚未付费。";
        ChessScreen.switchTo(120);
    }
}
