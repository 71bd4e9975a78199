package com.lanrenor.server.session;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * An unmodifiable copy of a list of strings, such as the element or exit
 * state history of a call.  Every method that would change it throws
 * UnsupportedOperationException.
 */
public class ReadOnlyList extends AbstractList<String> implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final ArrayList<String> mList;

	/**
	 * Creates a read-only copy of a list.
	 * 
	 * @param list The list to copy
	 */
	public ReadOnlyList(List<String> list)
	{
		mList = new ArrayList<String>(list);
	}

	/**
	 * Gets an entry of the list.
	 * 
	 * @param index The index of the entry, counting from 0
	 * @return The entry
	 */
	@Override
	public String get(int index)
	{
		return mList.get(index);
	}

	/**
	 * Gets the number of entries in the list.
	 * 
	 * @return The size of the list
	 */
	@Override
	public int size()
	{
		return mList.size();
	}
}
