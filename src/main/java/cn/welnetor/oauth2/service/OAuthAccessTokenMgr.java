package cn.welnetor.oauth2.service;

import cn.welnetor.jraf.db.PlatformDao;
import cn.welnetor.jraf.util.ConfigDocument;
import cn.welnetor.jraf.util.DaoUtil;
import cn.welnetor.jraf.util.DatetimeUtil;
import cn.welnetor.jraf.util.StringUtil;
import cn.welnetor.jraf.util.XmlDocPkgUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Access Token管理
 *
 */
public final class OAuthAccessTokenMgr {
	/**
	 * 新增Token
	 * @param token - access_token或refresh_token
	 * @param client_id
	 * @param user_id
	 * @param scopes - access_token授权范围
	 * @param expires_in
	 * @param token_type
	 * @param mac_key
	 * @param access - true表示access_token记录, false表示refresh_token记录
	 * @throws Exception
	 */
	public static boolean addToken(String token, String client_id, String user_id, String scopes, int expires_in, String token_type, String mac_key, boolean access) throws Exception {
		// Returns false with no database access when client, token or user is empty.
		if (StringUtil.isEmpty(client_id) || StringUtil.isEmpty(token) || StringUtil.isEmpty(user_id)) {
			return false;
		}
		PlatformDao platDao = null;
		try {
			platDao = new PlatformDao();
			platDao.beginTransaction();
			long now = System.currentTimeMillis();
			String sql = null;
			Element element = null;
			//将以前的token设置为无效的
			if(access){
				element = ConfigDocument.createRecordElement("pcmc", "oauth_access_token");
				XmlDocPkgUtil.setChildText(element, "access_token", token);
				XmlDocPkgUtil.setChildText(element, "token_type", token_type);
				// Refresh records never store mac_key, so the value passed from addRefreshToken is
				// not written.
				if(null != mac_key){
					XmlDocPkgUtil.setChildText(element, "mac_key", mac_key);
				}
				// The update and the insert share one transaction, so after commit the new record
				// is the only one with state 1 for this client and user.
				sql = "update oauth_access_token set state=? where client_id=? and user_id=?";
			}else{
				element = ConfigDocument.createRecordElement("pcmc", "oauth_refresh_token");
				XmlDocPkgUtil.setChildText(element, "refresh_token", token);
				sql = "update oauth_refresh_token set state=? where client_id=? and user_id=?";
			}
			List<String> binds = new ArrayList<String>();
			binds.add("0"); //无效
			binds.add(client_id);
			binds.add(user_id);
			// Lowercasing is harmless because all values go in as bind parameters.
			platDao.setSql(sql.toLowerCase());
			platDao.setBindValues(binds);
			platDao.executeTransactionSql();
			// Absolute expiry in milliseconds: expires_in 3600 at now 1,000,000 gives 4,600,000.
			// BigDecimal keeps expires_in*1000 from overflowing int past 2,147,483 seconds.
			String expires = DatetimeUtil.formatDate(new BigDecimal(expires_in).multiply(new BigDecimal(1000)).add(new BigDecimal(now)).longValue(),
					null);

			XmlDocPkgUtil.setChildText(element, "client_id", client_id);
			XmlDocPkgUtil.setChildText(element, "user_id", user_id);
			XmlDocPkgUtil.setChildText(element, "scopes", scopes);
			XmlDocPkgUtil.setChildText(element, "expires", expires);
			XmlDocPkgUtil.setChildText(element, "expires_in", String.valueOf(expires_in));
			XmlDocPkgUtil.setChildText(element, "state", "1"); //有效性标志|0:无效; 1:有效
			platDao.insertOneRecord(element);
			platDao.commitTransaction();
		}finally{
			if(null != platDao){
				platDao.releaseConnection();
			}
		}
		return true;
	}
	
	/**
	 * 根据Token查找
	 * @param token
	 * @param access - true表示access_token, false表示refresh_token
	 * @throws Exception
	 */
	public static Element getToken(String token, boolean access) throws Exception{
		// An empty token returns null without querying.
		if(StringUtil.isEmpty(token)){
			return null;
		}
		String sql = null;
		if(access){
			sql = "select * from oauth_access_token where access_token=?";
		}else{
			sql = "select * from oauth_refresh_token where refresh_token=?";
		}
		List<String> conds = new ArrayList<String>();
		conds.add(token);
		return DaoUtil.getOneRecord(sql, conds);
	}
	
	/**
	 * 判断Token是否有效
	 * @param tokenEle
	 * @param access - true表示access_token, false表示refresh_token
	 * @return 0:无效; 1:有效; 2:已过期
	 * @throws Exception
	 */
	public static int isValidToken(Element tokenEle, boolean access) throws Exception{
		int result = 0;
		if(null == tokenEle){
			return result;
		}
		// State "0" is invalid regardless of expiry; any other value, including a missing one,
		// goes on to the expiry check.
		if("0".equals(tokenEle.getChildText("state"))){
			return 0;
		}
		//使一次性RefreshToken失效
		if(!access){
			PlatformDao platDao = null;
			try{
				platDao = new PlatformDao();
				String sql = "update oauth_refresh_token set state=? where refresh_token=?";
				List<String> binds = new ArrayList<String>();
				binds.add("0"); //无效
				binds.add(tokenEle.getChildText("refresh_token"));
				platDao.setSql(sql);
				platDao.setBindValues(binds);
				platDao.executeTransactionSql();
			}finally{
				if(null != platDao){
					platDao.releaseConnection();
				}
			}
		}
		long now = System.currentTimeMillis();
		// Expiry equal to now counts as expired and returns 2.
		if(DatetimeUtil.parseDate(tokenEle.getChildText("expires"), null) > now){
			result = 1;
		}else{
			result = 2;
		}
		return result;
	}
	
	/**
	 * 添加access_token
	 * @param token
	 * @param client_id
	 * @param user_id
	 * @param scopes
	 * @param expires_in
	 * @param token_type
	 * @param mac_key
	 * @throws Exception
	 */
	public static boolean addAccessToken(String token, String client_id, String user_id, String scopes, int expires_in, String token_type, String mac_key) throws Exception {
		return OAuthAccessTokenMgr.addToken(token, client_id, user_id, scopes, expires_in, token_type, mac_key, true);
	}
	
	/**
	 * 添加refresh_token
	 * @param token
	 * @param client_id
	 * @param user_id
	 * @param scopes
	 * @param expires_in
	 * @param mac_key
	 * @throws Exception
	 */
	public static boolean addRefreshToken(String token, String client_id, String user_id, String scopes, int expires_in, String mac_key) throws Exception {
		// token_type is null here, and mac_key is ignored because addToken only stores it for
		// access tokens.
		return OAuthAccessTokenMgr.addToken(token, client_id, user_id, scopes, expires_in, null, mac_key, false);
	}
	
	/**
	 * 获取access_token
	 * @param token
	 * @throws Exception
	 */
	public static Element getAccessToken(String token) throws Exception{
		return OAuthAccessTokenMgr.getToken(token, true);
	}
	
	/**
	 * 获取refresh_token
	 * @param token
	 * @throws Exception
	 */
	public static Element getRefreshToken(String token) throws Exception{
		return OAuthAccessTokenMgr.getToken(token, false);
	}
	
	/**
	 * 验证access_token是否有效
	 * @param tokenEle
	 * @return 0:无效; 1:有效; 2:已过期
	 * @throws Exception
	 */
	public static int isValidAccess(Element tokenEle) throws Exception{
		return OAuthAccessTokenMgr.isValidToken(tokenEle, true);
	}
	
	/**
	 * 验证refresh_token是否有效
	 * @param tokenEle
	 * @return 0:无效; 1:有效; 2:已过期
	 * @throws Exception
	 */
	public static int isValidRefresh(Element tokenEle) throws Exception{
		return OAuthAccessTokenMgr.isValidToken(tokenEle, false);
	}

}
