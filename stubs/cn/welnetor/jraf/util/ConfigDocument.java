/*
 * Stand-in for the maker's framework jraf, which no registry serves: only what this project calls.
 */
package cn.welnetor.jraf.util;

import org.jdom.Element;

public final class ConfigDocument {

	/** An empty record of the table, for PlatformDao to write. */
	public static Element createRecordElement(String system, String table) {
		return new Element(table);
	}
}
