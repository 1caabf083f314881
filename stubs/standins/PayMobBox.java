/*
 * Stand-in for the PayMob cash box (a fiscal register that can't be had here): its HTTP API on
 * localhost:8088, the address the app names (cashboxstatus, printtext, fiscalcheck, fiscaldoc,
 * reprintlastcheck, cycleclose, cyclereport, xreport, cleancashbox). It keeps the shift and the
 * fiscal documents in memory and computes its answers from the requests: a check is refused when
 * the cash taken does not cover it, when a quantity is not a number, or when the shift is over 24 hours
 * old (136, the X report too). A VTB card payment (moneyType 50) must pay the check's total and is
 * paid by the box's bank with an RRN. Out of paper, a check is registered but not printed (103) and
 * nothing else prints. No OFD can be reached from here, so its documents wait to be sent, and the
 * shift close reports that (1053) with the FN's own problems (1050-1052).
 */
package standins;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PayMobBox {
    public static final String SERIAL = "PM0000123456";
    private static final long DAY = 24 * 3600 * 1000L;
    private static final long FN_LIFE = 470 * DAY;
    private static final int FN_DOCUMENTS = 250000;

    /** What the box was asked, one line a request, for whoever watches it. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final Map<Integer, JsonObject> documents = new LinkedHashMap<>();
    private HttpServer http;
    private int lastDoc = 0;
    private int cycleNumber = 0;
    private long cycleOpened = 0;
    private long cycleClosed = 0;
    private boolean cycleOpen = false;
    private long cash = 0;
    private long firstDocTime = 0;
    private final long fnStarted = System.currentTimeMillis();
    /** The paper has run out: checks are registered but not printed, and nothing else prints. */
    public volatile boolean paperOut = false;

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    public void stop() {
        if (http != null)
            http.stop(0);
    }

    /** The box's clock says the open shift began this long ago. */
    public synchronized void ageShift(long millis) {
        cycleOpened = System.currentTimeMillis() - millis;
    }

    private synchronized void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        String query = ex.getRequestURI().getQuery() == null ? "" : ex.getRequestURI().getQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(path + (query.isEmpty() ? "" : "?" + query));
        JsonObject reply;
        try {
            reply = answer(path, query, body);
        } catch (RuntimeException e) {
            reply = result(1, "Ошибка запроса: " + e.getMessage());
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(reply.has("notFound") ? 404 : 200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonObject answer(String path, String query, String body) {
        switch (path) {
            case "cashboxstatus.json": return status();
            case "printtext.json":
            case "xreport.json":
            case "cyclereport.json":
                if (paperOut)
                    return result(103, "Нет бумаги");
                if (path.equals("xreport.json") && cycleOpen && System.currentTimeMillis() - cycleOpened > DAY)
                    return result(136, "Необходимо закрыть смену");
                return result(0, null);
            case "cleancashbox.json":
                return result(0, null);
            case "fiscalcheck.json": return check(JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("document"));
            case "fiscaldoc.json": {
                JsonObject doc = documents.get(Integer.parseInt(param(query, "number")));
                return doc != null ? wrap(doc) : result(105, "Документ не найден");
            }
            case "reprintlastcheck.json":
                if (paperOut)
                    return result(103, "Нет бумаги");
                return documents.isEmpty() ? result(105, "Нет чека для повтора") : wrap(documents.get(lastCheck()));
            case "cycleclose.json": {
                if (!cycleOpen)
                    return result(102, "Смена закрыта");
                cycleOpen = false;
                cycleClosed = System.currentTimeMillis();
                JsonObject doc = document(++lastDoc, 5);
                JsonArray props = doc.getAsJsonObject("data").getAsJsonArray("fiscprops");
                long fnLeft = FN_LIFE - (System.currentTimeMillis() - fnStarted);
                problem(props, 1050, "Исчерпание ресурса ФН", fnLeft < 30 * DAY);
                problem(props, 1051, "Необходима срочная замена ФН", fnLeft < 3 * DAY);
                problem(props, 1052, "Переполнение памяти ФН", lastDoc >= FN_DOCUMENTS * 99 / 100);
                // every document waits for the OFD, which can't be reached
                problem(props, 1053, "Превышено время ожидания ответа ОФД", !documents.isEmpty());
                documents.put(lastDoc, doc);
                return wrap(doc);
            }
        }
        JsonObject notFound = result(404, "Нет такой команды: " + path);
        notFound.addProperty("notFound", true);
        return notFound;
    }

    private int lastCheck() {
        int n = 0;
        for (Map.Entry<Integer, JsonObject> e : documents.entrySet())
            if (e.getValue().getAsJsonObject("data").get("docType").getAsInt() <= 2)
                n = e.getKey();
        return n;
    }

    private static String param(String query, String name) {
        for (String p : query.split("&"))
            if (p.startsWith(name + "="))
                return p.substring(name.length() + 1);
        return "0";
    }

    private JsonObject check(JsonObject request) {
        JsonObject data = request.getAsJsonObject("data");
        int moneyType = data.get("moneyType").getAsInt();
        int type = data.get("type").getAsInt();
        long total = 0;
        JsonArray props = data.getAsJsonArray("fiscprops");
        for (JsonElement e : props) {
            JsonObject p = e.getAsJsonObject();
            if (p.get("tag").getAsInt() != 1059)
                continue;
            long price = 0;
            double quantity = 0;
            for (JsonElement s : p.getAsJsonArray("fiscprops")) {
                JsonObject sp = s.getAsJsonObject();
                if (sp.get("tag").getAsInt() == 1079)
                    price = sp.get("value").getAsLong();
                if (sp.get("tag").getAsInt() == 1023)
                    quantity = Double.parseDouble(sp.get("value").getAsString());
            }
            total += Math.round(price * quantity);
        }
        if (cycleOpen && System.currentTimeMillis() - cycleOpened > DAY)
            return result(136, "Необходимо закрыть смену");
        long sum = data.get("sum").getAsLong();
        // the cash taken, 0 when it is the exact sum
        if (moneyType == 1 && type == 1 && sum > 0 && sum < total)
            return result(1, "Внесённой суммы " + sum + " не хватает на чек " + total);
        if (moneyType == 50 && sum != total)
            return result(1, "Сумма по карте " + sum + " не равна сумме чека " + total);
        if (documents.isEmpty())
            firstDocTime = System.currentTimeMillis();
        if (!cycleOpen) {
            cycleOpen = true;
            cycleOpened = System.currentTimeMillis();
            cycleNumber++;
            documents.put(++lastDoc, document(lastDoc, 3));
        }
        if (moneyType == 1)
            cash += type == 1 ? total : -total;
        JsonObject doc = document(++lastDoc, type);
        doc.addProperty("sessionId", request.has("sessionId") ? request.get("sessionId").getAsString() : "");
        JsonArray out = doc.getAsJsonObject("data").getAsJsonArray("fiscprops");
        out.add(tag(1020, String.valueOf(total)));
        if (moneyType == 50) {
            out.add(tag(40902, String.format(Locale.US, "%012d", 500000000000L + lastDoc)));
            out.add(tag(40907, String.valueOf(lastDoc)));
            out.add(tag(40905, "VISA"));
        }
        documents.put(lastDoc, doc);
        if (paperOut) {
            JsonObject unprinted = result(103, "Нет бумаги");
            unprinted.getAsJsonObject("document").add("data", doc.get("data"));
            unprinted.getAsJsonObject("document").add("sessionId", doc.get("sessionId"));
            return unprinted;
        }
        return wrap(doc);
    }

    private static void problem(JsonArray props, int tag, String caption, boolean set) {
        JsonObject t = tag(tag, String.valueOf(set));
        t.addProperty("caption", caption);
        props.add(t);
    }

    private static JsonObject tag(int tag, String value) {
        JsonObject t = new JsonObject();
        t.addProperty("tag", tag);
        t.addProperty("value", value);
        return t;
    }

    private static JsonObject document(int number, int docType) {
        JsonObject data = new JsonObject();
        data.addProperty("docNumber", number);
        data.addProperty("docType", docType);
        data.add("fiscprops", new JsonArray());
        JsonObject doc = new JsonObject();
        doc.addProperty("result", 0);
        doc.add("data", data);
        return doc;
    }

    private static JsonObject wrap(JsonObject document) {
        JsonObject r = new JsonObject();
        r.add("document", document);
        r.addProperty("protocol", 1);
        r.addProperty("version", "1.0");
        return r;
    }

    private static JsonObject result(int code, String description) {
        JsonObject doc = new JsonObject();
        doc.addProperty("result", code);
        if (description != null) {
            JsonObject message = new JsonObject();
            message.addProperty("resultDescription", description);
            doc.add("message", message);
        }
        return wrap(doc);
    }

    private JsonObject status() {
        SimpleDateFormat f = new SimpleDateFormat("d MMM yyyy HH:mm:ss", Locale.ENGLISH);
        JsonObject fs = new JsonObject();
        fs.addProperty("cycleIsOpen", cycleOpen ? 1 : 0);
        fs.addProperty("lastDocNumber", lastDoc);
        // The FN number here is fixed, whereas a real box reports the number of the fiscal drive
        // fitted to it.
        fs.addProperty("fsNumber", "9999078900005678");
        // no OFD can be reached from here: every fiscal document waits to be sent
        JsonObject transport = new JsonObject();
        transport.addProperty("offlineDocsCount", documents.size());
        transport.addProperty("state", documents.isEmpty() ? 0 : 1);
        if (!documents.isEmpty()) {
            transport.addProperty("firstDocNumber", documents.keySet().iterator().next());
            transport.addProperty("firstDocDt", f.format(new Date(firstDocTime)));
        }
        fs.add("transport", transport);
        JsonObject s = new JsonObject();
        s.addProperty("serial", SERIAL);
        s.addProperty("regNumber", "0000000002012345");
        if (cycleOpened > 0)
            s.addProperty("cycleOpened", f.format(new Date(cycleOpened)));
        if (cycleClosed > 0)
            s.addProperty("cycleClosed", f.format(new Date(cycleClosed)));
        s.addProperty("dt", f.format(new Date()));
        s.addProperty("cycleNumber", cycleNumber);
        s.addProperty("lastCheckNumber", lastCheck());
        s.addProperty("cash", cash);
        s.add("fsStatus", fs);
        JsonObject r = new JsonObject();
        r.addProperty("protocol", 1);
        r.addProperty("version", "1.0");
        r.add("cashboxStatus", s);
        return r;
    }
}
