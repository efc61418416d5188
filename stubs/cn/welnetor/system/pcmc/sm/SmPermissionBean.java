/*
 * Stand-in for the maker's account system pcmc (a sign-in service, served by no registry): a plain
 * check against its own table sm_user (stubs/sm_user.sql), enough for this project to run.
 */
package cn.welnetor.system.pcmc.sm;

import cn.welnetor.jraf.db.PlatformDao;
import cn.welnetor.jraf.util.DaoUtil;
import cn.welnetor.jraf.util.XmlDocPkgUtil;

import java.util.Collections;

import org.jdom.Document;
import org.jdom.Element;

public class SmPermissionBean {

	/** The action login: usercode and userpwd in the request data; answers Data/Record/userid or Error/Msg. */
	public Document doPost(Document xmlDoc) {
		XmlDocPkgUtil util = new XmlDocPkgUtil(xmlDoc);
		Element data = util.getRequestData();
		try {
			Element user = DaoUtil.getOneRecord("select userid, userpwd from sm_user where usercode=?",
					Collections.singletonList(data.getChildText("usercode")));
			if (null == user || !user.getChildText("userpwd").equals(data.getChildText("userpwd"))) {
				util.writeErrorMsg("20001", "用户名或密码错误");
				return xmlDoc;
			}
			String[] cols = { "userid" };
			util.getResponse().addContent(XmlDocPkgUtil.createMetaData(cols)
					.addContent(XmlDocPkgUtil.createRecord(cols, new String[] { user.getChildText("userid") })));
			util.setResult("0");
		} catch (Exception e) {
			e.printStackTrace();
			util.writeErrorMsg("20002", "登录失败");
		}
		return xmlDoc;
	}

	/** A Data element with the user's Record: userid, usercode and username, never the password. */
	public static Element getUser(String userid) throws Exception {
		PlatformDao dao = new PlatformDao();
		try {
			dao.setSql("select userid, usercode, username from sm_user where userid=?");
			dao.setBindValues(Collections.singletonList(userid));
			return dao.executeQuerySql(1, 1);
		} finally {
			dao.releaseConnection();
		}
	}
}
