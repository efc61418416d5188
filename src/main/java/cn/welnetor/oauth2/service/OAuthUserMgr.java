/*
 * Verifies user logins and loads user details through the platform's sm_permission service.
 * checkValid builds a login request package, sends it through SwitchCenter.doPost, turns an Error
 * with a Msg in the response into a WelneTorException, and otherwise returns the userid of the
 * Record under Data.
 */
package cn.welnetor.oauth2.service;

import cn.welnetor.jraf.exception.WelneTorException;
import cn.welnetor.jraf.util.XmlDocPkgUtil;
import cn.welnetor.jraf.web.HttpProcesser;
import cn.welnetor.jraf.web.SwitchCenter;
import cn.welnetor.system.pcmc.sm.SmPermissionBean;

import org.jdom.Document;
import org.jdom.Element;

/**
 * 
 * 功能：主要用于实现用户登陆验证
 */

public final class OAuthUserMgr{
	
	/**
	 * <br>方法说明：判断用户的登陆是否正确
	 * <br>返回类型：用户ID
	 */
	
	public static String checkValid(String usercode,String userpwd,String source,String ipaddr) throws WelneTorException{
		Document requestDoc = HttpProcesser.createRequestPackage("pcmc", "sm_permission", "login");
		XmlDocPkgUtil util = new XmlDocPkgUtil(requestDoc);
		Element request = util.getRequest();
		Element reqData = util.getRequestData();
		// The source and IP travel as attributes of the request element, the credentials as child
		// elements of its data.
		request.setAttribute("api_source", source);
		request.setAttribute("ip", ipaddr);
		reqData.addContent(new Element("usercode").setText(usercode));
		reqData.addContent(new Element("userpwd").setText(userpwd));
		Document resultDoc = SwitchCenter.doPost(requestDoc);
		XmlDocPkgUtil resultUtil = new XmlDocPkgUtil(resultDoc);
		checkError(resultUtil.getResponse());
		Element user = resultUtil.getResponse().getChild("Data").getChild("Record");
		return user.getChildText("userid");//用户ID
	}
	
	/**
	 * Any exception from the lookup is printed and becomes a null result.
	 */
	public static Element getUserInfo(String userid){
		try {
			return SmPermissionBean.getUser(userid).getChild("Record");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Throws only when both Error and its Msg child exist, with a missing code attribute turned
	 * into an empty code; an Error without Msg passes without an exception.
	 */
	private static void checkError(Element rspEle) throws WelneTorException{
		Element errEle = rspEle.getChild("Error");
		if( null != errEle){
			Element msgEle = errEle.getChild("Msg");
			if( null != msgEle){
				String errorCode = msgEle.getAttributeValue("code");
				String errorMsg = msgEle.getText();
				errorCode = null == errorCode ? "":errorCode;
				throw new WelneTorException(errorCode,errorMsg);
			}
		}
	}
}
