/*
 * Stand-in for the maker's framework jraf, which no registry serves: only what this project calls.
 */
package cn.welnetor.jraf.id;

import java.util.UUID;

public class UUIDHexGenerator {

	/** A unique id of 32 hex digits; the argument is not used. */
	public Object generate(Object obj) {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
