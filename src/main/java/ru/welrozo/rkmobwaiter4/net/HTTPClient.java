/*
 * Posts a JSON message to an HTTP endpoint and keeps the reply body as text for getRes. The
 * constructor assembles the full URL once. send_recv_DataWithString writes the body and reads a
 * 200 reply, inflating it when gzip is announced. It records in _step how far it got, which
 * decides the exception a later I/O failure becomes. Non-200 replies and I/O failures are written
 * to LocalLog before the exception is thrown.
 */
package ru.welrozo.rkmobwaiter4.net;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import ru.welrozo.rkmobwaiter4.models.BaseLogItem;
import ru.welrozo.rkmobwaiter4.models.LocalLog;

/**
 * Класс для общения c сервером по HTTP протоколу
 */
public class HTTPClient {
	private String _url="";
	private int _port = 0;
	/**
	 * Progress marker: 0 before the request is written, 1 once it is sent, 2 after a 200 status, 3
	 * after the body is read.
	 */
	private int _step;
	private String _res = "";

    public HTTPClient(String url, int port, String method) {
        _url = url;
        if( port > 0) {
        	_port = port;
        	_url += ":"+String.valueOf(_port);
        }
        _url +=method;
    }

    public String getRes() { return _res; }
    
    
    /**
     * Посылает на сервер сообщение и получает ответ
     * @param message сообщение
     * @throws IOException возникает в случае каких-либо ошибок связи - ConnectException или ReceiveException
     * @throws ReceiveException
     */
    public void send_recv_DataWithString(String message) throws IOException,ReceiveException {
        _step = 0;
        HttpURLConnection con = null;
    	try {
	        //-------------------------
	        //  Send request
	        //-------------------------
	        URL url = new URL(_url);
	        con = (HttpURLConnection) url.openConnection();
	        con.setRequestMethod("POST");
	        // Connecting may take up to 20 seconds and each read up to 30 seconds; exceeding
	        // either raises an IOException handled below.
	        con.setConnectTimeout(20 * 1000);
	        con.setReadTimeout(30 * 1000);
	        con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
	        con.setRequestProperty("Accept-Charset", "UTF-8");
	        con.setDoOutput(true);
	        con.setDoInput(true);
	        con.setUseCaches(false);
	        OutputStream os = con.getOutputStream();
	        os.write(message.getBytes("UTF-8"));
	        os.close();
	        _step =1;
	        //-------------------------
	        // Process the response
	        //-------------------------
			int status = con.getResponseCode();
			if(status==HttpURLConnection.HTTP_OK) {
				_step = 2;
			    // The body is copied byte by byte into memory; 100000 is only the initial capacity
			    // and the buffer grows as needed.
			    ByteArrayOutputStream bos = new ByteArrayOutputStream(100000);
			    BufferedInputStream bis;
			    InputStream is = null;
	            //Get the response from the read buffer and write it to the 
			    // string buffer
	            if("gzip".equals(con.getContentEncoding())) {
	                is = new GZIPInputStream(con.getInputStream());
	                bis = new BufferedInputStream(is);
			        int ch = bis.read();
			        while (ch != -1) {
			          bos.write(ch);
			          ch = bis.read();
			        }
		           _res = bos.toString();
	            } else {
	                bis = new BufferedInputStream(con.getInputStream());
			        int ch = bis.read();
			        while (ch != -1) {
			          bos.write(ch);
			          ch = bis.read();
			        }
		           _res = bos.toString();
	            }

	            bos.close();
	            bis.close();
	            if( is != null)
	            	is.close();
	            _step = 3;
	            if ( !_res.contains("\"Error\":")) {
				}
	        } else {
	            String body = GetErrorRespBody(status,con);
	            Map<String, List<String>> header = con.getHeaderFields();
	            String headerText = header.toString();
	            con.disconnect();
	            // Only the URL and the status code are logged, after the connection is closed.
	            LocalLog.append(BaseLogItem.enEventType.HTTP_ERR_RECV, _url + ": code "+String.valueOf(status));
	            throw new ReceiveException();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new ConnectException();
		} catch (IOException e) {
			e.printStackTrace();
			LocalLog.append(BaseLogItem.enEventType.HTTP_ERR_CONNECTION, _url+":"+e.toString());
			if (con != null)
				con.disconnect();
			// Failures before or while sending become ConnectException, failures while reading a
			// 200 body become ReceiveException, and anything else is wrapped in a plain
			// IOException.
			if(_step <= 1)
				throw new ConnectException();
			else if ( _step == 2)
				throw new ReceiveException();
			throw new IOException(e);
		} catch  (OutOfMemoryError e) {
			e.printStackTrace();
			throw new IOException(e);
        }
    }
    public static void test() {
    }
    
    /**
     * A status from 200 to 400 is read from the normal stream and any other from the error stream,
     * line by line with a newline after each line. With no error stream it returns an empty
     * string; on a read failure it returns the exception text.
     */
    private static String GetErrorRespBody(int status, HttpURLConnection connection) {
        String errRes = "";
        String inputLine;

        try {
        	BufferedReader in;
        	if( status >= HttpURLConnection.HTTP_OK &&
        			status <= HttpURLConnection.HTTP_BAD_REQUEST)
        		in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        	else {
        		InputStream es = connection.getErrorStream();
        		if (es == null)
        			return errRes;
        		in = new BufferedReader(new InputStreamReader(es));
        	}

        	StringBuilder response = new StringBuilder();

            while ((inputLine = in.readLine()) != null) {
            	response.append(inputLine);
            	response.append('\n');
            }

            return response.toString();
        } catch (IOException e) {
        	errRes = e.toString();
        }
        return(errRes);
    }
    
}
