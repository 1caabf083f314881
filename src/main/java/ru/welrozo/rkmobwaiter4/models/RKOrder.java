package ru.welrozo.rkmobwaiter4.models;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * Order as parsed by Gson. Prices are in hundredths and qnt in thousandths, as PreCheckDoc reads
 * them.
 */
public class RKOrder implements Serializable
{
	public long visit;
	public int order;
    public int guests;
	public int gueststype;
    public String name;
    public int sumtopay;
    public String comment;
    public int lock;
    public Item[] items;
    public int printprecheck;
    /**
     * 0 for a common precheck, -1 for one check per seat, otherwise a 0-based seat index.
     */
    public int precheckseat;
	
	@SuppressWarnings("unused")
	public class Item implements Serializable
	{
		public String name;
        public String flag;
        public int seat;
        public int qnt;
        public int price;
        public int cnt;
        public long ident;
        public Item[] items;
        //Порядковый номер блюда в порядке заказа на текущем столе и времени визита.
        public int uni;
        //Зависимый номер по отчету по дневным данным.
        public int dignum;
        //Инструкция по приготовлению блюда.
        public String instr;
        //Номер подзаказа, в котором было добавлено блюдо. 0 –если не подзаказ.
        public long session;
	}
	public static RKOrder fromJSON(String data)
	{
		RKOrder res;
		try
		{
			Gson gson = new Gson();
			res = gson.fromJson(data, RKOrder.class);
		}
		catch (Exception ex)
		{
			// Malformed JSON yields null. Gson also returns null for empty input.
			return null;
		}
		return res;
	}
}
