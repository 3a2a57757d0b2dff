/* Stand-in for the host: reads an inbound message into a map of its interface and sender. */
package psdi.iface.gateway;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class Interpreter
{
	protected final Map controls;

	public Interpreter(Map controls)
	{
		this.controls = controls;
	}

	/** INTERFACE is the root name and SENDER the Header's SenderID. */
	public Map interpreteMessage(byte[] data) throws MXException
	{
		Map<String, String> map = new HashMap<String, String>();
		try {
			Document doc = new SAXBuilder().build(new ByteArrayInputStream(data));
			Element root = doc.getRootElement();
			map.put("INTERFACE", root.getName());
			Element header = root.getChild("Header", root.getNamespace());
			if (header != null && header.getChild("SenderID", root.getNamespace()) != null)
				map.put("SENDER", header.getChild("SenderID", root.getNamespace()).getText());
		} catch (Exception e) {
			throw new MXApplicationException("iface", "cannotinterprete");
		}
		return map;
	}
}
