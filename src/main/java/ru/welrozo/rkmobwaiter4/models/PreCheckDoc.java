/*
 * Renders an order as a pre-check: a list of text lines padded to a fixed column width. Header,
 * title, a body of items with totals, and footer are appended to one shared list in that order.
 * toListArray picks the layout from the order's precheckseat: one common check, one check for a
 * single seat, or one full check per guest seat in a row. toString joins the lines with newlines.
 * Header and footer texts come from PayTermMessages, with the PAYMOB settings as fallback.
 */
package ru.welrozo.rkmobwaiter4.models;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import ru.welrozo.rkmobwaiter4.MainActivity;
import ru.welrozo.rkmobwaiter4.interfaces.IFiscRegComproller;
import ru.welrozo.rkmobwaiter4.utilities.ThreadSaveSimpleDateFormat;
import ru.welrozo.rkmobwaiter4.utilities.Utilities;

public class PreCheckDoc
{
	static final String _sep = "--------------------------------";
	static final String _namestr = "Блюдо";
	static final String _qntstr = "Кол-во";
	static final String _sumstr = "Сумма";
	static final String _amountstr = "Всего:";
	static final String _amount2paystr = "Итого к оплате:";
	static final String _rublsstr = "Рубли";
	static final String _onlinecassa = "Онлайн-касса";
	static final String _paymob = "P A Y M O B";
	static final String _aqsi = "A Q S I";

	private RKOrder _order;
	private int _width = 32;
	/**
	 * Columns kept free at the right for the sum; quantities end at _width minus this.
	 */
	private int _sumwidth = 8;

	public PreCheckDoc(RKOrder order)
	{
		_order = order;
	}
	public PreCheckDoc(RKOrder order, int printwidth)
	{
		_order = order;
		_width = printwidth;
	}
	private ArrayList<String> addHeader(ArrayList<String> text)
	{
		text.add(Utilities.perf(_onlinecassa.length(), _width) + _onlinecassa);
		// A second line, built like the first, is added only for the PAYMOB and AQSI register
		// types.
		IFiscRegComproller.enControllerType fiscregtype = MainActivity.mainactivity.getFiscRegType();
		if (fiscregtype == IFiscRegComproller.enControllerType.PAYMOB)
			text.add(Utilities.perf(_paymob.length(), _width)  + _paymob);
		else if (fiscregtype == IFiscRegComproller.enControllerType.AQSI)
			text.add(Utilities.perf(_aqsi.length(), _width) + _aqsi);
		text.add(_sep);
		return text;
	}
	private ArrayList<String> addTitle(ArrayList<String> text, LoginInfo linfo, LoginInfo.PAYMOB pminfo, int seatno)
	{
		String precheckheader = PayTermMessages.getInscance().getString(45);
		// Message 45 wins; the PAYMOB header is used only when that message is empty.
		if (precheckheader.length() == 0 && pminfo != null && pminfo.PreCheckHeader != null && pminfo.PreCheckHeader.length() > 0)
			precheckheader = pminfo.PreCheckHeader;
		if (precheckheader != null && precheckheader.length() > 0)
		{
			// A header shorter than _width gets the perf prefix on one line; a longer one is split
			// by splitText at _width with no prefix.
			if (precheckheader.length() < _width)
				text.add(Utilities.perf(precheckheader.length(), _width) + precheckheader);
			else
				text.addAll(Utilities.splitText(precheckheader, _width));
		}

		String leftHeader = "Заказ: " + _order.name;
		// With no seat the guest count is shown, at least 1; for a seat it is seat/guests, so seat
		// 2 of 4 guests gives 2/4.
		String rightHeader = "Гостей " + ((seatno <= 0) ? (_order.guests > 0 ? _order.guests : 1) : (seatno + "/" + (_order.guests > 0 ? _order.guests : 1)));
		// When the left and right parts do not fit in _width no padding is added, since Guava's
		// Strings.repeat rejects a negative count.
		text.add(leftHeader + Strings.repeat(" ", Math.max(0, _width - leftHeader.length() - rightHeader.length())) + rightHeader);
		Date curdate = Calendar.getInstance().getTime();
		String leftHeader2 = ThreadSaveSimpleDateFormat.formatDate(curdate, "dd.MM.yyyy");
		String rightHeader2 = "Печать " + ThreadSaveSimpleDateFormat.formatDate(curdate, "HH:mm");
		// The date (10 characters) and the print time part (12 characters) take 22 columns, so
		// this line needs a _width of at least 22, or Strings.repeat throws.
		text.add(leftHeader2 + Strings.repeat(" ", _width - leftHeader2.length() - rightHeader2.length()) + rightHeader2);
		// Both the cashier line and the waiter line show the logged-in waiter's name.
		text.add("Кассир:   " + linfo.waiter.name);
		text.add("Официант: " + linfo.waiter.name);
		text.add(" ");

		return text;
	}
	private ArrayList<String> addBody(ArrayList<String> text, enPreCheckType chtype, int seatno)
	{
		// Column header: with _width 32 this is Блюдо, 13 spaces, then Кол-во ending at column 24,
		// then 3 spaces and Сумма.
		String strh = _namestr + Strings.repeat(" ", _width - _sumwidth - _namestr.length() - _qntstr.length()) + _qntstr;
		text.add(strh + Strings.repeat(" ", _width - _sumstr.length() - strh.length()) + _sumstr);
		text.add(_sep);

		// Running total of the printed line sums; it becomes the check total only for split checks
		// with more than one guest.
		float sumOrder = 0;
        int price = 0;
        int qnt = 0;

		for (RKOrder.Item it : _order.items)
		{
		    // Seat checks keep shared items (seat 0 or below) and the items of the given seat; the
		    // else branch prints every item for the common check.
		    if (chtype == enPreCheckType.Seat || chtype == enPreCheckType.BySeats)
            {
                if (it.seat <= 0 || it.seat == seatno)
                {
                    // Each double quote ends up as a backslash and a quote, each apostrophe as a
                    // backslash and an apostrophe, existing &quot; and &apos; entities likewise,
                    // and &amp; becomes &.
                    String name = it.name.replace("\"", "&quot;").replace("&amp;", "&").replace("&quot;", "\\\"").replace("'","&apos;").replace("&amp;", "&").replace("&apos;", "\\'");
                    // With _width 32 and _sumwidth 8, names over 18 characters are cut to 17.
                    if (name.length() > _width - _sumwidth - 6) // 1 \t 4 пробела
                        name = name.substring(0, _width - _sumwidth - 6 - 1);

                    qnt = it.qnt;
                    // A shared item (seat 0) is split evenly over the guests and truncated: 3000
                    // (3.00) over 4 guests gives 750 (0.75).
                    if (chtype != enPreCheckType.Common && _order.guests > 1 && it.seat == 0)
                        qnt = (int) ((float) qnt / (float) _order.guests);

                    // Quantities are stored in thousandths, so 1500 prints as 1.50; %.2f uses the
                    // default locale, so the separator may be a comma.
                    double qntval = (float) qnt / 1000.0;
                    String qntstr = String.format("%.2f", qntval);
                    strh = name + Strings.repeat(" ", _width - _sumwidth - name.length() - qntstr.length());
                    int crp = 0;
                    // Counts backslash escapes, resuming two past each one so the escaped
                    // character is skipped. That many spaces are appended, and crp is added back
                    // in the sum padding below, so the row is laid out as if each escape pair were
                    // one character.
                    int n = strh.indexOf("\\");
                    while (n >= 0)
                    {
                        crp++;
                        n = strh.indexOf("\\", n + 2);
                    }
                    if (crp > 0)
                        strh = strh + Strings.repeat(" ", crp);
                    strh = strh + qntstr;
                    price = it.price;
                    // Unless the flag is c, modifier and detail prices, each times its count (at
                    // least 1), are added to the unit price: 25000 plus one modifier of 5000 with
                    // count 2 gives 35000.
                    if (!it.flag.equals("c"))
                    {
                        for (RKOrder.Item mod : it.items)
                        {
                            price += mod.price * (mod.cnt > 1 ? mod.cnt : 1);
                            for (RKOrder.Item detail : mod.items)
                                price += detail.price * (detail.cnt > 1 ? detail.cnt : 1);
                        }
                    }

                    // Prices are in hundredths: 35000 at quantity 2.00 gives 700.00.
                    float sum = (float) ((float) price / 100.0 * qntval);
                    // The full line sum, fractional part included, is added to the split total.
                    sumOrder += sum;
                    String sumstr = String.format("%.2f", sum);
                    // The sum is right-aligned to _width; if the row is already full, it follows
                    // with no gap.
                    String resstr = strh + ((_width - strh.length() - sumstr.length() + crp) > 0 ? Strings.repeat(" ", _width - strh.length() - sumstr.length() + crp) : "") + sumstr;
                    text.add(resstr);
                    // Modifier lines, indented two spaces, repeat once per count (at least 1),
                    // each followed by its detail lines indented three spaces, also repeated per
                    // count.
                    for (RKOrder.Item mod : it.items)
                    {
                        int repcnt = (mod.cnt > 1 ? mod.cnt : 1);
                        for (int i = 0; i < repcnt; i++)
                        {
                            String modname = mod.name.replace("\"", "&quot;").replace("&amp;", "&").replace("&quot;", "\\\"").replace("'", "&apos;").replace("&amp;", "&").replace("&apos;", "\\'");
                            text.add("  " + modname);
                            for (RKOrder.Item det : mod.items)
                            {
                                int repdetcnt = (det.cnt > 1 ? det.cnt : 1);
                                for (int k = 0; k < repdetcnt; k++)
                                {
                                    String detname = det.name.replace("\"", "&quot;").replace("&amp;", "&").replace("&quot;", "\\\"").replace("'", "&apos;").replace("&amp;", "&").replace("&apos;", "\\'");
                                    text.add("   " + detname);
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                // Same row layout as the seat branch, applied to every item.
                String name = it.name.replace("\"", "&quot;").replace("&amp;", "&").replace("&quot;", "\\\"").replace("'", "&apos;").replace("&amp;", "&").replace("&apos;", "\\'");
                if (name.length() > _width - _sumwidth - 6) // 1 \t 4 пробела
                    name = name.substring(0, _width - _sumwidth - 6 - 1);

                qnt = it.qnt;
                if (chtype != enPreCheckType.Common && _order.guests > 1 && it.seat == 0)
                    qnt = (int) ((float) qnt / (float) _order.guests);

                double qntval = (float) qnt / 1000.0;
                String qntstr = String.format("%.2f", qntval);
                strh = name + Strings.repeat(" ", _width - _sumwidth - name.length() - qntstr.length());
                int crp = 0;
                int n = strh.indexOf("\\");
                while (n >= 0)
                {
                    crp++;
                    n = strh.indexOf("\\", n + 2);
                }
                if (crp > 0)
                    strh = strh + Strings.repeat(" ", crp);
                strh = strh + qntstr;
                price = it.price;
                if (!it.flag.equals("c"))
                {
                    for (RKOrder.Item mod : it.items)
                    {
                        price += mod.price * (mod.cnt > 1 ? mod.cnt : 1);
                        for (RKOrder.Item detail : mod.items)
                            price += detail.price * (detail.cnt > 1 ? detail.cnt : 1);
                    }
                }

                float sum = (float) ((float) price / 100.0 * qntval);
                sumOrder += (int) sum;
                String sumstr = String.format("%.2f", sum);
                String resstr = strh + ((_width - strh.length() - sumstr.length() + crp) > 0 ? Strings.repeat(" ", _width - strh.length() - sumstr.length() + crp) : "") + sumstr;
                text.add(resstr);
                for (RKOrder.Item mod : it.items)
                {
                    int repcnt = (mod.cnt > 1 ? mod.cnt : 1);
                    for (int i = 0; i < repcnt; i++)
                    {
                        String modname = mod.name.replace("\"", "&quot;").replace("&amp;", "&").replace("&quot;", "\\\"").replace("'", "&apos;").replace("&amp;", "&").replace("&apos;", "\\'");
                        text.add("  " + modname);
                        for (RKOrder.Item det : mod.items)
                        {
                            int repdetcnt = (det.cnt > 1 ? det.cnt : 1);
                            for (int k = 0; k < repdetcnt; k++)
                            {
                                String detname = det.name.replace("\"", "&quot;").replace("&amp;", "&").replace("&quot;", "\\\"").replace("'", "&apos;").replace("&amp;", "&").replace("&apos;", "\\'");
                                text.add("   " + detname);
                            }
                        }
                    }
                }
            }
		}

		text.add(_sep);
		String strsum = "";
		// Split checks with more than one guest total the printed rows; otherwise the order's
		// sumtopay is shown, e.g. 123450 as 1234.50.
		if (chtype != enPreCheckType.Common && _order.guests > 1)
			strsum = String.format("%.2f", sumOrder);
		else
			strsum = String.format("%.2f", ((float) _order.sumtopay / 100.0));
		// The same amount is right-aligned on all three total lines.
		text.add(_amountstr + Strings.repeat(" ", _width - _amountstr.length() - strsum.length()) + strsum);
		text.add(_sep);
		text.add(_amount2paystr + Strings.repeat(" ", _width - _amount2paystr.length() - strsum.length()) + strsum);
		text.add(_sep);
		text.add(_rublsstr + Strings.repeat(" ", _width - _rublsstr.length() - strsum.length()) + strsum);
		
		return text;
	}
	private ArrayList<String> addFooter(ArrayList<String> text, LoginInfo.PAYMOB pminfo)
	{
		text.add(_sep);
		String precheckfooter = PayTermMessages.getInscance().getString(44);
		// Message 44 wins over the PAYMOB footer, which is used only when that message is empty.
		if (precheckfooter.length() == 0 && pminfo != null && pminfo.PreCheckFooter != null && pminfo.PreCheckFooter.length() > 0)
			precheckfooter = pminfo.PreCheckFooter;
		if (precheckfooter.length() > 0)
		{
			// A short footer is added as is, without the prefix the header gets; a longer one is
			// split at _width.
			if (precheckfooter.length() < _width)
				text.add(precheckfooter);
			else
				text.addAll(Utilities.splitText(precheckfooter, _width));
		}
		text.add(" ");
		text.add(" ");
		
		return text;
	}
	public ArrayList<String> toListArray()
	{
		ArrayList<String> text = new ArrayList<>();
		// addTitle reads linfo.waiter, so a LoginInfo must exist; pminfo stays null without PAYMOB
		// settings, and the texts then come only from PayTermMessages.
		LoginInfo linfo  = LoginInfo.getInstance();
		LoginInfo.PAYMOB pminfo = null;
		if (linfo != null && linfo.settings != null && linfo.settings.PAYMOB != null)
			pminfo = linfo.settings.PAYMOB;

        // precheckseat 0 selects Common, -1 selects BySeats, and any other value selects Seat for
        // seat precheckseat+1, so 2 prints seat 3.
        switch (enPreCheckType.getEnum(_order.precheckseat))
        {
            case Seat:
                text = addHeader(text);
                text = addTitle(text, linfo, pminfo, _order.precheckseat+1);
                text = addBody(text, enPreCheckType.Seat, _order.precheckseat+1);
                text = addFooter(text, pminfo);
                break;
            case Common:
                text = addHeader(text);
                text = addTitle(text, linfo, pminfo, -1);
                text = addBody(text, enPreCheckType.Common, -1);
                text = addFooter(text, pminfo);
                break;
            case BySeats:
                // i is raised inside the addTitle call, so seats 1 to guests each get a full check
                // appended to one list; with 0 guests the list stays empty.
                for (int i=0; i< _order.guests; )
                {
                    text = addHeader(text);
                    text = addTitle(text, linfo, pminfo, ++i);
                    text = addBody(text, enPreCheckType.BySeats, i);
                    text = addFooter(text, pminfo);
                }

                break;
        }
		
		return text;
	}
	/**
	 * Every line, the last one included, ends with a newline.
	 */
	public String toString() {
	    StringBuilder sb = new StringBuilder();
        ArrayList<String> fp = toListArray();
		for (String val: fp)
        {
            sb.append(val);
            sb.append("\n");
        }
		return sb.toString();
	}
	public enum enPreCheckType
    {
        Seat(-2),
        Common(0),
        BySeats(-1);

        private int _value;
        enPreCheckType(int value)
        {
            // Values outside -1..0 are stored as -2; the three constants already fall in that
            // range or equal -2.
            this._value = (-1 <= value && value <= 0? value : -2);
        }

        public int getValue()
        {
            return _value;
        }

        /**
         * Any value without a matching constant, a seat index among them, maps to Seat.
         */
        public static enPreCheckType getEnum(int value)
        {
            for (enPreCheckType wt : enPreCheckType.values())
                if (wt.getValue() == value)
                    return wt;
            return Seat;
        }
    }
}
