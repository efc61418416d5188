/*
 * Stores and checks one-time authorization codes in the oauth_auth_code table.
 * addAuthorizationCode inserts a code with state '1' that expires 15 seconds later, getAuthCode
 * loads the row for a code and client pair, and isValid consumes the code by setting its state to
 * '0' before it checks the expiry time, so a code passes isValid at most once.
 */
package cn.welnetor.oauth2.service;

import cn.welnetor.jraf.db.PlatformDao;
import cn.welnetor.jraf.util.ConfigDocument;
import cn.welnetor.jraf.util.DaoUtil;
import cn.welnetor.jraf.util.DatetimeUtil;
import cn.welnetor.jraf.util.StringUtil;
import cn.welnetor.jraf.util.XmlDocPkgUtil;

import java.util.ArrayList;

import org.jdom.Element;

/**
 * 
 * 功能：临时身份码的管理类,目前只提供临时身份码的新增,校验等方法
 */

public final class OAuthCodeMgr{
	
	/**
	 * Returns false without inserting when the client id, code or user id is empty; scopes and
	 * redirect_uri may be empty, and database errors propagate after the connection is released.
	 */
	public static boolean addAuthorizationCode(String clientId,String authorizationCode,String userId,String scopes,String redirect_uri) throws Exception{
		if(StringUtil.isEmpty(clientId) || StringUtil.isEmpty(authorizationCode) || StringUtil.isEmpty(userId)){
			return false;
		}
		PlatformDao dao = null;
		try{
			dao = new PlatformDao();
			long now = System.currentTimeMillis();
			Element rec = ConfigDocument.createRecordElement("pcmc", "oauth_auth_code");
			XmlDocPkgUtil.setChildText(rec, "auth_code", authorizationCode);
			XmlDocPkgUtil.setChildText(rec, "client_id", clientId);
			XmlDocPkgUtil.setChildText(rec, "user_id", userId);
			XmlDocPkgUtil.setChildText(rec, "scopes", scopes);
			// expires is now plus 15,000 ms, and expires_in records the same span as 15 seconds.
			XmlDocPkgUtil.setChildText(rec, "expires", DatetimeUtil.formatDate(now+15*1000L, null));
			XmlDocPkgUtil.setChildText(rec, "expires_in", String.valueOf(15L));
			XmlDocPkgUtil.setChildText(rec, "redirect_uri", redirect_uri);
			XmlDocPkgUtil.setChildText(rec, "state", "1");
			dao.insertOneRecord(rec);
		}finally{
			if(null != dao){
				dao.releaseConnection();
			}
		}
		return true;
	}
	
	/**
	 * <br>方法说明：根据临时身份码获取信息
	 */
	
	public static Element getAuthCode(String authorizationCode,String clientId) throws Exception{
		if(StringUtil.isEmpty(clientId) || StringUtil.isEmpty(authorizationCode)){
			return null;
		}
		String sql = "select * from oauth_auth_code where auth_code=? and client_id=?";
		ArrayList<String> bindValues = new ArrayList<String>();
		bindValues.add(authorizationCode);
		bindValues.add(clientId);
		return DaoUtil.getOneRecord(sql,bindValues);
	}
	
	/** <br>方法说明：临时身份码是否有效。被使用过则作废
	 */
	
	public static boolean isValid(Element authEle) throws Exception{
		if(null == authEle){
			return false;
		}
		if("0".equals(authEle.getChildText("state"))){//已作废
			return false;
		}
		//更改状态
		PlatformDao dao = null;
		try{
			dao = new PlatformDao();
			// The state<>'0' condition matches only while the code is unused, so when two requests
			// race for one code only one of them updates a row.
			String sql = "update oauth_auth_code set state=? where auth_code=? and state<>?";
			ArrayList<String> bindValues = new ArrayList<String>();
			bindValues.add("0");
			bindValues.add(authEle.getChildText("auth_code"));
			bindValues.add("0");
			dao.setSql(sql);
			dao.setBindValues(bindValues);
			if(dao.executeTransactionSql() < 1){//已被另一请求作废
				return false;
			}
		}finally{
			if(null != dao){
				dao.releaseConnection();
			}
		}
		// Expiry is checked after the code is consumed, so an expired code is also marked used;
		// expires 10:00:15 checked at 10:00:20 gives false.
		long now = System.currentTimeMillis();
		return DatetimeUtil.parseDate(authEle.getChildText("expires"), null) > now;
	}
	
}
