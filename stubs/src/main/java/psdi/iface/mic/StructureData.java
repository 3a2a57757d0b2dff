/*
 * Stand-in for the host: an integration message over a JDOM document, with a cursor on the
 * current integration object (its position) and on the current element, and the records that
 * the elements of an outbound message were built from.
 */
package psdi.iface.mic;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.filter.ElementFilter;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.util.MXFormat;

public class StructureData implements Cloneable
{
	/** The namespace of the messages that the host builds. */
	public static final String NAMESPACE = "http://www.mro.com/mx/integration";

	private Document doc;
	private int position;
	private Element current;
	private String intObjectName;
	private Map<Element, MboRemote> mbos = new HashMap<Element, MboRemote>();

	private StructureData()
	{
	}

	/** A message read from a file: the primary object of the first integration object is current. */
	public StructureData(Document doc)
	{
		this.doc = doc;
		breakIntObject();
	}

	/** A message of the host with the given number of empty integration objects. */
	public StructureData(String intPointName, String extSystem, int count, boolean flag)
	{
		Namespace ns = Namespace.getNamespace(NAMESPACE);
		Element root = new Element(intPointName, ns);
		root.addContent(new Element("Header", ns).addContent(new Element("SenderID", ns).setText(extSystem)));
		Element content = new Element("Content", ns);
		root.addContent(content);
		for (int i = 0; i < count; i++)
			content.addContent(new Element(intPointName, ns));
		doc = new Document(root);
		intObjectName = intPointName;
		breakIntObject();
	}

	/**
	 * An outbound message of the host: the record as the primary object of one integration
	 * object, with the child objects of the relationships (a path such as INVOICELINE.INVOICECOST
	 * for children of children), one element for each column that has a value.
	 */
	public StructureData(String ifaceName, String intObjectName, String action, String extSystem, MboRemote mbo, List<String> relationships) throws MXException, RemoteException
	{
		this(ifaceName, extSystem, 1, false);
		getMessageHeader().addContent(new Element("RecipientID", Namespace.getNamespace(NAMESPACE)).setText(extSystem));
		Element intObject = getIntObject();
		intObject.setName(intObjectName);
		current = addMboElement(intObject, mbo.getName(), mbo);
		setAction(action);
		for (String path : relationships) {
			String[] names = path.split("\\.");
			List<Element> parents = new ArrayList<Element>();
			parents.add(current);
			for (int i = 0; i < names.length - 1; i++) {
				List<Element> children = new ArrayList<Element>();
				for (Element parent : parents)
					children.addAll(children(parent, names[i]));
				parents = children;
			}
			for (Element parent : parents)
				addRelated(parent, names[names.length - 1]);
		}
	}

	private Element addMboElement(Element parent, String name, MboRemote mbo) throws MXException, RemoteException
	{
		Element element = new Element(name, parent.getNamespace());
		for (String column : ((Mbo) mbo).getValues().keySet())
			if (!mbo.isNull(column))
				element.addContent(new Element(column, parent.getNamespace()).setText(mbo.getString(column)));
		parent.addContent(element);
		mbos.put(element, mbo);
		return element;
	}

	private void addRelated(Element parent, String relationship) throws MXException, RemoteException
	{
		MboSetRemote set = mbos.get(parent).getMboSet(relationship);
		for (int i = 0; i < set.count(); i++)
			addMboElement(parent, relationship, set.getMbo(i));
	}

	private static Element child(Element parent, String name)
	{
		List<Element> found = children(parent, name);
		return found.isEmpty() ? null : found.get(0);
	}

	private static List<Element> children(Element parent, String name)
	{
		List<Element> found = new ArrayList<Element>();
		for (Object o : parent.getChildren())
			if (name == null || ((Element) o).getName().equals(name))
				found.add((Element) o);
		return found;
	}

	private List<Element> intObjects()
	{
		return children(child(doc.getRootElement(), "Content"), null);
	}

	/** The element of the integration object at the current position. */
	public Element getIntObject()
	{
		return intObjects().get(position);
	}

	/** Moves every element, or the root alone, into the namespace. */
	public void setNamespace(String namespaceURI, boolean allElements)
	{
		Namespace ns = Namespace.getNamespace(namespaceURI);
		doc.getRootElement().setNamespace(ns);
		if (allElements) {
			List<Element> elements = new ArrayList<Element>();
			for (Iterator it = doc.getRootElement().getDescendants(new ElementFilter()); it.hasNext();)
				elements.add((Element) it.next());
			for (Element element : elements)
				element.setNamespace(ns);
		}
	}

	public Document getData() { return doc; }

	public Element getMessageHeader() { return child(doc.getRootElement(), "Header"); }

	public Element getCurrentData() { return current; }

	public String getCurrentData(String name) { return text(current, name); }

	/** The text of a field, null when it is absent or empty. */
	private static String text(Element parent, String name)
	{
		Element field = child(parent, name);
		return field == null || field.getText().length() == 0 ? null : field.getText();
	}

	public void setCurrentData(String name, String value)
	{
		Element field = child(current, name);
		if (field == null) {
			field = new Element(name, current.getNamespace());
			current.addContent(field);
		}
		field.setText(value == null ? "" : value);
	}

	public void setCurrentData(String name, int value) { setCurrentData(name, Integer.toString(value)); }

	public void setCurrentData(String name, double value)
	{
		setCurrentData(name, Double.isNaN(value) || Double.isInfinite(value) ? Double.toString(value) : BigDecimal.valueOf(value).toPlainString());
	}

	public void setCurrentData(String name, Date value) { setCurrentData(name, MicUtil.dateToJmigString(value)); }

	public void setCurrentDataNull(String name) { setCurrentData(name, (String) null); }

	public boolean isCurrentDataNull(String name) { return getCurrentData(name) == null; }

	public boolean isInCurrentData(String name) { return child(current, name) != null; }

	public void removeFromCurrentData(String name) { removeChildren(name); }

	public double getCurrentDataAsDouble(String name) throws MXException
	{
		String value = getCurrentData(name);
		return value == null ? 0 : MXFormat.stringToDouble(value);
	}

	public long getCurrentDataAsLong(String name) throws MXException { return (long) getCurrentDataAsDouble(name); }

	public int getCurrentDataAsInt(String name) throws MXException { return (int) getCurrentDataAsDouble(name); }

	public boolean getCurrentDataAsBoolean(String name) { return MXFormat.stringToBoolean(getCurrentData(name)); }

	public Date getCurrentDataAsDate(String name) throws MXException
	{
		String value = getCurrentData(name);
		return value == null ? null : MicUtil.jmigStringToDateTime(value);
	}

	public String getAttr(String name, String attribute)
	{
		Element field = child(current, name);
		return field == null ? null : field.getAttributeValue(attribute);
	}

	public String getParentData(String name) { return text(current.getParentElement(), name); }

	public String getGL(String name) { return getCurrentData(name); }

	/** A component of a GL account, counted from 0, split on the delimiter of the org's GL layout. */
	public String getGLComponent(String name, int componentPosition, String orgID) throws MXException
	{
		String account = getCurrentData(name);
		if (account == null)
			return null;
		List<String[]> rows = MicUtil.query("SELECT DELIMITER FROM GLCONFIGURE WHERE ORGID = ?", orgID);
		String[] components = rows.isEmpty() ? new String[] {account} : account.split(Pattern.quote(rows.get(0)[0]), -1);
		return componentPosition >= 0 && componentPosition < components.length ? components[componentPosition] : null;
	}

	public List getChildrenData(String name) { return children(current, name); }

	public List getChildrenData() { return children(current, null); }

	public void setAsCurrent(List list, int index) { current = (Element) list.get(index); }

	public void setParentAsCurrent() { current = current.getParentElement(); }

	public boolean moveToNextIntObject()
	{
		if (position + 1 >= intObjects().size())
			return false;
		position++;
		breakIntObject();
		return true;
	}

	public int getCurrentPosition() { return position; }

	public void setCurrentPosition(int position)
	{
		this.position = position;
		breakIntObject();
	}

	/** Makes the primary object of the current position current. */
	public void breakIntObject()
	{
		current = position < intObjects().size() ? primary() : doc.getRootElement();
	}

	public MboRemote getCurrentMbo() { return mbos.get(current); }

	private Element primary()
	{
		List<Element> primary = children(getIntObject(), null);
		return primary.isEmpty() ? getIntObject() : primary.get(0);
	}

	public String getAction() { return primary().getAttributeValue("action"); }

	public void setAction(String action) { primary().setAttribute("action", action); }

	public String getCurrentAction() { return current.getAttributeValue("action"); }

	public void setCurrentAction(String action) { current.setAttribute("action", action); }

	/** Appends an integration object and moves to it. */
	public void addIntObject()
	{
		List<Element> objects = intObjects();
		String name = objects.isEmpty() ? intObjectName : objects.get(0).getName();
		Element content = child(doc.getRootElement(), "Content");
		content.addContent(new Element(name, content.getNamespace()));
		position = objects.size();
		breakIntObject();
	}

	public void setPrimaryObject(String name)
	{
		setPrimaryObject(new Element(name, getIntObject().getNamespace()));
	}

	public void setPrimaryObject(Content primary)
	{
		Element intObject = getIntObject();
		intObject.removeContent();
		intObject.addContent(primary);
		current = (Element) primary;
	}

	/** Drops the current element; its parent becomes current. */
	public void removeCurrentData()
	{
		Element parent = current.getParentElement();
		parent.removeContent(current);
		current = parent;
	}

	public void removeChildData(String name, int index) { current.removeContent(children(current, name).get(index)); }

	public void removeChildren(String name)
	{
		for (Element child : children(current, name))
			current.removeContent(child);
	}

	/** Appends an empty child and makes it current. */
	public void createChildrenData(String name, boolean empty)
	{
		Element child = new Element(name, current.getNamespace());
		current.addContent(child);
		current = child;
	}

	/** A deep copy that keeps the cursor and the records behind the elements. */
	public Object clone()
	{
		StructureData copy = new StructureData();
		copy.doc = (Document) doc.clone();
		copy.position = position;
		copy.intObjectName = intObjectName;
		Map<Element, Element> pairs = new HashMap<Element, Element>();
		pair(doc.getRootElement(), copy.doc.getRootElement(), pairs);
		copy.current = pairs.get(current);
		for (Map.Entry<Element, MboRemote> e : mbos.entrySet())
			if (pairs.containsKey(e.getKey()))
				copy.mbos.put(pairs.get(e.getKey()), e.getValue());
		return copy;
	}

	private static void pair(Element original, Element copy, Map<Element, Element> pairs)
	{
		pairs.put(original, copy);
		List<Element> a = children(original, null);
		List<Element> b = children(copy, null);
		for (int i = 0; i < a.size(); i++)
			pair(a.get(i), b.get(i), pairs);
	}
}
