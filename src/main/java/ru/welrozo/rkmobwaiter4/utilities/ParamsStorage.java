package ru.welrozo.rkmobwaiter4.utilities;

import java.util.ArrayList;

/**
 * Lazily created singleton over "parameters.dat". Each change saves the whole list.
 */
public class ParamsStorage extends ItemsStorage<Parameter>
{
	private static ParamsStorage _Storage;
	/**
	 * FormatVer is compared with this value. Stored data with another version fails
	 * checkFormatVer.
	 */
	private static int _ver = 1;
	
	@Override
	public boolean checkFormatVer() // проверка корректности версии формата данных в хранилище
	{
		return FormatVer == _ver;
	}
	private ParamsStorage()
	{
		super();
		Items = new ArrayList<Parameter>();
		_FileName = "parameters.dat";
		FormatVer = _ver;
	}
	
	/**
	 * Appends without checking duplicates. setParameter calls it only when no entry has the name.
	 */
	private boolean add(String name, String val)
	{
		Items.add(new Parameter(name, val));
		return save();
	}
	/**
	 * Exact, case-sensitive match. The first entry with the name wins.
	 */
	private String get(String name)
	{
		for(Parameter p : Items)
			if(p.name.equals(name))
				return p.val;
		return null;
	}
	private boolean has(String name)
	{
		for(Parameter p : Items)
			if(p.name.equals(name))
				return true;
		return false;
	}
	private boolean set(String name, String val)// установка значения параметра
	{
		for(Parameter p : Items)
			if(p.name.equals(name))
			{
				p.val = val;
				break;
			}
		return save();
	}
	
	private static ParamsStorage getStorage()
	{
		if(_Storage == null)
		{
			_Storage = new ParamsStorage();
			_Storage.load();
		}
		return _Storage;
	}
	
	public static String getParameter(String pname)
	{
		return getStorage().get(pname);
	}
	public static boolean addParameter(String pname, String pval)
	{
		return getStorage().add(pname, pval);
	}
	/**
	 * A name stored with a null value is updated in place; a new entry is appended only when
	 * the name is absent.
	 */
	public static boolean setParameter(String pname, String pval)
	{
		if(!getStorage().has(pname))
			return addParameter(pname, pval);
		else
			return getStorage().set(pname, pval);
	}
}
