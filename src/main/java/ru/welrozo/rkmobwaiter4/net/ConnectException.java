package ru.welrozo.rkmobwaiter4.net;

import java.io.IOException;

/**
 * Исключительная ситуация - не удалось установить соединение
 */
public class ConnectException extends IOException {
    public ConnectException() {
        super();
    }
}
