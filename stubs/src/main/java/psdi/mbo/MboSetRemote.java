/* Stand-in for the host: the records of one host object that a where clause selects. */
package psdi.mbo;

import java.rmi.RemoteException;

import psdi.util.MXException;

public interface MboSetRemote
{
	void setWhere(String where) throws MXException, RemoteException;

	void reset() throws MXException, RemoteException;

	int count() throws MXException, RemoteException;

	boolean isEmpty() throws MXException, RemoteException;

	MboRemote moveFirst() throws MXException, RemoteException;

	MboRemote moveTo(int row) throws MXException, RemoteException;

	MboRemote getMbo(int row) throws MXException, RemoteException;

	MboRemote getMboForUniqueId(long id) throws MXException, RemoteException;

	MboRemote add() throws MXException, RemoteException;

	void setMXTransaction(MXTransaction transaction) throws MXException, RemoteException;

	void save() throws MXException, RemoteException;

	void close() throws MXException, RemoteException;
}
