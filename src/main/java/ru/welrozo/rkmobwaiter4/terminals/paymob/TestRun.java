/*
 * A Runnable started by PayMob.callTest. Its run only sleeps for five seconds on the background
 * thread. PrintTest formats text with Utilities.str2strings at width 32, puts a newline before it,
 * and builds a PrintTextPMCmd from the two strings.
 */
package ru.welrozo.rkmobwaiter4.terminals.paymob;

import java.util.ArrayList;

import ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands.PrintTextPMCmd;
import ru.welrozo.rkmobwaiter4.utilities.Utilities;

class TestRun implements Runnable {
    private void sleep(int sec){
        try {
            // The argument is in seconds; an interruption ends the sleep early with no error.
            Thread.sleep(sec*1000);
        } catch (InterruptedException e) {
        }
    }
    private void PrintTest(String stest){
        ArrayList<String> cmds = new ArrayList<String>();
        String s = Utilities.str2strings(stest, 32);
        cmds.add("\n");
        cmds.add(s);
        PrintTextPMCmd cmd = new PrintTextPMCmd(cmds);
        cmds.clear();
    }
    @Override
    public void run() {
        sleep(5);
    }
}
