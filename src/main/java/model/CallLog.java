/*
 * Holds one logs row as getCallLogs builds it: id, parsed call time, phone text and contact name,
 * set by the four-argument constructor.
 */
package model;

import java.util.Date;

public class CallLog
{
	public CallLog() {}

	public CallLog(int id, Date date, String phone, String name)
	{
		this.id = id;
		this.date = date;
		this.phone = phone;
		this.name = name;
	}

	public int getId()
	{
		return id;
	}

	public Date getDate()
	{
		return date;
	}

	public String getName()
	{
		return name;
	}

	public String getPhone()
	{
		return phone;
	}

	private int id;
	private Date date;
	private String phone;
	private String name;
}
