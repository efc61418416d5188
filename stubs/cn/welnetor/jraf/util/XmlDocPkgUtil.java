/*
 * Stand-in for the maker's framework jraf, which no registry serves: only what this project calls.
 */
package cn.welnetor.jraf.util;

import org.jdom.Document;
import org.jdom.Element;

/**
 * The XML request package:
 * &lt;Package&gt;&lt;Request system object action ...&gt;&lt;Data&gt;fields&lt;/Data&gt;&lt;/Request&gt;
 * &lt;Response result&gt;Data, Hint/Msg or Error/Msg&lt;/Response&gt;&lt;/Package&gt;
 */
public class XmlDocPkgUtil {

	private final Document doc;

	public XmlDocPkgUtil(Document doc) {
		this.doc = doc;
	}

	private static Element child(Element parent, String name) {
		Element child = parent.getChild(name);
		if (null == child) {
			child = new Element(name);
			parent.addContent(child);
		}
		return child;
	}

	public Element getRequest() {
		return doc.getRootElement().getChild("Request");
	}

	public Element getRequestData() {
		return child(getRequest(), "Data");
	}

	/** Made when the package has none. */
	public Element getResponse() {
		return child(doc.getRootElement(), "Response");
	}

	public String getAction() {
		return getRequest().getAttributeValue("action");
	}

	public void setResult(String result) {
		getResponse().setAttribute("result", result);
	}

	public void writeHintMsg(String code, String msg) {
		child(getResponse(), "Hint").addContent(new Element("Msg").setAttribute("code", code).setText(msg));
	}

	public void writeErrorMsg(String code, String msg) {
		child(getResponse(), "Error").addContent(new Element("Msg").setAttribute("code", code).setText(msg));
	}

	/** The Data element that holds the records of these columns. */
	public static Element createMetaData(String[] cols) {
		return new Element("Data");
	}

	public static Element createRecord(String[] cols, String[] values) {
		Element record = new Element("Record");
		for (int i = 0; i < cols.length; i++) {
			setChildText(record, cols[i], values[i]);
		}
		return record;
	}

	/** Copies the children of from into to. */
	public static void copyValues(Element from, Element to, int mode) {
		for (Object child : from.getChildren()) {
			to.addContent((Element) ((Element) child).clone());
		}
	}

	public static void setChildText(Element parent, String name, String text) {
		child(parent, name).setText(text);
	}
}
