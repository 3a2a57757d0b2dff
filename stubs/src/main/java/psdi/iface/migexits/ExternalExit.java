/* Stand-in for the host: the base of the exits, with the names the host gives it. */
package psdi.iface.migexits;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

import psdi.iface.mic.StructureData;
import psdi.iface.proc.MaxIfaceControl;
import psdi.mbo.MXTransaction;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;

public class ExternalExit
{
	private String extSystem;
	private String ifaceName;
	private String intPointName;
	private final MXTransaction transaction = new MXTransaction();
	private final List<Element> skipped = new ArrayList<Element>();

	/** The host names the external system, interface and integration point of the exit. */
	public void setNames(String extSystem, String ifaceName, String intPointName)
	{
		this.extSystem = extSystem;
		this.ifaceName = ifaceName;
		this.intPointName = intPointName;
	}

	public String getExtSystem() { return extSystem; }

	public String getIfaceName() { return ifaceName; }

	public String getIntPointName() { return intPointName; }

	public MXTransaction getMXTransaction() { return transaction; }

	public UserInfo getUserInfo() throws MXException
	{
		return MXServer.getMXServer().getSystemUserInfo();
	}

	public MaxIfaceControl getMaxIfaceControl()
	{
		return MaxIfaceControl.getIfaceControl();
	}

	public MboSetRemote getMboSet(String name) throws MXException, RemoteException
	{
		return MXServer.getMXServer().getMboSet(name, getUserInfo());
	}

	public StructureData setDataIn(StructureData data) throws MXException, RemoteException
	{
		return data;
	}

	public StructureData setDataOut(StructureData data) throws MXException, RemoteException
	{
		return data;
	}

	/** The host leaves the current integration object out. */
	public void skipIntegrationObject(StructureData data)
	{
		skipped.add(data.getIntObject());
	}

	/** The integration objects that the exit asked to leave out. */
	public List<Element> getSkipped() { return skipped; }

	/** A clone of the data, moved into the namespace when one is given. */
	public StructureData cloneData(StructureData data, Object ignored, String namespaceURI, boolean allElements)
	{
		StructureData clone = (StructureData) data.clone();
		if (namespaceURI != null)
			clone.setNamespace(namespaceURI, allElements);
		return clone;
	}

	/** Whether the current STATUS is in the list control. */
	public boolean checkStatus(StructureData data, String listControl, String orgID, String siteID) throws MXException
	{
		return getMaxIfaceControl().getListControl(extSystem, listControl, orgID, siteID).contains(data.getCurrentData("STATUS"));
	}
}
