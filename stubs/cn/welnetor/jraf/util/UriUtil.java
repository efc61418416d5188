/*
 * Stand-in for the maker's framework jraf, which no registry serves: only what this project calls.
 */
package cn.welnetor.jraf.util;

import cn.welnetor.jraf.conf.WelneTorConfig;

import org.jdom.Element;

public final class UriUtil {

	/** Makes the record's relative url in child name absolute with the setting server.url. */
	public static void formatUri(Element record, String name) {
		if (null == record) {
			return;
		}
		String uri = record.getChildText(name);
		if (StringUtil.isNotEmpty(uri) && !uri.contains("://")) {
			String base = WelneTorConfig.getConfiguration().getString("server.url", "");
			XmlDocPkgUtil.setChildText(record, name, base.replaceAll("/+$", "") + (uri.startsWith("/") ? "" : "/") + uri);
		}
	}
}
