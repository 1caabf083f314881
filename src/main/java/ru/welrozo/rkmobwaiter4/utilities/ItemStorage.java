package ru.welrozo.rkmobwaiter4.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import ru.welrozo.rkmobwaiter4.App;

/**
 * Persists a single T in _FileName under the app directory. The file holds an Integer format
 * version followed by a one-element ArrayList. _FileName must be set before use.
 */
public class ItemStorage<T>
{
	protected String _FileName;
	public int FormatVer = 0;// версия формата хранения данных

	public boolean checkFormatVer() // проверка корректности версии формата данных в хранилище
	{
		return true;
	}
	
	public boolean save(T Item) // сохранение объекта в файл
	{
		try
		{
			File file = new File(App.getAppDirectory(), _FileName);
			FileOutputStream fileOut = new FileOutputStream(file);
			try
			{
				ObjectOutputStream objectOut = new ObjectOutputStream(fileOut);
				// The version is written first so load can read it before the payload.
				objectOut.writeObject(new Integer(FormatVer));
				// The item is wrapped in a list. load accepts exactly one element.
				ArrayList<T> array = new ArrayList<T>();
				array.add(Item);
				objectOut.writeObject(array);
				objectOut.close();
			}
			finally
			{
				fileOut.close();
			}
			return true;
		}catch(IOException e)
		{
			e.printStackTrace();
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	public T load()// загрузка объекта из файла
	{
		try
		{
			File file = new File(App.getAppDirectory(), _FileName);
			// A missing file returns null, the same as a read failure.
			if(!file.exists())
				return null;
			FileInputStream fileIn = new FileInputStream(file);
			try
			{
				ObjectInputStream objectIn = new ObjectInputStream(fileIn);
				// Reset first so any failure below leaves the version at 0.
				FormatVer = 0;// если произойдёт исключение, то он останется в этом значении
				FormatVer = (int)objectIn.readObject();
				ArrayList<T> array = (ArrayList<T>) objectIn.readObject();
				T Item = null;
				// Any other list size, a null list or another format version returns null.
				if(array != null && array.size() == 1 && checkFormatVer())
					Item = array.get(0);
				objectIn.close();
				return Item;
			}
			finally
			{
				fileIn.close();
			}
		}catch(IOException e)
		{
			
		}catch(ClassNotFoundException e2)
		{
			e2.printStackTrace();
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	public boolean delete()// удаление файла хранения данных
	{
		try
		{
			File file = new File(App.getAppDirectory(), _FileName);
			if(file.exists())
				file.delete();
			// Returns true whether or not the file existed or was removed. It returns false only
			// when an exception is thrown.
			return true;
		}catch (Exception e)
		{
			return false;
		}
	}
}
