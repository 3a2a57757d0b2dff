/* Stand-in for the host: a cron task and the CRONTASKPARAM records of its instance. */
package psdi.server;

import java.rmi.RemoteException;

import psdi.app.system.CrontaskInstanceRemote;
import psdi.app.system.CrontaskParamInfo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXException;
import psdi.util.MXFormat;

public class SimpleCronTask
{
	private CrontaskInstanceRemote instance;

	public void setCrontaskInstance(CrontaskInstanceRemote instance)
	{
		this.instance = instance;
	}

	public void start()
	{
	}

	public void cronAction()
	{
	}

	public CrontaskParamInfo[] getParameters() throws MXException, RemoteException
	{
		return new CrontaskParamInfo[0];
	}

	public MboRemote getParameter(String name) throws MXException, RemoteException
	{
		MboSet paramSet = MboSet.create("CRONTASKPARAM", MXServer.getMXServer().getSystemUserInfo(), null);
		paramSet.setWhere("crontaskname = ? and instancename = ? and parameter = ?",
				instance.getString("CRONTASKNAME"), instance.getString("INSTANCENAME"), name);
		return paramSet.moveFirst();
	}

	public String getParamAsString(String name) throws MXException, RemoteException
	{
		MboRemote param = getParameter(name);
		if (param != null && !param.isNull("VALUE"))
			return param.getString("VALUE");
		for (CrontaskParamInfo info : getParameters())
			if (info.getName().equalsIgnoreCase(name))
				return info.getDefault();
		return null;
	}

	public Boolean getParamAsBoolean(String name) throws MXException, RemoteException
	{
		return Boolean.valueOf(MXFormat.stringToBoolean(getParamAsString(name)));
	}
}
