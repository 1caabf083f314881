/*
 * Prints a fiscal receipt for the current order on a worker thread started by callAction, either
 * as a sale or, when _return is set, as a refund. The worker checks the cash-box status and builds
 * FiscalCheckParameters from the login settings and the order in process. It then prints a
 * non-fiscal header made of an order-type title or the configured header plus stored dish titles,
 * and sends FiscalCheckPMCmd. The result code decides which OrderInProcess fields and the
 * storage's ExtNumber are written, plus the PMAction outcome and the remote log event. Every path
 * ends with _action.Done().
 */
package ru.welrozo.rkmobwaiter4.terminals.paymob.handlers;

import android.util.Log;

import java.util.ArrayList;

import ru.welrozo.rkmobwaiter4.Config;
import ru.welrozo.rkmobwaiter4.MainActivity;
import ru.welrozo.rkmobwaiter4.models.BaseLogItem;
import ru.welrozo.rkmobwaiter4.models.LocalLog;
import ru.welrozo.rkmobwaiter4.models.LogItem;
import ru.welrozo.rkmobwaiter4.models.LoginInfo;
import ru.welrozo.rkmobwaiter4.models.PayTermMessages;
import ru.welrozo.rkmobwaiter4.net.RemoteLog;
import ru.welrozo.rkmobwaiter4.terminals.models.TerminalOrderInProcess;
import ru.welrozo.rkmobwaiter4.terminals.paymob.DoPMAction;
import ru.welrozo.rkmobwaiter4.terminals.paymob.PMAction;
import ru.welrozo.rkmobwaiter4.terminals.paymob.controllers.PayMobController;
import ru.welrozo.rkmobwaiter4.terminals.paymob.controllers.PayMobDataExecutor;
import ru.welrozo.rkmobwaiter4.terminals.paymob.models.FiscDocData;
import ru.welrozo.rkmobwaiter4.terminals.paymob.models.OrderInProcess;
import ru.welrozo.rkmobwaiter4.terminals.paymob.models.OrderInProcessStorage;
import ru.welrozo.rkmobwaiter4.terminals.paymob.models.PMOrder;
import ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands.BasePMCmdInterface;
import ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands.CashBoxStatusPMCmd;
import ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands.FiscalCheckPMCmd;
import ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands.FiscalDocPMCmd;
import ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands.PMCmdResult;
import ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands.PrintTextPMCmd;
import ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands.enTAGType;
import ru.welrozo.rkmobwaiter4.utilities.Utilities;

public class PrintFiscalCommandHandler implements DoPMAction {


    /**
     * Written by callAction on the caller's thread and read by the worker, so the worker sees the
     * action passed last.
     */
    private volatile PMAction _action = null;

    /**
     * Selects refund mode. It must be set through setReturn before callAction, because the worker
     * reads it at many steps: header choice, state updates, which document numbers are stored, and
     * event types.
     */
    private boolean _return;

    public PrintFiscalCommandHandler() {
    }

    @Override
    public void callAction(PMAction action) {
        _action = action;
        _payCommand();
    }

    public void setReturn(boolean ret)
    {
        _return = ret;
    }

    public boolean getReturn()
    {
        return _return;
    }

    private void _payCommand()
    {
        // Remote log events are each sent on their own short thread, so the worker never waits for
        // logging.
        Thread thread = new Thread(() ->
        {
            _action.Clear();

            //события
            if (_return)
                new Thread(() -> { RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.FISCREPRINT_REFUND_CALL, 0, "CashBoxStatusPMCmd")); }).start();
            else
                new Thread(() -> { RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.FISCREPRINT_CALL, 0, "CashBoxStatusPMCmd")); }).start();


            //проверяем доступность сервера и номер последнего чека
            CashBoxStatusPMCmd cmdStat = new CashBoxStatusPMCmd();
            // The last document number is read before the OK check. A negative value is treated
            // like a failed request. The number is used again below for the ExtNumber comparison
            // and for code 105.
            int lastCheckNumber;
            lastCheckNumber = cmdStat.getLastDocNumbrer();
            if (!cmdStat.OK() || lastCheckNumber < 0) {
                //нет соединения с сервером
                _action.actionResult = PMAction.enActionResult.COMMAND_HTTP_NOTCONNECTED;
                _action.Done();
                return;
            }


            //заказ для работы
            PMOrder pmOrder = PayMobDataExecutor.getInstance().getPMOrder();

            //хранилище заказов
            OrderInProcessStorage orderInProcessStorage = PayMobController.getInstance().getOrderInProcessStorage();

            //параметры печати фискального чека
            FiscalCheckPMCmd.FiscalCheckParameters params = new FiscalCheckPMCmd.FiscalCheckParameters();
            // Each setting overrides the parameter default only when usable: tax scheme only when
            // above 0, and bank credentials only when non-empty.
            LoginInfo linfo = LoginInfo.getInstance();
            if ((linfo != null)
                    && (linfo.settings != null)
                    && (linfo.settings.PAYMOB != null))
            {
                if (linfo.settings.PAYMOB.TaxScheme > 0)
                {
                    params.taxSystem = FiscDocData.enTaxSystemType.getEnum(linfo.settings.PAYMOB.TaxScheme);
                }

                if (linfo.settings.PAYMOB.bankLogin != null && linfo.settings.PAYMOB.bankLogin.length() > 0)
                {
                    params.bankLogin = linfo.settings.PAYMOB.bankLogin;
                }

                if (linfo.settings.PAYMOB.bankPassword != null && linfo.settings.PAYMOB.bankPassword.length() > 0)
                {
                    params.bankPassword = linfo.settings.PAYMOB.bankPassword;
                }

            }   //параметры печати фискального чека

            params.payType = (pmOrder.getPayCash() ? FiscDocData.enMoneyType.CASH : FiscDocData.enMoneyType.CARD);
            // The entry is looked up by visit and seat and may be null; every later use checks for
            // that. When present, it records the current shift number.
            OrderInProcess orderInProcess = PayMobController.getInstance().getOrderInProcessStorage().getInfo(pmOrder.getVisit(), pmOrder.getSeat());  //информация о заказе в обработке

            if (orderInProcess != null)
                orderInProcess.shiftNumber = cmdStat.getShiftNumbrer();

            // Cash uses the order's cash sum. For card payments the sum is set only in the
            // checkVTBInstalled branch, where it is the unpaid remainder of CalcOrder2, or 0 when
            // that is missing.
            if (params.payType == FiscDocData.enMoneyType.CASH)
            {
                params.cashSum = pmOrder.getPayCashSum();
            }
            else
            {
                //при оплате картой через ВТБ сумма - весь остаток от заказа
                params.vtbCard = Config.checkVTBInstalled();


                if (params.vtbCard)
                {
                    params.cashSum = (orderInProcess != null && orderInProcess.CalcOrder2 != null ? orderInProcess.CalcOrder2.unpaidSum : 0);
                    if (orderInProcess != null && orderInProcess.rrn != null && orderInProcess.rrn.length() > 0)
                        params.rrn = orderInProcess.rrn;
                }

            }

            // A slip stored with the order in process fills in the order's slip only when the
            // order has none, so an existing slip is never replaced.
            if ((orderInProcess != null) && (orderInProcess.sberDoc != null) && ((pmOrder.getSlip() == null) || (pmOrder.getSlip().length() == 0)))
            {
                //если есть слип, полученный с терминала, и нет слипа в заказе, берем его
                pmOrder.setSlip(orderInProcess.sberDoc);
            }


            //если касса не с ВТБ и после последней продажи были другие фискальные документы,
            //запрашиваем последний фискальный документ
            if ((!params.vtbCard) && (orderInProcessStorage.ExtNumber > 0)
                    && (orderInProcessStorage.ExtNumber < lastCheckNumber))
            {

                // Requests the last document by number alone, with no session and an empty token.
                PMCmdResult.document doc = new FiscalDocPMCmd(
                        null,   //не надо указывать session
                        lastCheckNumber,
                        "",     //не надо токен
                        false).getDocument().getDocument();

                if (doc != null && doc.data != null)
                {
                    if (doc.data.docType == 3)
                    {
                        //текст предупреждения (не печатается)
                        ArrayList<String>  attentionList = new ArrayList<String>();
                        attentionList.add(" ");
                        attentionList.add("--------------------------------");
                        attentionList.add(" ");
                        attentionList.add(PayTermMessages.getInscance().getString(46));
                        attentionList.add(" ");
                        attentionList.add("--------------------------------");
                        attentionList.add(" ");
                        attentionList.add(" ");
                    }
                }

            }


            //печатаем нефискальный чек с заголовком
            ArrayList<String> titlesList = new ArrayList<String>();
            boolean findTitle = false;
            String title = "";
            LoginInfo loginInfo = LoginInfo.getInstance();

            // Order-type titles apply only to sales with a positive order type. The first entry
            // whose id matches ends the search, so a matching entry with rcpt false yields no
            // title and the configured header is used instead.
            if (orderInProcess != null && orderInProcess.ordertype > 0 && !_return) {
                String gettitle="";
                //заголовок чека по типу заказа
                if (loginInfo != null
                        && loginInfo.settings != null && loginInfo.settings.MOBCASSA != null
                        && loginInfo.settings.MOBCASSA.OrderTypeTitles != null
                        && loginInfo.settings.MOBCASSA.OrderTypeTitles.length > 0) {

                    for (int i = 0; i < loginInfo.settings.MOBCASSA.OrderTypeTitles.length; i++) {
                        if (loginInfo.settings.MOBCASSA.OrderTypeTitles[i].id == orderInProcess.ordertype) {
                            if (loginInfo.settings.MOBCASSA.OrderTypeTitles[i].rcpt) {
                                findTitle = true;
                                gettitle = loginInfo.settings.MOBCASSA.OrderTypeTitles[i].ttl;
                                // Placeholders are replaced only when
                                // Utilities.checkReplaceBeforePrint reports that the title needs
                                // it.
                                if (Utilities.checkReplaceBeforePrint(gettitle))
                                    title = Utilities.replaceBeforePrint(gettitle);
                                else
                                    title = gettitle;
                                LocalLog.append(BaseLogItem.enEventType.FISCREPRINT_TYPEHEADER);
                            }
                            break;
                        }
                    }
                }
                if (findTitle) //передаем строки заголовка в список печати
                {
                    // Splits the title on "<br>" into separate print lines. For example,
                    // "A<br>B<br>" gives "A" and "B": after "B", indexBegin is 10, which equals
                    // the length, so no empty trailing line is added. "A<br><br>B" keeps an empty
                    // middle line.
                    int indexOf = title.indexOf("<br>");
                    if (indexOf >= 0) {

                        String str = title;
                        int ind = indexOf;

                        int indexBegin = 0;
                        while (ind >= 0) {
                            title = str.substring(indexBegin, ind);
                            titlesList.add(title);
                            indexBegin = ind + 4;
                            ind = str.indexOf("<br>", indexBegin);
                        }
                        if (ind < 0 && indexBegin < str.length())
                            titlesList.add(str.substring(indexBegin));

                    } else
                        titlesList.add(title);
                }

            }


            // Also reached for refunds and for order types without a receipt title. Then the
            // single RK7CashHeader line is used, if it is non-empty.
            if (!findTitle)
            {
                if (loginInfo != null
                        && loginInfo.settings != null
                        && loginInfo.settings.PAYMOB != null)
                {
                    if (loginInfo.settings.PAYMOB.RK7CashHeader != null
                            && loginInfo.settings.PAYMOB.RK7CashHeader.length() > 0)
                    {
                        titlesList.add(loginInfo.settings.PAYMOB.RK7CashHeader);
                    }
                }
            }


            //если не возврат, заголовки блюд, сохраненные в заказе
            if ((!_return) && (orderInProcess != null) && (orderInProcess.titles != null) && (orderInProcess.titles.size() > 0))
            {
                LocalLog.append(BaseLogItem.enEventType.FISCREPRINT_DISHRECEIPTS);
                //передаем заголовки в список печати
                for (String s : orderInProcess.titles) {
                    titlesList.add(s);
                }
            }

            if (titlesList.size() > 0)
            {
                LocalLog.append(BaseLogItem.enEventType.FISCREPRINT_TEXT);
                ArrayList<String> newTitles = new ArrayList<String>();
                for(String s : titlesList)
                {
                    // Each double quote is prefixed with a backslash, so say "hi" becomes say
                    // \"hi\". The replacement string is doubly escaped because replaceAll treats
                    // backslashes in it specially.
                    if (s.indexOf("\"") >= 0)
                    {
                        newTitles.add(s.replaceAll("\"", "\\\\\""));
                    }
                    else
                    {
                        newTitles.add(s);
                    }
                }

                //событие
                if (_return)
                    new Thread(() -> { RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.FISCREPRINT_REFUND_CALL, 0, "PrintTextPMCmd:title")); }).start();
                else
                    new Thread(() -> { RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.FISCREPRINT_CALL, 0, "PrintTextPMCmd:title")); }).start();

                // The header text is sent before the fiscal check, so it prints at the top of the
                // receipt. Nothing is sent when the list is empty.
                new PrintTextPMCmd(newTitles);  //титры в начале чека
            }
            //печатаем нефискальный чек с заголовком

            //событие
            if (_return)
                new Thread(() -> { RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.FISCREPRINT_REFUND_CALL, 0, "FiscalCheckPMCmd")); }).start();
            else
                new Thread(() -> { RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.FISCREPRINT_CALL, 0, "FiscalCheckPMCmd")); }).start();

            BasePMCmdInterface cmd = null;
            //если слип в заказе отменён, передаём пустой слип (без печати), иначе - слип из заказа
            cmd = new FiscalCheckPMCmd(pmOrder, params,
                    (orderInProcess!=null && orderInProcess.state== TerminalOrderInProcess.enOrderState.CARD_SLIP_CANCELD?"":pmOrder.getSlip()),
                    _return);

            if (cmd.OK()) {
                // The entry is fetched again after the command, so later writes go to whatever the
                // storage now holds for this visit and seat.
                orderInProcess = PayMobController.getInstance().getOrderInProcessStorage().getInfo(pmOrder.getVisit(), pmOrder.getSeat());
                PMCmdResult cmdResult = cmd.getDocument();
                if (cmdResult != null && cmdResult.getDocument()!=null) {
                    PMCmdResult.document doc = cmdResult.getDocument();
                    //всё отработало как надо
                    if (doc.result == 0) {
                        // Captured as a final local so the UI lambda below can use it; it is 0
                        // when there is no entry or no CalcOrder2.
                        final int unpaidSum = (orderInProcess!=null && orderInProcess.CalcOrder2!=null?orderInProcess.CalcOrder2.unpaidSum:0);

                        //статус - напечатан (или отменён) фискальный чек
                        if (orderInProcess != null) {
                            // A refund leaves the state unchanged when
                            // Config.getUseQueueForReturn() is true. Sales always become
                            // FISC_CHECK_PRINTED.
                            if (!Config.getUseQueueForReturn() || !_return)
                                 orderInProcess.state = (_return ?
                                                    TerminalOrderInProcess.enOrderState.FISC_CHECK_CANCELD :
                                                    TerminalOrderInProcess.enOrderState.FISC_CHECK_PRINTED);

                            // A sale also moves the storage's ExtNumber to this document. That is
                            // the value compared with lastCheckNumber on the next run.
                            if (!_return) {
                                orderInProcess.docNumber = doc.data.docNumber;
                                orderInProcess.sessionId = doc.sessionId;
                                //номер последнего фискального документа продажи
                                orderInProcessStorage.ExtNumber = doc.data.docNumber;
                            } else {
                                //запоминаем номер возвратного чека
                                orderInProcess.retDocNumber = doc.data.docNumber;
                                orderInProcess.retSessionId = doc.sessionId;
                            }


                            //обработка для vtb платежа
                            if (params.vtbCard && (params.payType == FiscDocData.enMoneyType.CARD))
                            {
                                //из ответного сообщения достаем в переменные значения rrn
                                // и номера слип-чека платежной системы
                                PMCmdResult.tag tag = cmdResult.getTag(enTAGType.BANK_CARD_OPERATION_RRN.getValue());
                                if (tag != null && tag.value != null)
                                    orderInProcess.rrn = tag.value;

                                tag = cmdResult.getTag(enTAGType.BANK_CARD_RECEIPT_NUMBER.getValue());
                                if (tag != null && tag.value != null)
                                {
                                    try{
                                        orderInProcess.slipNum = Long.parseLong(tag.value);
                                    }
                                    catch(NumberFormatException ne)
                                    {
                                        orderInProcess.slipNum = 0;
                                    }
                                }
                                else
                                {
                                    orderInProcess.slipNum = 0;
                                }

                                tag = cmdResult.getTag(enTAGType.BANK_CARD_PAYMENT_SYSTEM_TYPE.getValue());
                                if (tag != null && tag.value != null) {
                                    orderInProcess.curTitle = tag.value;
                                    PayMobController.getInstance().setPayCurTitle(tag.value);
                                }
                            }
                        }

                        // Called after the entry and ExtNumber have been changed, even when the
                        // entry is null.
                        orderInProcessStorage.update();

                        //обновить вкладку
                        if (!_return)
                            MainActivity.mainactivity.runOnUiThread(() -> MainActivity.mainactivity.fiscPrintOk(String.valueOf(unpaidSum)));

                        //событие
                        if (_return)
                            new Thread(() -> { RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.FISCPRINT_REFUND_OK, 0, "FISCPRINT_REFUND_OK")); }).start();
                        else
                            new Thread(() -> { RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.FISCPRINT_OK, 0, "FISCPRINT_OK")); }).start();
                        // Success leaves the actionResult set by Clear() at the start.
                        _action.errorText = "";
                        _action.Done();
                        return;
                    } else if (doc.result == 136) { //"Необходимо закрыть смену"
                        //при возврате с напечатанным слипом отмечаем слип отменённым
                        if ((cmd.getSlipPrinted()) && (orderInProcess != null) && _return) {
                            orderInProcess.state = TerminalOrderInProcess.enOrderState.CARD_SLIP_CANCELD;
                            orderInProcessStorage.update();
                        }
                        _action.actionResult = PMAction.enActionResult.SHIFT_HAS_TO_BE_CLOSED;
                        _action.errorText = (doc.message != null ? doc.message.resultDescription : "Необходимо закрыть смену терминала");
                        _action.Done();
                        return;
                    } else if (doc.result == -10) {
                        //ошибка, сгенерированная для отладки
                        _action.actionResult = PMAction.enActionResult.SEND_FISCAL_REQUEST_ERROR;
                        _action.errorText = "Fiscal printing error generated for debugging";
                        final String finalErrorText = _action.errorText;
                        new Thread(() -> { RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TEST_TEST, finalErrorText)); }).start();
                        _action.Done();
                        return;

                    } else if (doc.data != null && doc.data.docNumber > 0) {
                        //Фискальный чек не напечатался,
                        //но есть номер фискального документа, записываем его

                        //при возврате с напечатанным слипом отмечаем слип отменённым
                        if (cmd.getSlipPrinted() && (orderInProcess != null)) {
                            if (_return)
                                orderInProcess.state = TerminalOrderInProcess.enOrderState.CARD_SLIP_CANCELD;
                        }
                        if (orderInProcess != null) {
                            if (!_return) {
                                orderInProcess.docNumber = doc.data.docNumber;
                                orderInProcess.sessionId = doc.sessionId;
                            } else {
                                //запоминаем номер возвратного чека
                                orderInProcess.retDocNumber = doc.data.docNumber;
                                orderInProcess.retSessionId = doc.sessionId;
                            }
                        }

                        orderInProcessStorage.update();
                        _action.actionResult = PMAction.enActionResult.SEND_FISCAL_REQUEST_ERROR;
                        String orderinproc_docNumber = (orderInProcess != null ? String.valueOf(orderInProcess.docNumber) : "undef");
                        // The server's description wins. Otherwise the fallback text gets the
                        // entry's docNumber appended: for result 103 without a message and
                        // docNumber 57, the text is "Нет бумаги при печати ФД: " followed by 57.
                        _action.errorText = (doc.message != null ? doc.message.resultDescription :
                                (doc.result == 103 ? "Нет бумаги при печати ФД: " : "Ошибка печати фискального чека ФД: ")
                                        + orderinproc_docNumber);

                        //событие
                        final BaseLogItem.enEventType eventType = (doc.result == 103 ? BaseLogItem.enEventType.FISCPRINT_OUTOFPAPER : BaseLogItem.enEventType.FISCPRINT_ERROR);
                        final String errorText = _action.errorText;
                        final int result = doc.result;
                        new Thread(() -> { RemoteLog.addEvent(new LogItem(eventType, result, errorText)); }).start();
                        _action.Done();
                        return;

                    }
                    else if ((doc.result == 105)//Неверный статус документа:
                    // записываем номер ФД, по которому не удалось напечатать
                    && (orderInProcess != null)
                    && (orderInProcess.fiscStatusDocNumber == 0)
                    && ((doc.data == null) || (doc.data.docNumber == 0)))
                    {
                        // Result 105 without a document number records the next expected number
                        // once, for example lastCheckNumber 123 gives 124. A later 105 falls to
                        // the generic branch, because fiscStatusDocNumber is no longer 0.
                        orderInProcess.fiscStatusDocNumber = lastCheckNumber+1;
                        orderInProcessStorage.update();

                        _action.actionResult = PMAction.enActionResult.SEND_FISCAL_REQUEST_ERROR;
                        _action.errorText = (doc.message != null ? doc.message.resultDescription : "");
                        final String errorText = _action.errorText;
                        new Thread(() -> { RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.FISCPRINT_MECKERR, doc.result, errorText)); }).start();
                        _action.Done();
                        return;
                    } else {
                        _action.actionResult = PMAction.enActionResult.SEND_FISCAL_REQUEST_ERROR;
                        // The result code is appended in both cases, for example "Description:
                        // 200" or "Ошибка печати ФД No: 200".
                        _action.errorText = (doc.message != null ? doc.message.resultDescription + ": " :
                                "Ошибка печати ФД No: ") + doc.result;
                        final String errorText = _action.errorText;
                        final int result = doc.result;
                        new Thread(() -> { RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.FISCPRINT_ERROR, result, errorText)); }).start();
                        _action.Done();
                        return;
                    }
                } else {
                    // No parsed document: the command's own error text is kept, and after a 200 ms
                    // pause control falls through to the no-connection result below.
                    _action.errorText = cmd.getErrMessage();
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        Log.d("UCS", e.toString());
                    }
                }
            }
            // Reached when the fiscal command is not OK or returns no document. Every other path
            // has already returned after Done().
            _action.actionResult = PMAction.enActionResult.COMMAND_HTTP_NOTCONNECTED;
            _action.Done();
        });
        thread.start();
    }

    @Override
    public DoPMAction getExecutor() {
        return this;
    }
}
