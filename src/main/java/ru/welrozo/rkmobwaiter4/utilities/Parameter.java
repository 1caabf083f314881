/*
 * Serializable pair of a parameter name and its string value, both public and mutable.
 */
package ru.welrozo.rkmobwaiter4.utilities;

import java.io.Serializable;

public class Parameter implements Serializable
{
	public String name;  // имя параметра
	public String val;// значение параметра
	
	public Parameter(String name, String val)
	{
		this.name = name;
		this.val = val;
	}
}
