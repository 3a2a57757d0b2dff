/* Stand-in for the host: sets saved together, and the values put on the transaction. */
package psdi.mbo;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import psdi.util.MXException;

public class MXTransaction
{
	private final List<MboSet> sets = new ArrayList<MboSet>();
	private final Map<Object, Object> values = new HashMap<Object, Object>();

	public void put(Object key, Object value)
	{
		values.put(key, value);
	}

	void add(MboSet set)
	{
		if (!sets.contains(set))
			sets.add(set);
	}

	public void save() throws MXException, RemoteException
	{
		for (MboSet set : new ArrayList<MboSet>(sets))
			set.saveOwn();
	}
}
