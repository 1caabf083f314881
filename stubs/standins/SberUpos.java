/*
 * Stand-in for the Sber UPOS app's bound service (ru.sberbank.uposdroidclient/.aidl.UposClientAidlService),
 * a bank terminal that can't be had here. On startPayment or startRefund it prints a slip through
 * onPrintCheck, waits for printCompleted and, when the app accepts the slip, reports
 * onTransactionCompleted with the RRN; a declined card gives an "ОТКАЗ" slip. It keeps its payments
 * and declines a refund of an RRN it doesn't hold or over that payment's amount. On
 * startReconciliation it prints a "Сверка итогов" slip and reports onReconciliationCompleted.
 */
package standins;

import android.os.RemoteException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.sberbank.uposdroidclient.UposClientAidlInterface;
import ru.sberbank.uposdroidclient.UposClientCallbackListener;

public class SberUpos extends UposClientAidlInterface.Stub {
    public static final String CARD = "Visa Credit";
    /** What the bank app was asked, one line a call, for whoever watches it. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** The next card presented is declined by the bank. */
    public volatile boolean declineNext = false;
    private volatile UposClientCallbackListener listener;
    private Boolean printed;
    private int operation = 0;
    /** The approved payments: RRN to the amount not yet refunded, in kopecks. */
    private final Map<String, Long> payments = new ConcurrentHashMap<>();

    @Override
    public void registerUposClientCallbackListener(UposClientCallbackListener l) {
        listener = l;
    }

    @Override
    public void startPayment(String amount, String currency, boolean printSlip) {
        received.add("startPayment " + amount);
        transaction("Оплата", amount, null, false);
    }

    @Override
    public void startRefund(String amount, String currency, boolean printSlip, String rrn) {
        received.add("startRefund " + amount + " rrn " + rrn);
        Long paid = rrn == null ? null : payments.get(rrn);
        transaction("Возврат", amount, rrn, paid == null || Long.parseLong(amount) > paid);
    }

    @Override
    public void startReconciliation(boolean printSlip) {
        received.add("startReconciliation");
        new Thread(() -> {
            try {
                listener.onPrintCheck("Сверка итогов\nТерминал: 10000002\nИтоги совпали\n", 1);
                listener.onReconciliationCompleted();
            } catch (RemoteException ignored) {
            }
        }).start();
    }

    @Override
    public synchronized void printCompleted(boolean success) {
        received.add("printCompleted " + success);
        printed = success;
        notifyAll();
    }

    private synchronized boolean awaitPrinted() throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (printed == null && System.currentTimeMillis() < end)
            wait(end - System.currentTimeMillis());
        return Boolean.TRUE.equals(printed);
    }

    private void transaction(String kind, String amount, String rrn, boolean refused) {
        boolean declined = declineNext || refused;
        declineNext = false;
        int number;
        synchronized (this) {
            printed = null;
            number = ++operation;
        }
        String newRrn = rrn != null ? rrn : String.format(Locale.US, "%012d", 300000000000L + number);
        String slip = String.format(Locale.US, "Чек %04d\n%s %s\nТерминал: 10000002\nМерчант: 780000000001\n%s: ************1234\n"
                        + "Карта(E): ****1234\nСумма: %.2f руб\nКод авторизации: A%05d\nНомер ссылки: %s\n",
                number, kind, declined ? "ОТКАЗ" : "ОДОБРЕНО", CARD, Long.parseLong(amount) / 100.0, number, newRrn);
        new Thread(() -> {
            try {
                listener.onPrintCheck(slip, 1);
                if (declined)
                    listener.onTransactionError(4, "Отказ банка");
                else if (awaitPrinted()) {
                    payments.merge(newRrn, rrn == null ? Long.parseLong(amount) : -Long.parseLong(amount), Long::sum);
                    listener.onTransactionCompleted(newRrn);
                }
            } catch (RemoteException | InterruptedException ignored) {
            }
        }).start();
    }
}
