/* Stand-in for the host: one per JVM, keeping the host's records in the H2 database at db.url. */
package psdi.server;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class MXServer
{
	private static MXServer server;
	private final Connection connection;
	private final UserInfo systemUserInfo = new UserInfo("SYSTEM");

	private MXServer(Connection connection)
	{
		this.connection = connection;
	}

	public static synchronized MXServer getMXServer() throws MXException
	{
		if (server == null) {
			String url = System.getProperty("db.url");
			if (url == null)
				throw new MXApplicationException("system", "nodburl");
			try {
				Connection connection = DriverManager.getConnection(url);
				// the host's tables have columns named VALUE
				connection.createStatement().execute("SET NON_KEYWORDS VALUE");
				server = new MXServer(connection);
			} catch (SQLException e) {
				throw new MXApplicationException("system", "sql", new String[] {e.getMessage()});
			}
		}
		return server;
	}

	public Connection getConnection()
	{
		return connection;
	}

	public UserInfo getSystemUserInfo()
	{
		return systemUserInfo;
	}

	public MboSetRemote getMboSet(String name, UserInfo userInfo) throws MXException, RemoteException
	{
		return MboSet.create(name, userInfo, null);
	}
}
