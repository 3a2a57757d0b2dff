package host;

import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.h2.tools.RunScript;

import psdi.server.MXServer;

/** Test helper: a memory database made from the shipped schema and the tests' data script. */
public class TestHost
{
	/**
	 * Each test calls this first. DB_CLOSE_DELAY=-1 keeps the named memory database alive while no
	 * connection is open, so rows written in one step of a test are still there in the next.
	 */
	public static void load() throws Exception
	{
		System.setProperty("db.url", "jdbc:h2:mem:test;DB_CLOSE_DELAY=-1");
		Connection connection = MXServer.getMXServer().getConnection();
		// The memory database outlives a single test, so the rows of the previous test are dropped
		// before the schema is rebuilt.
		connection.createStatement().execute("DROP ALL OBJECTS");
		// The schema path is relative to the working directory, while the data script comes from
		// the test classpath. The schema must run first because the data script fills its tables.
		RunScript.execute(connection, new FileReader("stubs/schema.sql"));
		RunScript.execute(connection, new InputStreamReader(TestHost.class.getResourceAsStream("/data.sql")));
	}

	/** Runs an inbound exit through the start on a message whose integration objects hold these primary objects. */
	public static String in(String exit, String intObject, String... objects) throws Exception
	{
		// Each object string goes into the message as raw XML, so it must be a well-formed
		// fragment.
		StringBuilder xml = new StringBuilder("<SAPMSG><Header><SenderID>SAPR3</SenderID></Header><Content>");
		for (String object : objects)
			xml.append("<" + intObject + ">" + object + "</" + intObject + ">");
		// The start takes the message as a file path; the temporary file is removed when the JVM
		// exits.
		File file = File.createTempFile("message", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), xml.append("</Content></SAPMSG>").toString().getBytes("UTF-8"));
		return Start.run("in", "SAP", exit, intObject + "Interface", intObject, file.getPath());
	}

	/** Runs an outbound exit through the start. */
	public static String out(String exit, String intObject, String action, String object, String where, String... children) throws Exception
	{
		// Any child arguments follow the eight fixed ones.
		List<String> args = new ArrayList<String>(List.of("out", "SAP", exit, intObject + "Interface", intObject, action, object, where));
		args.addAll(List.of(children));
		return Start.run(args.toArray(new String[0]));
	}

	public static void sql(String sql) throws Exception
	{
		MXServer.getMXServer().getConnection().createStatement().execute(sql);
	}

	/** The rows of a query, each as its columns joined by "|". */
	public static List<String> rows(String query) throws Exception
	{
		List<String> rows = new ArrayList<String>();
		try (Statement st = MXServer.getMXServer().getConnection().createStatement(); ResultSet rs = st.executeQuery(query)) {
			int columns = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= columns; i++)
					row.append(i > 1 ? "|" : "").append(rs.getString(i));
				rows.add(row.toString());
			}
		}
		return rows;
	}
}
