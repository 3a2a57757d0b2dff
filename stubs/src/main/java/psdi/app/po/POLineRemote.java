/* Stand-in for the host: a purchase order line. */
package psdi.app.po;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public interface POLineRemote extends MboRemote
{
	boolean isInspectionRequired() throws MXException, RemoteException;
}
