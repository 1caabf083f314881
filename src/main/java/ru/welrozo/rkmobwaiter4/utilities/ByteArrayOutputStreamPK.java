package ru.welrozo.rkmobwaiter4.utilities;

import java.io.ByteArrayOutputStream;

/**
 * Subclass so the protected buf and count can be inspected and deciphered in place.
 */
public class ByteArrayOutputStreamPK extends ByteArrayOutputStream
{
    public boolean CheckZip()// проверка файла на заархивированность
    {
        // 0x50 0x4B is "PK", the ZIP signature. It needs more than two bytes written.
        if(count > 2 && buf[0] == 0x50 && buf[1] == 0x4B)
            return true;
        return false;
    }
    public void DecodeData(String skey)// расшифровка данных
    {
        // Data starting with '{' that contains "Error is taken as already plain text and left as
        // is.
        if(buf[0] == '{')// в ином случае будет расшифрована просто начальная скобка "{"
            for(int i = 0; i < (count - 6);i++)
                if(buf[i] == '\"' && buf[i + 1] == 'E' && buf[i + 2] == 'r' && buf[i + 3] == 'r'
                        && buf[i + 4] == 'o' && buf[i + 5] == 'r')
                    return; // уже расшифрован - подразумеваем, что в рабочих данных не может быть фраза: "Error"

        Encryption enc = new Encryption(skey.getBytes());// ключ
        // The whole internal buffer is passed, including capacity beyond count.
        enc.decipher(buf);
    }
}
