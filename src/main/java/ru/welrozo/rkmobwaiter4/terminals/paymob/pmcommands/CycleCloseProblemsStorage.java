/*
 * ItemStorage for CycleCloseProblems, kept under the file name closecycleproblems.dat.
 */
package ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands;

import ru.welrozo.rkmobwaiter4.utilities.ItemStorage;

public class CycleCloseProblemsStorage extends ItemStorage<CycleCloseProblems> {
    public CycleCloseProblemsStorage()
    {
        _FileName="closecycleproblems.dat";
    }
}
