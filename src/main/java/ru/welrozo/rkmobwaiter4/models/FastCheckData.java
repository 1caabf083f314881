/*
 * Models a parsed fast-check command: a version, a time and an array of orders, each with order
 * details and a tree of items. fromJSON builds the model with Gson and gives null when parsing
 * throws. getOrderTitle and getOrderTitles look only at the first order, and only when its
 * ordertype matches an id in LoginInfo's configured OrderTypeTitles. Both collect the instruction
 * text of top-level items and of the children of items flagged "c". Each item ident contributes at
 * most once, and each text passes through the print-replacement helpers when these accept it.
 * getOrderType also reads the first order only.
 */
package ru.welrozo.rkmobwaiter4.models;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import ru.welrozo.rkmobwaiter4.rk7commands.QueryCommand;
import ru.welrozo.rkmobwaiter4.utilities.Utilities;

public class FastCheckData implements Serializable {

    /**
     * Top-level command payload. Every method below treats orders[0] as the order that matters.
     */
    public class CMDData implements Serializable {
        public String version;
        public String time;
        public CMDOrder[] orders;
    }

    /**
     * One order with its sums (as strings), its item tree, an optional calculated order, an error
     * and bindings.
     */
    public class CMDOrder  implements Serializable {
        public int order;
        public int ordertype;
        public String name;
        public int totalpieces;
        public int guests;
        public String comment;
        public String maxsum;
        public String ordersum;
        public String sumtopay;
        public CalcOrder2Data CalcOrder2;

        /**
         * False unless the parsed data sets it.
         */
        public boolean payOnRK7Cash = false;
        public int PPS;
        public int draft;
        public int gueststype;
        public Item[] items;
        public long visit;
        public long waiter;
        public long waiterid;
        public int precheck;
        public int RE;
        public Seats seats;
        public int BySeats;
        public int categoryid;
        public String cardcode;
        public int WeightReq;

        public QueryCommand.Error Error;
        public OrderBindingsData Bindings;
    }

    public class Seats implements Serializable {
        public String[] labels;
        public String closed;
    }

    /**
     * One order line. Children in items are read only when flag is "c", and instr is what the
     * title methods collect.
     */
    public class Item implements Serializable {
        public long ident;
        public String name;
        public int price;
        public int amount;
        public int code;
        public int qnt;
        public int dignum;
        public long cource;
        public int printed;
        public int paid;
        public int draft;
        public int uni;
        public int seat;

        public Item[] items;
        public long session;
        public long time;
        public long waiterid;
        public String flag;

        // instruction text
        public String instr;
    }

    /**
     * Converts any exception from Gson into a null result, so callers must check for null rather
     * than catch.
     */
    public static FastCheckData.CMDData fromJSON(String _data) {

        FastCheckData.CMDData data;
        Gson gson = new Gson();
        try {
            data = gson.fromJson(_data, FastCheckData.CMDData.class);
        } catch (Exception ee) {
            return null;
        }

        return data;
    }

    /**
     * Returns "" when there is no first order, when the login settings have no order type titles,
     * or when the first order's type is not among them. Otherwise it returns the collected
     * instruction lines.
     */
    public static String getOrderTitle(final FastCheckData.CMDData _data) {

        if (_data == null ||
                _data.orders == null || _data.orders.length == 0)
            return "";

        LoginInfo loginInfo = LoginInfo.getInstance();

        if (loginInfo == null || (loginInfo.settings == null ||  loginInfo.settings.MOBCASSA == null) ||
                loginInfo.settings.MOBCASSA.OrderTypeTitles == null || loginInfo.settings.MOBCASSA.OrderTypeTitles.length == 0)
            return "";

        // Only the presence of a matching id matters here. The title text of the matching entry is
        // not used.
        boolean build = false;
        for (LoginInfo.ORDERTYPETITLE ot : loginInfo.settings.MOBCASSA.OrderTypeTitles)
            if (ot.id == _data.orders[0].ordertype) {
                build = true;
                break;
            }

        if (!build)
            return "";

        StringBuilder sb = new StringBuilder();
        CMDOrder o = _data.orders[0];
        // Idents already printed; the array grows when full. Two items with the same ident
        // print only the first item's instruction.
        long[] _idents = new long[100];
        int _idents_idx = 0;

        for (Item i: o.items) {

            // Items that carry an instruction are handled here, and their children are not looked
            // at.
            if (i.instr != null && i.instr.length() != 0) {
                boolean find = false;
                for (int j = 0; j < _idents_idx; j ++)
                    if (_idents[j] == i.ident)
                        find = true;

                if (!find) {
                    if (_idents_idx == _idents.length)
                        _idents = Arrays.copyOf(_idents, _idents.length * 2);
                    _idents[_idents_idx ++] = i.ident;
                    // A single newline goes in front of the first collected instruction, and every
                    // instruction ends with a newline. For example, instructions "A" and "B" give
                    // "\nA\nB\n", and no instructions give "".
                    if (_idents_idx == 1)
                        sb.append("\n");

                    // The text goes through replaceBeforePrint only when checkReplaceBeforePrint
                    // returns true. Otherwise it is appended unchanged.
                    if (Utilities.checkReplaceBeforePrint(i.instr)) {
                        sb.append(Utilities.replaceBeforePrint(i.instr));
                        sb.append("\n");
                    } else {
                        sb.append(i.instr);
                        sb.append("\n");
                    }
                }
            } else if (i.flag.equals("c")) {
                for (Item ii: i.items) {
                    if (ii.instr != null && ii.instr.length() != 0) {
                        boolean find = false;
                        // Children share the same ident list as top-level items, so a child whose
                        // ident was already printed is skipped, and the reverse holds too.
                        for (int j = 0; j < _idents_idx; j++)
                            if (_idents[j] == ii.ident)
                                find = true;

                        if (!find) {
                            if (_idents_idx == _idents.length)
                                _idents = Arrays.copyOf(_idents, _idents.length * 2);
                            _idents[_idents_idx++] = ii.ident;
                            if (_idents_idx == 1)
                                sb.append("\n");
                            if (Utilities.checkReplaceBeforePrint(ii.instr)) {
                                sb.append(Utilities.replaceBeforePrint(ii.instr));
                                sb.append("\n");
                            } else {
                                sb.append(ii.instr);
                                sb.append("\n");
                            }
                        }
                    }
                }

            }

        }

        return sb.toString();
    }

    /**
     * Applies the same checks as getOrderTitle but returns null instead of "" when they fail. When
     * they pass, it returns a list, possibly empty, with one entry per distinct ident and no added
     * newlines.
     */
    public static ArrayList<String> getOrderTitles(final FastCheckData.CMDData _data) {

        ArrayList<String> _return = null;

        if (_data == null ||
                _data.orders == null || _data.orders.length == 0)
            return _return;

        LoginInfo loginInfo = LoginInfo.getInstance();

        if (loginInfo == null || (loginInfo.settings == null ||  loginInfo.settings.MOBCASSA == null) ||
                loginInfo.settings.MOBCASSA.OrderTypeTitles == null || loginInfo.settings.MOBCASSA.OrderTypeTitles.length == 0)
            return _return;

        boolean build = false;
        for (LoginInfo.ORDERTYPETITLE ot : loginInfo.settings.MOBCASSA.OrderTypeTitles)
            if (ot.id == _data.orders[0].ordertype) {
                build = true;
                break;
            }

        if (!build)
            return _return;

        // From here on the result is non-null, so an empty list means the order type matched but
        // no instruction was found.
        _return = new ArrayList<String>();

        CMDOrder o = _data.orders[0];
        long[] _idents = new long[100];
        int _idents_idx = 0;

        // Same traversal and ident de-duplication as getOrderTitle: top-level instructions first,
        // then the direct children of "c" items that have no instruction.
        for (Item i: o.items) {

            if (i.instr != null && i.instr.length() != 0) {
                boolean find = false;
                for (int j = 0; j < _idents_idx; j ++)
                    if (_idents[j] == i.ident)
                        find = true;

                if (!find) {
                    if (_idents_idx == _idents.length)
                        _idents = Arrays.copyOf(_idents, _idents.length * 2);
                    _idents[_idents_idx ++] = i.ident;

                    if (Utilities.checkReplaceBeforePrint(i.instr)) {
                        _return.add(Utilities.replaceBeforePrint(i.instr));
                    } else {
                        _return.add(i.instr);
                    }
                }
            } else if (i.flag.equals("c")) {
                for (Item ii: i.items) {
                    if (ii.instr != null && ii.instr.length() != 0) {
                        boolean find = false;
                        for (int j = 0; j < _idents_idx; j++)
                            if (_idents[j] == ii.ident)
                                find = true;

                        if (!find) {
                            if (_idents_idx == _idents.length)
                                _idents = Arrays.copyOf(_idents, _idents.length * 2);
                            _idents[_idents_idx++] = ii.ident;

                            if (Utilities.checkReplaceBeforePrint(ii.instr)) {
                                _return.add(Utilities.replaceBeforePrint(ii.instr));
                            } else {
                                _return.add(ii.instr);
                            }
                        }
                    }
                }
            }
            
            
        }

        return _return;
    }

    /**
     * The regex replacement "\\\\\"" inserts a literal backslash and quote, so "&quot; test
     * &quot;" becomes "\" test \"".
     */
    static public void test() {
        String test = "&quot; test &quot;";
        test = test.replaceAll("&quot;", "\\\\\"");
        if (test.length() == 0)
            return;

    }

    /**
     * Returns 0 when there is no first order, which callers cannot tell apart from an order whose
     * ordertype really is 0.
     */
    public static int getOrderType(final FastCheckData.CMDData _data) {
        if (_data == null ||
                _data.orders == null || _data.orders.length == 0)
            return 0;
        return _data.orders[0].ordertype;

    }
}
