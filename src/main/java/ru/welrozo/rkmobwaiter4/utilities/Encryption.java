package ru.welrozo.rkmobwaiter4.utilities;

/**
 * The keyed cipher of the server's replies: each byte is XORed with the key byte at the same
 * position, the key repeating. The same call enciphers and deciphers.
 */
public class Encryption {
    private final byte[] _key;

    public Encryption(byte[] key) {
        _key = key;
    }

    public void decipher(byte[] buf) {
        if (_key.length == 0)
            return;
        for (int i = 0; i < buf.length; i++)
            buf[i] ^= _key[i % _key.length];
    }
}
