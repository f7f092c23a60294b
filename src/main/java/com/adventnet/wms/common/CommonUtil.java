/*
 * Splits a comma-separated string into its trimmed, non-empty entries, so "a, ,b," gives [a, b].
 */
package com.adventnet.wms.common;

import java.util.ArrayList;

public class CommonUtil
{
	public static ArrayList<String> getList(String list)
	{
		ArrayList<String> entries=new ArrayList<String>();
		for(String entry : list.split(","))
		{
			if(entry.trim().length() > 0)
			{
				entries.add(entry.trim());
			}
		}
		return entries;
	}
}
