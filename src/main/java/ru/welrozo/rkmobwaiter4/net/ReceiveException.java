package ru.welrozo.rkmobwaiter4.net;

import java.io.IOException;

/**
 * Исключительная ситуация - не удалось получить ответ от сервера
 */
public class ReceiveException extends IOException {
    public ReceiveException() {
        super();
    }
}
