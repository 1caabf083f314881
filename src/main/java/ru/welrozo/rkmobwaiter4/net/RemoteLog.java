/*
 * Keeps one lazily created, process-wide queue of log events, loaded through LogItems.load on
 * first use, with static methods to add events, fetch events to send and drop those already sent.
 * Every method holds both the class monitor and _Lock, so threads change the queue one call at a
 * time.
 */
package ru.welrozo.rkmobwaiter4.net;

import ru.welrozo.rkmobwaiter4.models.LogItem;
import ru.welrozo.rkmobwaiter4.models.LogItems;

public class RemoteLog {
    private LogItems _Events;

    private static RemoteLog _RemoteLog=null;
    private static final Object _Lock = new Object();

    private RemoteLog() {
        _Events = new LogItems();
        _Events.load();
    }

    /**
     * Only methods that already hold the locks reach this, so the constructor and its load run
     * once.
     */
    private static RemoteLog get_RemoteLog(){
        if (_RemoteLog==null) _RemoteLog = new RemoteLog();
        return _RemoteLog;
    }

    public synchronized static void addEvent(LogItem Event){
        synchronized(_Lock) {
            get_RemoteLog()._Events.add(Event);
        }
    }

    public synchronized static LogItem getEventToSend() {
        synchronized(_Lock) {
            return get_RemoteLog()._Events.get();
        }
    }

    public  static synchronized LogItem getEventToSend(int id) {
        synchronized(_Lock) {
            return get_RemoteLog()._Events.get(id);
        }
    }

    public synchronized static void removeSentEvent(){
        synchronized(_Lock) {
            get_RemoteLog()._Events.remove();
        }
    }

    public synchronized static void removeSentEvents(){
        synchronized(_Lock) {
            get_RemoteLog()._Events.removeSent();
        }
    }

    public synchronized static boolean checkIsEmpty(){
        synchronized(_Lock) {
            return get_RemoteLog()._Events.isEmpty();
        }
    }

}
