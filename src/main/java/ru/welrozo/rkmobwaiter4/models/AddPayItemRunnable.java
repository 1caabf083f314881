/*
 * Captures the sixteen arguments of a PayQueue add call when it is built and replays them when
 * run, so the add can be handed to another thread or executor. The fields are final and only read
 * by run, so each run of an instance performs the same add.
 */
package ru.welrozo.rkmobwaiter4.models;

/**
 * Задача, передающая сохранённые аргументы в обработчик добавления платежа очереди PayQueue
 */
public final class AddPayItemRunnable implements Runnable {
    public final long id;
    public final int type;
    public final long time1;
    public final long time2;
    public final long time3;
    public final int amount;
    public final int status;
    public final String name;
    public final int code;
    public final String text1;
    public final String text2;
    public final String text3;
    public final String text4;
    public final String text5;
    public final String text6;
    public final String text7;

    public AddPayItemRunnable(long id_, int type_, long time1_, long time2_, long time3_, int amount_, int status_,
                       String name_, int code_,
                       String text1_, String text2_, String text3_, String text4_, String text5_,
                       String text6_, String text7_) {
        id = id_;
        type = type_;
        time1 = time1_;
        time2 = time2_;
        time3 = time3_;
        amount = amount_;
        status = status_;
        name = name_;
        code = code_;
        text1 = text1_;
        text2 = text2_;
        text3 = text3_;
        text4 = text4_;
        text5 = text5_;
        text6 = text6_;
        text7 = text7_;
    }


    @Override
    public final void run() {
        PayQueue queue = PayQueue.getInstance();
        // Holding the queue's monitor serializes this add with any other code that synchronizes on
        // the same PayQueue instance.
        synchronized (queue) {
            queue.add(id, type, time1, time2, time3, amount, status, name, code,
                    text1, text2, text3, text4, text5, text6, text7);
        }
    }
}
