/*
 * Talks to the server over plain TCP with one socket per exchange: a send call opens the socket,
 * and the matching receive call reads until the server closes the stream, then disconnects.
 * sendDataWithString retries the connection, inserts the device Wi-Fi address into the JSON query
 * and adds a length prefix. receiveDataFromServer decodes, unzips and checks the reply. The
 * variants ending in 2 and the binary reader skip those steps. Timeouts and retry settings are
 * static and shared by all instances, and getErrorText reports only an instance's first error.
 */
package ru.welrozo.rkmobwaiter4.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;

import org.apache.http.client.ClientProtocolException;

import ru.welrozo.rkmobwaiter4.MainActivity;
import ru.welrozo.rkmobwaiter4.models.BaseLogItem;
import ru.welrozo.rkmobwaiter4.models.LocalLog;
import ru.welrozo.rkmobwaiter4.utilities.ByteArrayOutputStreamPK;

/**
 * Класс клиента, отсылающего сообщения на сервер и получающего от него ответы
 */
public class NetClient {

	private volatile Socket _socket = null;
	private volatile OutputStream _out = null;
	private volatile DataInputStream _in = null;
    private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 10000;
	private int readTimeout = READ_TIMEOUT;
	/**
	 * Static, so values set through the setters apply to every later instance; zero means a single
	 * attempt.
	 */
	private static int _TryConnectNumber = 0;
	private static int _NextTryConnectWait = 300; // мсек
    /**
     * Read timeout in milliseconds, set from seconds by setTimeOut; while it is negative, reads
     * use the connect timeout.
     */
    private static int _timeout = -1; // меньше нуля - используется readTimeout

	/**
	 * Size of the chunk buffer each receive method allocates; longer replies are read in several
	 * chunks.
	 */
	private static final int BUFFER_SIZE = 500 * 1024;
	private volatile SocketAddress _socketAddress;

	private String _errtext = "";
	private String _host;
	private int _port;
	public static void setTimeOut(final int seconds) {_timeout = seconds * 1000;}
	public static void setTryConnectNumber ( final int trycountnumber) {
		_TryConnectNumber = trycountnumber;}
	public static void setNextTryConnectWait ( final int nexttrymsec) {
		_NextTryConnectWait = nexttrymsec;}

	public NetClient(final String serverAddr, final int port) {
		_socketAddress = new InetSocketAddress(serverAddr, port);
		_host = serverAddr;
		_port = port;
	}

	public void Close() {
		try {
			disconnectFromServer();
		}
		catch ( IOException ex ) {
			ex.printStackTrace();
			setErrorText(ex.toString());
		}
	}

	public String getErrorText(){return _errtext;}

	/**
	 * Keeps only the first error of this instance, so later cleanup failures do not hide the error
	 * that caused them.
	 */
	private void setErrorText(final String errText) {
		if ( _errtext.length() == 0)
			_errtext = errText;
	}

	private boolean connectToServer() {
		// A socket is opened only when none exists or it is not connected, so a repeated call
		// after a successful connect reuses it.
		if (_socket == null || !_socket.isConnected()) {
			// The connect timeout is the clamped readTimeout. For example, setReadTimeout(5000)
			// with _timeout at -1 gives 5000 ms for connecting and for each read, while
			// setTimeOut(20) makes reads wait 20000 ms.
			int connect_tm = readTimeout;
            int socket_tm = (_timeout < 0) ? connect_tm : _timeout;
            // Every failure is logged, recorded and reported only as false; the caller decides
            // whether to retry.
            try {
				_socket = new Socket();
				_socket.setSoTimeout(socket_tm);
				_socket.connect(_socketAddress, connect_tm);
				_out = _socket.getOutputStream();
				_in = new DataInputStream(_socket.getInputStream());
			}
			  catch (SocketException se) {
				setErrorText(_host+":"+_port+": "+se.toString());
				LocalLog.append(BaseLogItem.enEventType.TCP_ERR_CONNECTION, getErrorText());
				se.printStackTrace();
				  return false;
				}
			  catch (UnknownHostException uhe) {
				  setErrorText(_host+":"+_port+": "+uhe.toString());
				  LocalLog.append(BaseLogItem.enEventType.TCP_ERR_CONNECTION, getErrorText());
				  uhe.printStackTrace();
				  return false; }
			  catch (ClientProtocolException cpe) {
				  setErrorText(_host+":"+_port+": "+cpe.toString());
				  LocalLog.append(BaseLogItem.enEventType.TCP_ERR_CONNECTION, getErrorText());
				  cpe.printStackTrace();
				  return false; }
              catch (SocketTimeoutException ste) {
                  setErrorText(_host+":"+_port+" ("+socket_tm + ", "+ connect_tm +"): "+ste.toString());
                  LocalLog.append(BaseLogItem.enEventType.TCP_ERR_CONNECTION, getErrorText());
                  ste.printStackTrace();
				  return false; }
			  catch (IOException ioe) {
				  setErrorText(_host+":"+_port+": "+ioe.toString());
				  LocalLog.append(BaseLogItem.enEventType.TCP_ERR_CONNECTION, getErrorText());
				  ioe.printStackTrace();
				  return false; }
		}
		return true;
	}

	/**
	 * Closes and forgets the streams and socket, so the next connectToServer opens a fresh one.
	 */
	private void clear() throws IOException {
		if (_in != null)
			_in.close();
		if (_out != null)
			_out.close();
		if (_socket != null)
			_socket.close();
		_socket = null;
		_out = null;
		_in = null;
	}

	public void disconnectFromServer() throws IOException {
		if( _socket !=null && _socket.isConnected()) {
			try {
				clear();
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setErrorText(ioe.toString());
			}
		}
	}

	public void sendDataWithString(final String message) throws IOException {
		if (message != null) {
            // With _TryConnectNumber 3 and no answer, the loop makes three attempts with a pause
            // after each. With 0 it makes one attempt and no pause. A successful connect sets
            // tryno to 0, so the decrement ends the loop at once.
            int tryno =_TryConnectNumber;
            boolean isconnected = false;
            do {
                isconnected = connectToServer();
                if (isconnected)
                    tryno = 0;
                if( tryno > 0) {
                    try {Thread.sleep(_NextTryConnectWait);} catch (InterruptedException ignored) { ignored.printStackTrace(); }
                }
            } while (--tryno > 0);
            if ( !isconnected ) {
                LocalLog.append(BaseLogItem.enEventType.TCP_ERR_CONNECTION, _host+"/"+_port+":"+_TryConnectNumber+" attempts");
                try {
                    clear();
                } catch (IOException ex1) {
                    ex1.printStackTrace();
                    setErrorText(ex1.toString());
                }
                throw new IOException();
            }
			try {
				// в начало запроса добавляется IP-адрес устройства в Wi-Fi сети
				String data = message.substring(10);
                String ipAdr = "";
                try {
                    ipAdr = MainActivity.mainactivity.getWifiStateChangedReceiver().getWifiIpAddress();
                } catch ( Exception ex ) { ipAdr = ex.toString();}
                data = "\"lip\":\""+ ipAdr + "\"," + data;
				data = "{\"Query\":{" + data;
				byte[] bytes = data.getBytes(StandardCharsets.UTF_8);

				// Frame: a four-byte little-endian length of the UTF-8 body, then the body; a
				// 300-byte body starts with 2C 01 00 00.
				ByteBuffer bb = ByteBuffer.allocate(bytes.length + 4);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				bb.putInt(bytes.length);
				bb.put(bytes);
				_out.write(bb.array());
				_out.flush();
            } catch (IOException e) {
				LocalLog.append(BaseLogItem.enEventType.TCP_ERR_SEND, _host+"/"+_port+":"+e.toString());
				setErrorText(e.toString());
				disconnectFromServer();
				throw new IOException(e);
			}
		}
	}

	/**
	 * Получает ответное сообщение
	 * @throws IOException  в случае возникновения ошибок связи
	 * @throws WrongEncryptionException в том случае, если сообщение неправильно декодировано
	 * @return ответ
	 */
	public String receiveDataFromServer(final String key)
    		throws WrongEncryptionException, IOException {
	    try {
            ByteArrayOutputStreamPK bos = new ByteArrayOutputStreamPK();
            Boolean isEmpty = true;

            int count = 0;
            byte[] data = new byte[BUFFER_SIZE];

            // Reads until end of stream, so the reply is complete only when the server closes the
            // connection; the socket read timeout bounds each wait.
            while ((count = _in.read(data)) != -1) {
                bos.write(data, 0, count);
                isEmpty = false;
            }
            if (isEmpty) {
                setErrorText("Empty stream from server");
                bos.close();
                throw new IOException();
            }
            disconnectFromServer();
            String ret = bos.toString();
            // Replies starting with {"Error": are kept as plain text. Anything else is decoded
            // with the key and, if it then looks like a zip archive, replaced by the contents of
            // its first entry.
            if( ret.indexOf("{\"Error\":") != 0) {
                bos.DecodeData(key);
                if (bos.CheckZip()) {
                    ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(bos.toByteArray()));
                    zin.getNextEntry();

                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    while ((count = zin.read(data, 0, BUFFER_SIZE)) != -1) {
                        os.write(data, 0, count);
                    }
                    zin.close();
                    ret = "";
                    if ( os.size() > 0)
                        ret = os.toString();
                    os.close();
                } else
                    ret = bos.toString();
            }
            bos.close();

			// A non-empty result starting with neither { nor a space is taken as a key mismatch
			// and reported as WrongEncryptionException.
			if(ret.length() >0 && ret.charAt(0)!='{' && ret.charAt(0)!= ' '){
				throw new WrongEncryptionException();
			}
            return ret;

		} catch (WrongEncryptionException ex) {
			setErrorText("WrongEncryptionException");
			ex.printStackTrace();
			disconnectFromServer();
			throw new WrongEncryptionException();
		} catch (IOException e) {
			LocalLog.append(BaseLogItem.enEventType.TCP_ERR_RECV, _host+"/"+_port+":"+e.toString());
			setErrorText(e.toString());
			e.printStackTrace();
			disconnectFromServer();
			throw new IOException(e);
		}
	}

	/**
	 * Отправка сообщения без повторных попыток соединения и без запихивания размеров в сообщениe
	 * @param message
	 * @throws IOException
	 */
	public void sendDataWithString2(final String message) throws IOException {
		if (message != null) {
			// A failed connect closes whatever is left open before throwing.
			if (!connectToServer()) {
				clear();
				throw new IOException();
			}
			try {
				byte[] bytes = message.getBytes(StandardCharsets.UTF_8);

				ByteBuffer bb = ByteBuffer.allocate(bytes.length);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				bb.put(bytes);
				_out.write(bb.array());
				_out.flush();
			} catch (IOException e) {
				setErrorText(e.toString());
				disconnectFromServer();
				throw new IOException(e);
			}
		}
	}
	/**
	 * Returns the raw reply text with no decoding, unzipping or format check, pairing with
	 * sendDataWithString2.
	 */
	public String receiveDataFromServer2() throws IOException {
		try {
			ByteArrayOutputStreamPK bos = new ByteArrayOutputStreamPK();
			Boolean isEmpty = true;

			int count = 0;
			byte[] data = new byte[BUFFER_SIZE];

			while ((count = _in.read(data)) != -1) {
				bos.write(data, 0, count);
				isEmpty = false;
			}
			if (isEmpty) {
				setErrorText("Empty stream from server");
				bos.close();
				disconnectFromServer();
				throw new IOException();
			}
			disconnectFromServer();
			String ret = bos.toString();
			bos.close();

			return ret;

		} catch (IOException e) {
			setErrorText(e.toString());
			e.printStackTrace();
			disconnectFromServer();
			throw new IOException(e);
		}
	}

	/**
	 * Returns the reply bytes untouched; an empty reply raises an IOException that the handler
	 * below logs before disconnecting.
	 */
	public byte[] receiveBinaryDataFromServer() throws IOException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			Boolean isEmpty = true;

			int count = 0;
			byte[] data = new byte[BUFFER_SIZE];

			while ((count = _in.read(data)) != -1) {
				bos.write(data, 0, count);
				isEmpty = false;
			}
			if (isEmpty) {
				setErrorText("Empty stream from server");
				bos.close();
				throw new IOException();
			}
			disconnectFromServer();
			byte[] ret = bos.toByteArray();
			bos.close();

			return ret;

		} catch (IOException e) {
			setErrorText(e.toString());
			LocalLog.append(BaseLogItem.enEventType.TCP_ERR_RECV, _host+"/"+_port+":"+e.toString());
			e.printStackTrace();
			disconnectFromServer();
			throw new IOException(e);
		}
	}

	/**
	 * Clamps to 3000..60000 ms, so 1000 becomes 3000 and 90000 becomes 60000. The value is the
	 * connect timeout and, unless setTimeOut was called, the read timeout too.
	 */
	public void setReadTimeout(int timeout) {
		int max = 60000;
		int min = 3000;
		if ( timeout < min)
			timeout = min;
		else if ( timeout > max)
			timeout = max;
		readTimeout = timeout;
	}

/**
 * Сообщение неправильно декодировано
 */
	public static class WrongEncryptionException extends Exception {
		/**
		 * Package-private, so only classes in this package can create the exception.
		 */
		WrongEncryptionException() {
			super();
		}
	}
}
