// Stand-in for the billing SDK that PaymentScreen calls; no purchase is ever made. It answers unpaid.
package billing.pay;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Holds only the members PaymentScreen calls. pay answers unpaid unless a test has called
 * setAnswerPaid(true) itself; nothing in the game calls it.
 */
public final class PayService {
    private static boolean answerPaid = false;
    private int price;

    private PayService() {
    }

    public static PayService create(MIDlet midlet, String productCode, String channelId) {
        return new PayService();
    }

    public static void setAnswerPaid(boolean paid) {
        answerPaid = paid;
    }

    public void init() {
        price = 0;
    }

    /**
     * Charges amount when the answer is paid; otherwise nothing is charged.
     */
    public boolean pay(Displayable display, String description, int amount, boolean confirm) {
        price = answerPaid ? amount : 0;
        return answerPaid;
    }

    public int getPrice() {
        return price;
    }
}
