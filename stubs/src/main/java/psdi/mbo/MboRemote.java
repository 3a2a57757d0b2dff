/* Stand-in for the host: one record of a host object. */
package psdi.mbo;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.util.MXException;

public interface MboRemote
{
	String getName() throws RemoteException;

	String getString(String attribute) throws MXException, RemoteException;

	double getDouble(String attribute) throws MXException, RemoteException;

	boolean getBoolean(String attribute) throws MXException, RemoteException;

	boolean isNull(String attribute) throws MXException, RemoteException;

	MboRemote getOwner() throws MXException, RemoteException;

	MboSetRemote getThisMboSet() throws RemoteException;

	MboSetRemote getMboSet(String relationship) throws MXException, RemoteException;

	void setValue(String attribute, String value, long flags) throws MXException, RemoteException;

	void setValue(String attribute, double value, long flags) throws MXException, RemoteException;

	void setValue(String attribute, boolean value, long flags) throws MXException, RemoteException;

	void setValue(String attribute, Date value, long flags) throws MXException, RemoteException;

	void setValueNull(String attribute, long flags) throws MXException, RemoteException;

	void delete(long flags) throws MXException, RemoteException;
}
