/*
 * Holds one row read from a number-list table: id, trimmed full number, reduced number and contact
 * name, set by the four-argument constructor.
 */
package model;

import java.util.ArrayList;

public class BlacklistEntry
{

	public BlacklistEntry() {}

	public BlacklistEntry(int id, String generalPhone, String phone, String name)
	{
		this.id = id;
		this.generalPhone = generalPhone;
		this.phone = phone;
		this.name = name;
	}

	public String getGeneralPhone()
	{
		return generalPhone;
	}

	/**
	 * Searches the given list, not this entry: true at the first entry whose reduced phone equals
	 * the argument, ignoring case.
	 */
	public boolean containsPhone(final String phone, ArrayList<BlacklistEntry> blacklist)
	{
		boolean contains = false;
		for (int i = 0; i < blacklist.size(); ++i)
		{
			if (phone.equalsIgnoreCase(blacklist.get(i).getPhone()))
			{
				contains = true;
				break;
			}
		}

		return contains;
	}
	
	public String getPhone()
	{
		return phone;
	}

	public String getName()
	{
		return name;
	}

	private String generalPhone;
	private String phone;
	private String name;
	private int id;
}
