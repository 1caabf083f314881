/*
 * Runs a server command whose binary reply is either a 4-byte error frame or a 4-byte header
 * followed by file bytes, and stores those bytes under the app directory with the given name. The
 * network outcome comes from RetrieveDataTask; file-level errors are still delivered through
 * onTaskCompletedSuccess as JSON, and only transport failures go to onTaskCompletedFail.
 */
package ru.welrozo.rkmobwaiter4;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.welrozo.rkmobwaiter4.interfaces.ITaskCompleted;

/**
 * Загрузка файла из базы
 *
 */
public class LoadAndSaveFileTask extends RetrieveDataTask {
    public String fileName;

    public LoadAndSaveFileTask(String t_host, int t_port, String t_id, String cmd, int timeout, ITaskCompleted tcmp, boolean ispConnected, String fileName) {
        super(t_host, t_port, t_id, cmd, timeout, tcmp, ispConnected, true);
        this.fileName = fileName;
        // Set after super() because the parent constructor resets it to false; the flag is passed
        // to Command so the reply can be read from BinResponse.
        this.isResponseBinary = true;
    }
    @Override
    protected void onPostExecute(Void param) {
        if (res.Code == TaskResult.R_Success) {
            byte[] responseBuf = res.cmdResponse.BinResponse;
            try {
                // Exactly 4 bytes means an error frame: bytes 2 and 3 hold a little-endian code,
                // so a reply ending in 0x05, 0x00 gives err 5.
                if (responseBuf.length == 4) {
                    ByteBuffer bb = ByteBuffer.wrap(responseBuf, 2, 2);
                    bb.order(ByteOrder.LITTLE_ENDIAN);

                    short err = bb.getShort();
                    taskCompleted.onTaskCompletedSuccess(this, jsonError(err, "LOAD_FILE_ERROR"));
                    return;
                }


                // save file
                File file = new File(App.getAppDirectory(), fileName);
                if (file.exists())
                    file.delete();
                try {
                    FileOutputStream fos = new FileOutputStream(file.getPath());
                    try {
                        // Skips the 4-byte header; a reply shorter than 4 bytes makes the length
                        // negative, write throws IndexOutOfBoundsException, and the outer catch
                        // reports FILE_PROCESS_ERROR with no 1.
                        fos.write(responseBuf, 4, responseBuf.length-4);
                    } finally {
                        fos.close();
                    }
                    taskCompleted.onTaskCompletedSuccess(this, jsonSuccess());
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    taskCompleted.onTaskCompletedSuccess(this, jsonError(0, "FILE_SAVE_ERROR"));
                }
            }
            catch (Exception ex) {
                taskCompleted.onTaskCompletedSuccess(this, jsonError(1, "FILE_PROCESS_ERROR"));
            }
        } else {
            taskCompleted.onTaskCompletedFail(this, res.Code.name(), null);
        }
    }

    private String jsonSuccess() {
        return String.format("{\"Error\": { \"what\": %s, \"text\":\"OK\", \"no\":0 },\"Data\": { \"file\": \"%s\" } }", getId(), fileName);
    }

    /**
     * getId() is inserted into "what" unquoted, while errText and fileName are quoted.
     */
    private String jsonError(int errCode, String errText) {
        return String.format("{\"Error\": { \"what\": %s, \"text\":\"%s\", \"no\":%d}, \"Data\": { \"file\": \"%s\" } }", getId(),  errText, errCode, fileName);
    }
}
