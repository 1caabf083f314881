/*
 * Gives shared access to one IPayTermMessages dictionary through a lazily created singleton.
 * getInscance is synchronized, so concurrent first calls create a single object. The volatile
 * field lets threads see a dictionary assigned later.
 */
package ru.welrozo.rkmobwaiter4.models;

import ru.welrozo.rkmobwaiter4.interfaces.IPayTermMessages;

public class PayTermMessages implements IPayTermMessages {
    private static PayTermMessages _instance;

    volatile IPayTermMessages.Dict _dict;

    @Override
    public Dict _dict()
    {
        return _dict;
    }

    private PayTermMessages() {
        _dict = new Dict();
    }

    public static synchronized PayTermMessages getInscance()
    {
        if (_instance == null)
            _instance = new PayTermMessages();
        return _instance;
    }


}
