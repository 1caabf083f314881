/*
 * A lazily created singleton with double-checked locking. The volatile field makes the new
 * instance visible to all threads. callTest runs TestRun on a new background thread.
 */
package ru.welrozo.rkmobwaiter4.terminals.paymob;

public final class PayMob {
    private static volatile PayMob _instance;
    private PayMob(){
    }
    public static PayMob getInstance(){
        if(_instance == null) {
            synchronized (PayMob.class) {
                if(_instance == null) {
                  _instance = new PayMob();
                }
            }
        }
        return _instance;
    }
    static public void callTest(){
        TestRun testrun = new TestRun();
        Thread trThread = new Thread(testrun);
        trThread.start();
    }
}
