/*
 * Issues cleancashbox.json by GET on construction, storing the parsed reply or the error text.
 */
package ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands;

public class CleanCashBoxPMCmd extends BasePMCommand {
    public CleanCashBoxPMCmd() {
        super("cleancashbox.json");
        String sres = callGET();
        if (OK())
        {
            _res = new PMCmdResult(sres);
        } else
        {
            errMessage = sres;
        }
    }

    /**
     * Fires the command on a new thread after 10 seconds; the result is discarded.
     */
    public static void call()
    {
        new Thread(()->
        {
            try {
                Thread.sleep(10000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            new CleanCashBoxPMCmd();
        }).start();
    }
}
