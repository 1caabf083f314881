/*
 * Sends one command string to host:port through Command on a background thread and hands the reply
 * or a failure code to the listener on the UI thread. Connection flags passed at construction
 * short-circuit the network call, and the shared res object carries the outcome from
 * doInBackground to onPostExecute, which AsyncTask runs strictly afterwards.
 */
package ru.welrozo.rkmobwaiter4;

import ru.welrozo.rkmobwaiter4.interfaces.ITaskCompleted;
import ru.welrozo.rkmobwaiter4.models.PayTermMessages;
import ru.welrozo.rkmobwaiter4.net.Command;
import ru.welrozo.rkmobwaiter4.net.ConnectException;
import ru.welrozo.rkmobwaiter4.net.NetClient;
import ru.welrozo.rkmobwaiter4.net.ReceiveException;

/**
 * Фоновая операция на удалённом сервере
 *
 */
public class RetrieveDataTask extends BaseIdentTask {
    // параметры
    protected String host;
    protected int port;
    protected String cmd;
    protected int readTimeout;
    protected boolean isResponseBinary;

    /**
     * Listeners receive these constants through name() as the failure reason, so renaming one
     * changes the text they get.
     */
    protected enum TaskResult {
        R_Undefined,
        R_ConnectError,
        R_UnexpectedConnectError,
        R_ReceiveError,
        R_RkConnectError,
        R_WrongEncryption,
        R_Success
    }

    protected class Result {
        public TaskResult Code = TaskResult.R_Undefined;       // код выполения
        public Command.CmdResponse cmdResponse = null;              // результат выполнения команды
        public String errText = "";
    }

    // результат выполнения операции
    protected Result res = new Result();
    protected boolean tmsPreconnected;
    protected boolean rkPreconnected;

    public RetrieveDataTask(String t_host, int t_port, String t_id, String cmd, int timeout, ITaskCompleted tcmp, boolean ispConnected, boolean irkPreConnected) {
        super(t_id, tcmp);
        this.host = t_host;
        this.port = t_port;
        this.cmd = cmd;
        this.tmsPreconnected = ispConnected;
        this.rkPreconnected = irkPreConnected;
        this.readTimeout = timeout;
        this.isResponseBinary = false;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Both flags are snapshots taken at construction; TMS is checked before RK, so with both
        // down only R_ConnectError is reported.
        if (!tmsPreconnected) {
            res.Code = TaskResult.R_ConnectError;
            res.errText = PayTermMessages.getInscance().getString(50); return null;
        }
        if (!rkPreconnected) {
            res.Code = TaskResult.R_RkConnectError;
            res.errText = PayTermMessages.getInscance().getString(51); return null;
        }
        // The local cmd shadows the command-string field; isResponseBinary is passed through so
        // subclasses such as LoadAndSaveFileTask can read BinResponse instead of Response.
        Command cmd = new Command(this.host, this.port, this.cmd, this.readTimeout, this.isResponseBinary);
        try {
            res.cmdResponse = cmd.process();
            res.Code = TaskResult.R_Success;
        }
        catch (NetClient.WrongEncryptionException e) {
            res.Code = TaskResult.R_WrongEncryption;
            res.errText = "error WrongEncryptionException";
        }
        catch (ReceiveException e){
            res.Code = TaskResult.R_ReceiveError;
            res.errText = e.toString();
        }
        catch (ConnectException e) {
            res.Code = TaskResult.R_UnexpectedConnectError;
            res.errText = e.toString();
        }
        catch (Exception e) {
            // Any other exception, runtime ones included, is mapped to R_ReceiveError, so nothing
            // thrown by process() escapes the background step.
            res.Code = TaskResult.R_ReceiveError;
            res.errText = e.toString();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        // errText is not forwarded; on failure the listener gets only the constant name and null.
        if (res.Code == TaskResult.R_Success) {
            taskCompleted.onTaskCompletedSuccess(this, res.cmdResponse.Response);
        } else {
            // требуется более подробная информация об ошибке
            taskCompleted.onTaskCompletedFail(this, res.Code.name(), null);
        }
    }
}
