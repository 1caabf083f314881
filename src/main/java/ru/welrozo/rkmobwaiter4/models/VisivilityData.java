package ru.welrozo.rkmobwaiter4.models;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * Parsed from JSON by Gson. PingerData treats opened above 0 as an open shift.
 */
public class VisivilityData implements Serializable
{
	public String tm;
	public int ver;
	public String date;
	public String time;
	public int csno;
	public int opened;
	public String tmsver;
	
	public static VisivilityData fromJSON(String data)
	{
		VisivilityData res;
		try
		{
			Gson gson = new Gson();
			res = gson.fromJson(data, VisivilityData.class);
		}
		catch (Exception ex)
		{
			return null;
		}
		return res;
	}
}
