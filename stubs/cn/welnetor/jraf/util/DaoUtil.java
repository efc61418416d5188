/*
 * Stand-in for the maker's framework jraf, which no registry serves: only what this project calls.
 */
package cn.welnetor.jraf.util;

import cn.welnetor.jraf.db.PlatformDao;

import java.util.List;

import org.jdom.Element;

public final class DaoUtil {

	/** The first Record that the query finds, or null. */
	public static Element getOneRecord(String sql, List<String> binds) throws Exception {
		PlatformDao dao = new PlatformDao();
		try {
			dao.setSql(sql);
			dao.setBindValues(binds);
			return dao.executeQuerySql(1, 1).getChild("Record");
		} finally {
			dao.releaseConnection();
		}
	}
}
