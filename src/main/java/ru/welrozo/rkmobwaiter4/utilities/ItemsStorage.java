package ru.welrozo.rkmobwaiter4.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import ru.welrozo.rkmobwaiter4.App;

/**
 * Persists the list Items in _FileName under the app directory, in ItemStorage's layout: an Integer
 * format version followed by the ArrayList. Subclasses set Items, _FileName and FormatVer first.
 */
public class ItemsStorage<T> extends ItemsCollection<T>
{
	protected String _FileName;
	public int FormatVer = 0;// версия формата хранения данных

	public boolean checkFormatVer() // проверка корректности версии формата данных в хранилище
	{
		return true;
	}

	public boolean save()
	{
		try (ObjectOutputStream objectOut = new ObjectOutputStream(new FileOutputStream(new File(App.getAppDirectory(), _FileName))))
		{
			objectOut.writeObject(Integer.valueOf(FormatVer));
			objectOut.writeObject(Items);
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Reads Items from the file; data of another format version is dropped, and the current
	 * version stays for the next save.
	 */
	@SuppressWarnings("unchecked")
	public void load()
	{
		File file = new File(App.getAppDirectory(), _FileName);
		if (!file.exists())
			return;
		int current = FormatVer;
		try (ObjectInputStream objectIn = new ObjectInputStream(new FileInputStream(file)))
		{
			FormatVer = (Integer) objectIn.readObject();
			ArrayList<T> array = (ArrayList<T>) objectIn.readObject();
			if (checkFormatVer() && array != null)
				Items = array;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		FormatVer = current;
	}

	/** Empties the store: its records and its file. */
	public boolean delete()
	{
		Items.clear();
		File file = new File(App.getAppDirectory(), _FileName);
		return !file.exists() || file.delete();
	}

	/**
	 * When more than max items are kept, only the newest keep stay.
	 */
	public void truncate(int max, int keep)
	{
		if (Items.size() <= max)
			return;
		Items = new ArrayList<T>(Items.subList(Items.size() - keep, Items.size()));
		save();
	}
}
