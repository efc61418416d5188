/*
 * Stand-in for the maker's framework jraf, which no registry serves: only what this project calls.
 */
package cn.welnetor.jraf.web;

import cn.welnetor.jraf.conf.WelneTorConfig;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Sends a request package, by its Request's system and object, to the class that the setting
 * route.system.object names, and answers what its public Document doPost(Document) gives back.
 */
public final class SwitchCenter {

	public static Document doPost(Document requestDoc) {
		Element request = requestDoc.getRootElement().getChild("Request");
		String route = "route." + request.getAttributeValue("system") + "." + request.getAttributeValue("object");
		String className = WelneTorConfig.getConfiguration().getString(route, null);
		if (null == className) {
			throw new IllegalArgumentException("No " + route);
		}
		try {
			Object bean = Class.forName(className).getConstructor().newInstance();
			return (Document) bean.getClass().getMethod("doPost", Document.class).invoke(bean, requestDoc);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(route, e);
		}
	}
}
