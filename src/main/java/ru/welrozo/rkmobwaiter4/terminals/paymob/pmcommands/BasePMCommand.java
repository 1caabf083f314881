/*
 * Base for terminal commands that talk HTTP to a local service. A subclass passes its endpoint
 * path to the constructor and then calls callGET or callPOST; the shown subclasses do this inside
 * their own constructors. Each call joins the static base address with the path, sets _OK on
 * success and returns either the response body or an error text, so callers must check OK() before
 * treating the string as data. Subclasses then parse the body into _res or copy the text into
 * errMessage for the interface getters.
 */
package ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands;

import android.util.Log;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import okhttp3.Credentials;

import ru.welrozo.rkmobwaiter4.utilities.Utilities;

public class BasePMCommand implements BasePMCmdInterface
{
    private static final String TAG = BasePMCommand.class.getSimpleName();
    /**
     * Shared by every command instance, so setAddr changes it for all later calls; it must end
     * with a slash because the endpoint path is appended directly.
     */
    private static String _urlAddr = "http://localhost:8088/";

    public static void setAddr(String addr)
    {
        _urlAddr = addr;
    }

    /**
     * Endpoint path relative to _urlAddr, possibly with a query string such as print=1.
     */
    private String _extAPI = "";
    /**
     * Set to true only by a completed call; nothing here resets it to false.
     */
    protected boolean _OK = false;
    public String errMessage = null;
    protected PMCmdResult _res = null;

    public BasePMCommand(String extAPI) {
        _extAPI = extAPI;
    }

    @Override
    public boolean OK() {
        return _OK;
    }

    @Override
    public String getErrMessage() {
        return errMessage;
    }

    @Override
    public PMCmdResult getDocument() {
        return _res;
    }

    /**
     * Escapes backslashes and double quotes, so the text stays one JSON string value.
     */
    protected static String escapeJson(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Returns the body lines joined without line breaks, or on any failure the exception message
     * with _OK left false; connect and read timeouts are 50 seconds each.
     */
    protected String callGET()
    {
        HttpURLConnection myConnection = null;

        try
        {
            URL myUrl;
            try
            {
                String urlStr = _urlAddr + _extAPI;
                myUrl = new URL(urlStr);
            }
            catch (MalformedURLException e)
            {
                Log.e(TAG, "callGET", e);
                // A bad URL ends the call before any connection is opened.
                return e.getMessage();
            }
            myConnection =
                    (HttpURLConnection) myUrl.openConnection();
            myConnection.setRequestMethod("GET");
            myConnection.setConnectTimeout(50 * 1000);
            myConnection.setReadTimeout(50 * 1000);
            myConnection.setUseCaches(false);
            myConnection.setRequestProperty("Authorization", Credentials.basic("11", "11"));
            myConnection.connect();

            // getInputStream throws an IOException for error status codes, so such replies end in
            // the catch blocks below.
            BufferedReader input = new BufferedReader(new
                    InputStreamReader(myConnection.getInputStream()));

            StringBuilder sb = new StringBuilder();
            String result;
            try
            {
                while ((result = input.readLine()) != null) {
                    sb.append(result);
                }
            }
            catch (EOFException e)
            {
                Log.e(TAG, "callGET", e);
            }

            result = sb.toString();
            input.close();

            _OK = true;

            return result;
        } catch (IOException e) {
            Log.e(TAG, "callGET", e);
            return e.getMessage();
        }
        catch (Exception e)
        {
            Log.e(TAG, "callGET", e);
            return e.getMessage();
        }
        finally
        {
            // Runs on every exit path, including the early returns, so an opened connection is
            // released.
            if (myConnection != null)
                myConnection.disconnect();
        }
    }

    /**
     * Sends sQuery as the UTF-8 request body and returns the reply as callGET does, with 90-second
     * timeouts; any status other than 200 returns the text from
     * Utilities.getHTTPErrorCommentByErrorCode and leaves _OK false.
     */
    protected String callPOST(String sQuery)
    {
        HttpURLConnection myConnection = null;
        try
        {
            URL myUrl;
            try
            {
                String urlStr = _urlAddr + _extAPI;
                myUrl = new URL(urlStr);
            }
            catch (MalformedURLException e)
            {
                Log.e(TAG, "callPOST", e);
                return e.getMessage();
            }

            myConnection =
                    (HttpURLConnection) myUrl.openConnection();
            myConnection.setRequestMethod("POST");
            myConnection.setConnectTimeout(90 * 1000);
            myConnection.setReadTimeout(90 * 1000);
            myConnection.setUseCaches(false);
            myConnection.setRequestProperty("Authorization", Credentials.basic("11", "11"));

            myConnection.setDoOutput(true);
            myConnection.setDoInput(true);
            myConnection.setUseCaches(false);

            // The body must be written and closed before getResponseCode, which sends the request
            // and waits for the status.
            OutputStream out = myConnection.getOutputStream();
            byte[] outBytes = sQuery.getBytes(StandardCharsets.UTF_8);
            out.write(outBytes);
            out.close();

            String result = "";
            InputStream stream;

            int responseCode = myConnection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK)
            {
                return Utilities.getHTTPErrorCommentByErrorCode(responseCode);
            }

            stream = myConnection.getInputStream();

            BufferedReader input = new BufferedReader(new
                    InputStreamReader(stream));

            StringBuilder sb = new StringBuilder();
            try {
                while ((result = input.readLine()) != null) {
                    sb.append(result);
                }
            }
            catch (EOFException e)
            {
                Log.e(TAG, "callPOST", e);
            }
            result = sb.toString();
            input.close();
            _OK = true;

            return result;
        } catch (IOException e) {
            Log.e(TAG, "callPOST", e);
            return e.getMessage();
        }
        catch (Exception e)
        {
            Log.e(TAG, "callPOST", e);
            return e.getMessage();
        }
        finally
        {
            if (myConnection != null)
                myConnection.disconnect();
        }

    }

    /**
     * Commands that print no slip keep this default; FiscalBasePMCmd overrides it.
     */
    @Override
    public boolean getSlipPrinted() {
        return false;
    }
}
