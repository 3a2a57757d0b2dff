/* Stand-in for the host: the records of one table of the H2 database that a where clause selects. */
package psdi.mbo;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import psdi.app.invoice.Invoice;
import psdi.app.invoice.InvoiceLine;
import psdi.app.invoice.InvoiceLineSet;
import psdi.app.po.POLine;
import psdi.app.system.CrontaskInstance;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Loads its rows lazily with one SELECT and saves them as plain INSERT, UPDATE and DELETE
 * statements; unlike the host, save here runs none of the object's validation or save logic.
 */
public class MboSet implements MboSetRemote
{
	private final String name;
	private final UserInfo userInfo;
	private final Mbo owner;
	private String where = "";
	private Object[] whereParams = new Object[0];
	private List<Mbo> mbos;
	private MXTransaction transaction;

	protected MboSet(String name, UserInfo userInfo, Mbo owner)
	{
		this.name = name.toUpperCase();
		this.userInfo = userInfo;
		this.owner = owner;
	}

	/** Makes the set for an object name, typed where the host has its own class. */
	public static MboSet create(String name, UserInfo userInfo, Mbo owner)
	{
		if (name.equalsIgnoreCase("INVOICELINE"))
			return new InvoiceLineSet(name, userInfo, owner);
		return new MboSet(name, userInfo, owner);
	}

	private Mbo newMbo()
	{
		Mbo mbo;
		if (name.equals("POLINE"))
			mbo = new POLine();
		else if (name.equals("INVOICE"))
			mbo = new Invoice();
		else if (name.equals("INVOICELINE"))
			mbo = new InvoiceLine();
		else if (name.equals("CRONTASKINSTANCE"))
			mbo = new CrontaskInstance();
		else
			mbo = new Mbo();
		mbo.set = this;
		return mbo;
	}

	public String getName() { return name; }

	public UserInfo getUserInfo() { return userInfo; }

	Mbo getOwner() { return owner; }

	MXTransaction getMXTransaction() { return transaction; }

	public void setWhere(String where)
	{
		setWhere(where, new Object[0]);
	}

	/** A where clause whose ? marks take these values as JDBC parameters. */
	public void setWhere(String where, Object... params)
	{
		this.where = where == null ? "" : where;
		this.whereParams = params;
		mbos = null;
	}

	public void reset()
	{
		mbos = null;
	}

	private List<Mbo> load() throws MXException
	{
		if (mbos != null)
			return mbos;
		mbos = new ArrayList<Mbo>();
		String sql = "SELECT _ROWID_, * FROM " + name + (where.trim().isEmpty() ? "" : " WHERE " + where) + " ORDER BY _ROWID_";
		try (PreparedStatement st = connection().prepareStatement(sql)) {
			for (int i = 0; i < whereParams.length; i++)
				st.setObject(i + 1, whereParams[i]);
			ResultSet rs = st.executeQuery();
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				Mbo mbo = newMbo();
				mbo.rowId = rs.getLong(1);
				for (int i = 2; i <= meta.getColumnCount(); i++)
					mbo.values.put(meta.getColumnLabel(i).toUpperCase(), rs.getObject(i));
				mbos.add(mbo);
			}
		} catch (SQLException e) {
			throw sqlError(e);
		}
		return mbos;
	}

	public int count() throws MXException { return load().size(); }

	public boolean isEmpty() throws MXException { return load().isEmpty(); }

	public MboRemote moveFirst() throws MXException { return getMbo(0); }

	public MboRemote moveTo(int row) throws MXException { return getMbo(row); }

	public MboRemote getMbo(int row) throws MXException
	{
		List<Mbo> list = load();
		return row >= 0 && row < list.size() ? list.get(row) : null;
	}

	/**
	 * Finds the record by a column named after the set with ID appended, whereas the host looks it
	 * up by the object's own unique-ID attribute, whose name can differ from that.
	 */
	public MboRemote getMboForUniqueId(long id) throws MXException, RemoteException
	{
		for (Mbo mbo : load())
			if (!mbo.isNull(name + "ID") && (long) mbo.getDouble(name + "ID") == id)
				return mbo;
		return null;
	}

	/**
	 * Appends an empty record with no defaults, unlike the host, whose add initialises the new
	 * record and fills its default values.
	 */
	public MboRemote add() throws MXException
	{
		Mbo mbo = newMbo();
		mbo.isNew = true;
		load().add(mbo);
		return mbo;
	}

	public void setMXTransaction(MXTransaction transaction)
	{
		this.transaction = transaction;
		transaction.add(this);
	}

	public void save() throws MXException, RemoteException
	{
		if (transaction != null)
			transaction.save();
		else
			saveOwn();
	}

	/** Writes the added, changed and deleted records of this set. */
	void saveOwn() throws MXException
	{
		if (mbos == null)
			return;
		try {
			for (Mbo mbo : mbos) {
				if (mbo.toDelete) {
					if (!mbo.isNew)
						execute("DELETE FROM " + name + " WHERE _ROWID_ = ?", new Object[] {mbo.rowId});
				} else if (mbo.isNew) {
					List<String> columns = new ArrayList<String>();
					List<Object> values = new ArrayList<Object>();
					for (Map.Entry<String, Object> e : mbo.values.entrySet()) {
						if (e.getValue() != null) {
							columns.add(e.getKey());
							values.add(e.getValue());
						}
					}
					String marks = String.join(", ", java.util.Collections.nCopies(columns.size(), "?"));
					execute("INSERT INTO " + name + " (" + String.join(", ", columns) + ") VALUES (" + marks + ")", values.toArray());
				} else if (!mbo.changed.isEmpty()) {
					List<Object> values = new ArrayList<Object>();
					List<String> sets = new ArrayList<String>();
					for (String column : mbo.changed) {
						sets.add(column + " = ?");
						values.add(mbo.values.get(column));
					}
					values.add(mbo.rowId);
					execute("UPDATE " + name + " SET " + String.join(", ", sets) + " WHERE _ROWID_ = ?", values.toArray());
				}
				mbo.isNew = false;
				mbo.changed.clear();
			}
		} catch (SQLException e) {
			throw sqlError(e);
		}
		mbos.removeIf(mbo -> mbo.toDelete);
	}

	private void execute(String sql, Object[] values) throws SQLException, MXException
	{
		try (PreparedStatement st = connection().prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				st.setObject(i + 1, values[i]);
			st.executeUpdate();
		}
	}

	/** Releases the records, but those of a set joined to a transaction wait for its save. */
	public void close()
	{
		if (transaction == null)
			mbos = null;
	}

	static Connection connection() throws MXException
	{
		return MXServer.getMXServer().getConnection();
	}

	static MXApplicationException sqlError(SQLException e)
	{
		return new MXApplicationException("system", "sql", new String[] {e.getMessage()});
	}
}
