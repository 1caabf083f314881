package ru.welrozo.rkmobwaiter4.utilities;

import java.util.ArrayList;

/**
 * Items is public and stays null until a subclass assigns it.
 */
public class ItemsCollection<T>// оболочка коллекций для сериализации (т.к. останется в памяти единственной ссылка на список)
{
	public ArrayList<T> Items;
}
