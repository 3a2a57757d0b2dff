/*
 * Stand-in for the host: the start. It does the host's part for the exits, on the H2 database at
 * the system property db.url, and prints what comes back (an error of an exit as its group, key and
 * parameters):
 *   in <external system> <exit class> <interface> <integration point> <message file>
 *   out <external system> <exit class> <interface> <integration object> <action> <object> <where> [relationship | FIELD=value ...]
 *       (object may be OWNER/RELATIONSHIP: the first record of that relationship of the record that
 *       the where clause selects; a relationship may be a path such as INVOICELINE.INVOICECOST;
 *       FIELD=value gives the message that new value, marked changed, and leaves the record as stored)
 *   url <external system> <interface>
 *   interpret <message file>
 *   cron <instance name>
 */
package host;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import psdi.app.system.CrontaskInstanceRemote;
import psdi.iface.mic.StructureData;
import psdi.iface.migexits.ExternalExit;
import psdi.iface.sap47.SAPInterpreter;
import psdi.iface.sap47.SAPMasterDataCronTask;
import psdi.iface.sap47.SAPXIHTTPExit;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.server.MXServer;
import psdi.util.MXException;

public class Start
{
	public static void main(String[] args) throws Exception
	{
		System.out.println(run(args));
	}

	public static String run(String... args) throws Exception
	{
		try {
			switch (args.length == 0 ? "" : args[0]) {
				case "in": return in(args[1], args[2], args[3], args[4], args[5]);
				case "out": return out(args);
				case "url": return url(args[1], args[2]);
				case "interpret": return new TreeMap(new SAPInterpreter(new HashMap()).interpreteMessage(Files.readAllBytes(new File(args[1]).toPath()))).toString();
				case "cron": return cron(args[1]);
				default: return "usage: in|out|url|interpret|cron ... (see the README)";
			}
		} catch (MXException e) {
			return e.getErrorGroup() + " " + e.getErrorKey() + (e.getParameters() == null ? "" : " " + Arrays.toString(e.getParameters()));
		}
	}

	private static ExternalExit exit(String className, String extSystem, String ifaceName, String intPointName) throws Exception
	{
		ExternalExit exit = (ExternalExit) Class.forName(className.contains(".") ? className : "psdi.iface.sap47." + className).getDeclaredConstructor().newInstance();
		exit.setNames(extSystem, ifaceName, intPointName);
		return exit;
	}

	private static String in(String extSystem, String className, String ifaceName, String intPointName, String file) throws Exception
	{
		ExternalExit exit = exit(className, extSystem, ifaceName, intPointName);
		StructureData data = exit.setDataIn(new StructureData(new SAXBuilder().build(new File(file))));
		exit.getMXTransaction().save();
		for (Element skipped : exit.getSkipped())
			skipped.detach();
		return xml(data.getData());
	}

	private static String out(String[] args) throws Exception
	{
		ExternalExit exit = exit(args[2], args[1], args[3], args[4]);
		String[] object = args[6].split("/");
		MboSet set = MboSet.create(object[0], MXServer.getMXServer().getSystemUserInfo(), null);
		set.setWhere(args[7]);
		MboRemote mbo = set.moveFirst();
		if (mbo != null && object.length > 1)
			mbo = mbo.getMboSet(object[1]).moveFirst();
		if (mbo == null)
			return "no " + args[6] + " record where " + args[7];
		List<String> relationships = new ArrayList<String>(), changes = new ArrayList<String>();
		for (String arg : Arrays.asList(args).subList(8, args.length))
			(arg.contains("=") ? changes : relationships).add(arg);
		StructureData data = new StructureData(args[3], args[4], args[5], args[1], mbo, relationships);
		for (String change : changes) {
			String[] field = change.split("=", 2);
			data.setCurrentData(field[0], field[1]);
			data.getCurrentData().getChild(field[0], data.getCurrentData().getNamespace()).setAttribute("changed", "1");
		}
		return xml(exit.setDataOut(data).getData());
	}

	private static String url(String extSystem, String ifaceName)
	{
		Map map = new HashMap();
		map.put("INTERFACE", ifaceName);
		map.put("destination", extSystem);
		Map properties = new SAPXIHTTPExit().getURLProperties(map, null, null);
		return properties == null ? "null" : new TreeMap(properties).toString();
	}

	private static String cron(String instanceName) throws Exception
	{
		MboSet set = MboSet.create("CRONTASKINSTANCE", MXServer.getMXServer().getSystemUserInfo(), null);
		set.setWhere("instancename = ?", instanceName);
		CrontaskInstanceRemote instance = (CrontaskInstanceRemote) set.moveFirst();
		if (instance == null)
			return "no cron task instance " + instanceName;
		SAPMasterDataCronTask task = new SAPMasterDataCronTask();
		task.setCrontaskInstance(instance);
		task.start();
		task.cronAction();
		return "ran " + instance.getString("CRONTASKNAME") + "." + instanceName;
	}

	private static String xml(Document doc)
	{
		return new XMLOutputter(Format.getPrettyFormat().setLineSeparator("\n")).outputString(doc);
	}
}
