/*
 * Stand-in for the restaurant server (a server that can't be had here), on 127.0.0.1: the command
 * port (int32 LE length + JSON, reply then close; replies to what 300/301/302/310/320/330/331
 * enciphered with the app's Encryption and the key the app's Command builds), the same commands over
 * HTTP (POST /api/v1/cmd), the second data stream (raw JSON, what 10/202/20) and the UDP pinger.
 * It keeps the orders of a small data file (with the payments the waiter chose) and answers 310 PayOff, 326 CalcOrder2, 328
 * OrderBindings (a seatno > 0: that seat's items alone), 330 VoidOrder, 333 DeleteReceipt (with the
 * file's managerPassword), 342 CheckVisitExists and 325 (push token) from them; any other what is
 * answered with what it received. The stream sends the file's messages (each once), limits and
 * reftoread. A query naming a "file" gets that file's bytes; one that is not JSON gets an error.
 * Start: java standins.RestaurantServer data.json filesDir cmdPort sdsPort udpPort httpPort
 */
package standins;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.welrozo.rkmobwaiter4.utilities.Encryption;

public class RestaurantServer {
    public static final String TMS_VERSION = "7.6.0.86";

    /** What the server was sent, one line an exchange, for whoever watches it. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final JsonObject data;
    private final JsonArray orders;
    private int messagesSent;
    private final Path files;
    private final List<AutoCloseable> open = new CopyOnWriteArrayList<>();
    private volatile int shift = 1;
    private int nextCheck = 1;

    public RestaurantServer(Path dataFile, Path filesDir) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
        orders = data.getAsJsonArray("orders");
        files = filesDir;
    }

    /** A closed common shift: the next pings and stream replies carry the new number. */
    public void setShift(int number) { shift = number; }

    public void start(int cmdPort, int sdsPort, int udpPort, int httpPort) throws IOException {
        serveTcp(cmdPort, this::command);
        serveTcp(sdsPort, this::secondStream);
        DatagramSocket udp = new DatagramSocket(udpPort, InetAddress.getLoopbackAddress());
        open.add(udp);
        daemon(() -> pinger(udp));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/api/v1/cmd", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            byte[] reply = (request.has("pingerData") ? streamReply(request) : answer(request.getAsJsonObject("Query"))).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, reply.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(reply); }
        });
        http.start();
        open.add(() -> http.stop(0));
    }

    public void stop() {
        for (AutoCloseable c : open)
            try { c.close(); } catch (Exception ignored) { }
    }

    private interface Handler { void handle(Socket s) throws IOException; }

    private void serveTcp(int port, Handler handler) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        open.add(server);
        daemon(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    s.setSoTimeout(10000);
                    handler.handle(s);
                } catch (IOException ignored) { }
            }
        });
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "restaurant-server");
        t.setDaemon(true);
        t.start();
    }

    // Command port: int32 LE length, JSON {"Query":{...}}; the reply is written and the socket closed.
    private void command(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        byte[] len = new byte[4];
        in.readFully(len);
        byte[] body = new byte[ByteBuffer.wrap(len).order(ByteOrder.LITTLE_ENDIAN).getInt()];
        in.readFully(body);
        OutputStream out = s.getOutputStream();
        JsonObject query;
        try {
            query = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("Query");
            query.get("what").getAsInt();
        } catch (RuntimeException e) {
            received.add("command not understood");
            out.write(reply(0, 1, "Неверный запрос", null).getBytes(StandardCharsets.UTF_8));
            out.flush();
            return;
        }
        if (query.has("file")) {
            out.write(file(query.get("file").getAsString()));
        } else {
            byte[] reply = answer(query).getBytes(StandardCharsets.UTF_8);
            switch (query.get("what").getAsInt()) {
                case 300: case 301: case 302: case 310: case 320: case 330: case 331:
                    new Encryption(key(query).getBytes()).decipher(reply);
            }
            out.write(reply);
        }
        out.flush();
    }

    /** The key of the app's Command: the query's parts in the order its what gives, digits only. */
    static String key(JsonObject q) {
        String what = text(q, "what"), who = text(q, "who"), session = text(q, "sessionGUID"), dev = text(q, "devID");
        String k;
        switch (Integer.parseInt(what)) {
            case 300: k = session + what + dev + who; break;
            case 301: k = dev + session + what + who; break;
            case 302: k = what + who + session + dev; break;
            case 320: k = who + what + session + dev; break;
            case 310: k = who + what + dev + session; break;
            case 330: k = who + session + dev + what; break;
            case 331: k = who + dev + session + what; break;
            default: k = "123456789";
        }
        return k.replaceAll("[^0-9]", "");
    }

    private static String text(JsonObject q, String name) {
        JsonElement e = q.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** A file's bytes after a 4-byte header (its length, LE); a missing one gives 4 bytes, code 2. */
    private byte[] file(String name) throws IOException {
        Path p = files.resolve(Paths.get(name).getFileName());
        received.add("file " + name);
        if (!Files.isRegularFile(p))
            return new byte[]{0, 0, 2, 0};
        byte[] data = Files.readAllBytes(p);
        return ByteBuffer.allocate(4 + data.length).order(ByteOrder.LITTLE_ENDIAN).putInt(data.length).put(data).array();
    }

    synchronized String answer(JsonObject q) {
        int what = q.get("what").getAsInt();
        received.add("command " + what + " " + q);
        JsonObject order = find(q);
        JsonObject data = new JsonObject();
        int seat = q.has("seatno") ? q.get("seatno").getAsInt() : 0;
        switch (what) {
            case 326:
            case 328:
            case 310:
            case 330:
            case 333:
            case 342:
                if (order == null)
                    return reply(what, 5, "Визит не найден", null);
        }
        switch (what) {
            case 326: return reply(what, 0, "", calcOrder2(order, seat));
            case 328: return reply(what, 0, "", bindings(order, seat));
            case 310: {
                int amount = q.has("payment") ? q.getAsJsonObject("payment").get("amount").getAsInt() : q.get("amount").getAsInt();
                JsonObject receipt = new JsonObject();
                receipt.addProperty("receipt", nextCheck++);
                receipt.addProperty("sum", amount);
                receipt.addProperty("seat", seat);
                receipts(order).add(receipt);
                data.addProperty("checknum", receipt.get("receipt").getAsInt());
                data.addProperty("sumtopay", unpaid(order, seat));
                return reply(what, 0, "", data);
            }
            case 330:
                order.addProperty("voided", true);
                data.add("visit", order.get("visit"));
                data.add("order", order.get("order"));
                return reply(what, 0, "", data);
            case 333:
                if (!text(q, "pwd").equals(text(this.data, "managerPassword")))
                    return reply(what, 7, "Неверный пароль менеджера", null);
            case 342: {
                JsonArray receipts = receipts(order);
                data.add("visit", order.get("visit"));
                data.add("order", order.get("order"));
                data.addProperty("seat", 0);
                if (receipts.size() > 0) {
                    JsonObject last = receipts.get(receipts.size() - 1).getAsJsonObject();
                    data.add("receipt", last.get("receipt"));
                    data.add("sum", last.get("sum"));
                    if (what == 333)
                        receipts.remove(receipts.size() - 1);
                } else if (what == 333)
                    return reply(what, 5, "Чек не найден", null);
                return reply(what, 0, "", data);
            }
            case 325:
                data.add("token", q.get("token"));
                data.add("devID", q.get("devID"));
                return reply(what, 0, "", data);
        }
        return reply(what, 0, "", q);
    }

    private static String reply(int what, int no, String text, JsonElement data) {
        JsonObject error = new JsonObject();
        error.addProperty("what", what);
        error.addProperty("no", no);
        error.addProperty("text", text);
        JsonObject r = new JsonObject();
        r.add("Error", error);
        r.add("Data", data);
        return new Gson().toJson(r);
    }

    private JsonObject find(JsonObject q) {
        for (JsonElement e : orders) {
            JsonObject o = e.getAsJsonObject();
            if (q.has("visit") && o.get("visit").getAsLong() == q.get("visit").getAsLong() && !o.has("voided"))
                return o;
        }
        return null;
    }

    private static JsonArray receipts(JsonObject order) {
        if (!order.has("receipts"))
            order.add("receipts", new JsonArray());
        return order.getAsJsonArray("receipts");
    }

    /** Seat 0 is the whole order; another seat holds only the items served to it. */
    private static boolean onSeat(JsonObject item, int seat) {
        return seat == 0 || (item.has("seat") && item.get("seat").getAsInt() == seat);
    }

    private static int sum(JsonObject order, int seat) {
        int s = 0;
        for (JsonElement e : order.getAsJsonArray("items"))
            if (onSeat(e.getAsJsonObject(), seat))
                s += amount(e.getAsJsonObject());
        return s;
    }

    private static int unpaid(JsonObject order, int seat) {
        int paid = 0;
        for (JsonElement e : receipts(order))
            if (onSeat(e.getAsJsonObject(), seat))
                paid += e.getAsJsonObject().get("sum").getAsInt();
        return sum(order, seat) - paid;
    }

    // price in kopecks, qnt in thousandths
    private static int amount(JsonObject item) {
        return (int) ((long) item.get("price").getAsInt() * item.get("qnt").getAsInt() / 1000);
    }

    private static String guid(JsonObject order, int i) {
        return order.get("visit").getAsString() + "-" + i;
    }

    private static JsonObject calcOrder2(JsonObject order, int seat) {
        JsonObject c = new JsonObject();
        for (String k : new String[]{"seqnum", "visit", "order"})
            c.add(k, order.get(k));
        c.addProperty("seat", seat);
        c.addProperty("orderSum", sum(order, seat));
        c.addProperty("unpaidSum", unpaid(order, seat));
        JsonArray items = new JsonArray();
        JsonArray src = order.getAsJsonArray("items");
        for (int i = 0; i < src.size(); i++) {
            JsonObject s = src.get(i).getAsJsonObject(), item = new JsonObject();
            if (!onSeat(s, seat))
                continue;
            for (String k : new String[]{"code", "name", "price", "qnt", "seat"})
                item.add(k, s.get(k));
            item.addProperty("id", s.get("code").getAsInt());
            item.addProperty("amount", amount(s));
            item.addProperty("cnt", 1);
            item.addProperty("dignum", 3);
            item.addProperty("what", 1);
            item.addProperty("line_guid", guid(order, i));
            item.add("discounts", new JsonArray());
            item.add("items", new JsonArray());
            items.add(item);
        }
        c.add("items", items);
        c.add("payments", order.has("payments") ? order.get("payments") : new JsonArray());
        c.add("discounts", new JsonArray());
        return c;
    }

    private static JsonObject bindings(JsonObject order, int seat) {
        JsonObject b = new JsonObject();
        b.add("visit", order.get("visit"));
        b.add("order", order.get("order"));
        JsonArray items = new JsonArray();
        JsonArray src = order.getAsJsonArray("items");
        for (int i = 0; i < src.size(); i++) {
            JsonObject s = src.get(i).getAsJsonObject(), item = new JsonObject(), tax = new JsonObject();
            if (!onSeat(s, seat))
                continue;
            item.addProperty("line_guid", guid(order, i));
            item.addProperty("amount", amount(s));
            item.add("quantity", s.get("qnt"));
            int rate = s.get("rate").getAsInt();
            tax.addProperty("rate", rate);
            tax.addProperty("amount", (long) amount(s) * rate / (10000 + rate));
            JsonArray taxes = new JsonArray();
            taxes.add(tax);
            item.add("taxes", taxes);
            item.add("discounts", new JsonArray());
            items.add(item);
        }
        b.add("items", items);
        return b;
    }

    // Second data stream: raw JSON without a length; the reply is written and the socket closed.
    private void secondStream(Socket s) throws IOException {
        String request = readJsonObject(s.getInputStream());
        OutputStream out = s.getOutputStream();
        out.write(streamReply(JsonParser.parseString(request).getAsJsonObject()).getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private synchronized String streamReply(JsonObject request) {
        JsonObject q = request.getAsJsonObject("Query");
        int what = q.get("what").getAsInt();
        received.add("stream " + what + (request.has("logPage") && !request.get("logPage").isJsonNull() ? " logPage " + request.get("logPage") : ""));
        JsonObject error = new JsonObject();
        error.addProperty("what", what);
        error.addProperty("no", 0);
        error.addProperty("text", "");
        error.addProperty("tmsver", TMS_VERSION);
        error.addProperty("time", String.valueOf(System.currentTimeMillis() / 1000));
        JsonObject data = new JsonObject();
        data.addProperty("shftno", shift);
        JsonArray messages = new JsonArray(), all = this.data.has("messages") ? this.data.getAsJsonArray("messages") : new JsonArray();
        for (; messagesSent < all.size(); messagesSent++)
            messages.add(all.get(messagesSent));
        data.add("messages", messages);
        data.add("limits", this.data.has("limits") ? this.data.get("limits") : new JsonArray());
        if (this.data.has("reftoread"))
            data.add("reftoread", this.data.get("reftoread"));
        JsonObject r = new JsonObject();
        r.add("Error", error);
        r.add("Data", data);
        return new Gson().toJson(r);
    }

    /** Reads one JSON object, counting braces outside strings. */
    static String readJsonObject(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int depth = 0, c;
        boolean inString = false, escaped = false;
        while ((c = in.read()) != -1) {
            buf.write(c);
            if (inString) {
                if (escaped) escaped = false;
                else if (c == '\\') escaped = true;
                else if (c == '"') inString = false;
            } else if (c == '"') inString = true;
            else if (c == '{') depth++;
            else if (c == '}' && --depth == 0) break;
        }
        return buf.toString("UTF-8");
    }

    // Pinger: int16 LE length + JSON in; JSON out with the ping's tm echoed, version 7 and the shift.
    private void pinger(DatagramSocket udp) {
        byte[] buf = new byte[4096];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                String ping = new String(p.getData(), 2, p.getLength() - 2, StandardCharsets.UTF_8);
                received.add("ping " + ping);
                JsonObject reply = new JsonObject();
                java.util.regex.Matcher tm = java.util.regex.Pattern.compile("\"tm\":\"([^\"]*)\"").matcher(ping);
                reply.addProperty("tm", tm.find() ? tm.group(1) : "");
                reply.addProperty("ver", 7);
                reply.addProperty("csno", shift);
                reply.addProperty("opened", 2);
                reply.addProperty("tmsver", TMS_VERSION);
                byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            } catch (Exception ignored) { }
        }
    }

    public static void main(String[] args) throws Exception {
        RestaurantServer server = new RestaurantServer(Paths.get(args[0]), Paths.get(args[1]));
        server.start(Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]), Integer.parseInt(args[5]));
        Thread.currentThread().join();
    }
}
