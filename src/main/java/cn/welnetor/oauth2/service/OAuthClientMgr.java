/*
 * Handles OAuth2 client and client-version requests carried in an XML request document. doPost
 * reads the action, stores an XmlDocPkgUtil wrapper in the instance field util, and calls one
 * private handler that reads the request data and writes records, hint or error messages back into
 * the same document. The version handlers move an uploaded temporary file from the upload area
 * into the download area and store its path as the url column, while deletion removes both the row
 * and the file. Each handler opens its own PlatformDao and releases it in finally, and the static
 * helpers load a client row and check its state, secret and redirect URI.
 */
package cn.welnetor.oauth2.service;

import cn.welnetor.jraf.conf.WelneTorConfig;
import cn.welnetor.jraf.db.PlatformDao;
import cn.welnetor.jraf.id.UUIDHexGenerator;
import cn.welnetor.jraf.util.ConfigDocument;
import cn.welnetor.jraf.util.DaoUtil;
import cn.welnetor.jraf.util.DatetimeUtil;
import cn.welnetor.jraf.util.FileUtil;
import cn.welnetor.jraf.util.Log;
import cn.welnetor.jraf.util.StringUtil;
import cn.welnetor.jraf.util.UriUtil;
import cn.welnetor.jraf.util.XmlDocPkgUtil;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;

import org.apache.commons.codec.digest.DigestUtils;
import org.jdom.Document;
import org.jdom.Element;

/**
 * 
 *         功能：处理OAuth2的客户端的CRUD请求
 */

public class OAuthClientMgr{

	/**
	 * Set on each doPost call and read by every handler, so two concurrent doPost calls on one
	 * instance would overwrite each other's wrapper.
	 */
	private XmlDocPkgUtil util = null;
	
	private static Log log = new Log(OAuthClientMgr.class.getName());
	/**
	 * Web-relative directories read once at class load, with defaults; getDownloadFile and
	 * getUploadFile map them to physical paths and keep files inside them.
	 */
	private static String downloadPath = WelneTorConfig.getConfiguration().getString("client.download", "/download/");
	private static String uploadPath = WelneTorConfig.getConfiguration().getString("client.upload", "/upload/");
	
	/** <br>方法说明：入口方法，按action分派请求
	 * <br>输入参数：请求包
	 * <br>返回类型：Document
	 */
	
	public Document doPost(Document xmlDoc) {
		util = new XmlDocPkgUtil(xmlDoc);
		String action = util.getAction();
		if("addClient".equals(action)){
			addClient();
		}else if("addVer".equals(action)){//新增版本
			addVersion();
		}else if("uptVer".equals(action)){
			updateVersion();
		}else if("delVer".equals(action)){
			deleteVersion();
		}else if("getLatestVer".equals(action)){//获取最新的版本信息   格式： version_code,version_name,url,vtype
			getLatestVersion();
		}
		// The same document is returned whether or not an action matched; an unknown or missing
		// action leaves it unchanged.
		return xmlDoc;
	}
	
	/**
	 * Copies the request fields into a new oauth_client record, adds generated credentials and the
	 * creation time, inserts it, and returns client_id, client_secret and create_time as one
	 * metadata record; on failure the DAO is rolled back and code 10002 written instead.
	 */
	private final void addClient(){
		Element req = util.getRequestData();
		PlatformDao dao = null;
		try{
			dao = new PlatformDao();
			String[] cols = {"client_id","client_secret","create_time"};
			Element metaData = XmlDocPkgUtil.createMetaData(cols);
			Element rec = ConfigDocument.createRecordElement("pcmc", "oauth_client");
			XmlDocPkgUtil.copyValues(req, rec, 0);	

			// client_id is the 32-character hex MD5 of a fresh UUID hex string, and the secret is
			// the 128-character hex SHA-512 of that id followed by a SecureRandom long.
			String client_id = DigestUtils.md5Hex((String)new UUIDHexGenerator().generate(null));//生成客户端身份码
			String client_secret = DigestUtils.sha512Hex(client_id+new SecureRandom().nextLong());
			String create_time = DatetimeUtil.getNow(null);			
			XmlDocPkgUtil.setChildText(rec, "client_id", client_id);
			XmlDocPkgUtil.setChildText(rec, "client_secret", client_secret);
			XmlDocPkgUtil.setChildText(rec, "create_time", create_time);
			dao.insertOneRecord(rec);
			
			// Values are listed in the same order as cols so each lands under its matching column.
			String[] values = {client_id,client_secret,create_time};
			metaData.addContent(XmlDocPkgUtil.createRecord(cols, values));
			util.getResponse().addContent(metaData);
			util.setResult("0");
			util.writeHintMsg("10001", "新增客户端成功");
		}catch(Exception e){
			if(null != dao){
				dao.rollBack();
			}
			e.printStackTrace();
			log.logError(e);
			util.writeErrorMsg("10002", "新增客户端失败");
		}finally{
			if(null != dao){
				dao.releaseConnection();
			}
		}
	}
	
	//更新应用版本信息
	private void updateVersion(){
		// Builds an update record for oauth_client_version from the request; client_id and
		// create_time are removed so an update never changes them. With a non-empty uploadfile the
		// upload is moved to downloadPath plus file_name and url set to that path; otherwise url
		// is removed so the stored path is kept.
		Element req = util.getRequestData();
		PlatformDao dao = null;
		try{
			dao = new PlatformDao();
			Element rec = ConfigDocument.createRecordElement("pcmc", "oauth_client_version");
			XmlDocPkgUtil.copyValues(req, rec, 0);
			rec.removeChild("client_id");//不能修改
			rec.removeChild("create_time");//不能修改
			String version_id = req.getChildText("version_id");
			String old_url = req.getChildText("url");
			String fileName = req.getChildText("file_name");
			String upload_file = req.getChildText("uploadfile");//是否有上传，可以为空
			// Defaults to the url the request sent, so with no upload and url '/download/a.apk'
			// the response reports '/download/a.apk'.
			String new_url = old_url;
			if(StringUtil.isNotEmpty(upload_file)){
				new_url = downloadPath+fileName;
				// Both paths are resolved and checked before anything is deleted, so a file_name
				// such as '../x' that leaves the download directory throws while the existing file
				// stays in place.
				File dest = getDownloadFile(new_url);
				File temp = getUploadFile(upload_file);
				// An existing file of the same name is deleted first so the move replaces it.
				if(dest.exists()){
					dest.delete();//直接删除，覆盖
				}
				// Creates the download directory if absent, before the move needs it.
				FileUtil.createDirs(FileUtil.getPhysicalPath(downloadPath), true);
				FileUtil.moveFile(temp, dest);//移动到指定目录
				temp.delete();//删除临时目录的文件
				XmlDocPkgUtil.setChildText(rec, "url", new_url);
			}else{
				rec.removeChild("url");//避免把原先的路径给覆盖为空了
			}
			dao.updateOneRecord(rec);
			String[] cols = {"version_id","url"};
			String[] values = {version_id,new_url};
			Element metaEle = XmlDocPkgUtil.createMetaData(cols);
			metaEle.addContent(XmlDocPkgUtil.createRecord(cols, values));
			util.getResponse().addContent(metaEle);
			util.setResult("0");
			util.writeHintMsg("00405","修改版本成功");
		}catch(Exception e){
			e.printStackTrace();
			util.writeErrorMsg("00406", "修改版本错误");
		}finally{
			if(null != dao){
				dao.releaseConnection();
			}
		}
	}
	
	//新增应用版本
	private void addVersion(){
		// Moves the uploaded file first, then inserts a version row whose url is downloadPath plus
		// file_name, e.g. '/download/' and 'app.apk' give '/download/app.apk'; any exception ends
		// in code 00404.
		Element req = util.getRequestData();
		PlatformDao dao = null;
		try{
			dao = new PlatformDao();
			//先拷贝文件
			String fileName = req.getChildText("file_name");
			String upload_file = req.getChildText("uploadfile");
			String new_url = downloadPath+fileName;
			File dest = getDownloadFile(new_url);
			File temp = getUploadFile(upload_file);
			if(dest.exists()){
				dest.delete();//直接删除，覆盖
			}
			FileUtil.createDirs(FileUtil.getPhysicalPath(downloadPath), true);
			FileUtil.moveFile(temp, dest);//移动到指定目录
			temp.delete();//删除临时目录的文件
			String create_time = DatetimeUtil.getNow(null);
			//数据入库
			Element rec = ConfigDocument.createRecordElement("pcmc", "oauth_client_version");
			XmlDocPkgUtil.copyValues(req, rec, 0);	
			XmlDocPkgUtil.setChildText(rec, "url", new_url);
			XmlDocPkgUtil.setChildText(rec, "create_time", create_time);
			// The key generated on insert is returned to the caller as version_id together with
			// url and create_time.
			String version_id = (String)dao.insertOneRecordSeqPk(rec);
			String[] cols = {"version_id","url","create_time"};
			Element metaData = XmlDocPkgUtil.createMetaData(cols);
			String[] values = {version_id,new_url,create_time};
			metaData.addContent(XmlDocPkgUtil.createRecord(cols, values));
			util.getResponse().addContent(metaData);
			util.setResult("0");
			util.writeHintMsg("00403","新增版本成功");
		}catch(Exception e){
			e.printStackTrace();
			util.writeErrorMsg("00404", "新增版本错误");
		}finally{
			if(null != dao){
				dao.releaseConnection();
			}
		}
	}
	
	//解析下载目录中的文件，文件必须位于下载目录内
	private static File getDownloadFile(String url) throws IOException{
		// Both sides are canonicalised so '..' segments and symbolic links are resolved before the
		// prefix test.
		String basePath = new File(FileUtil.getPhysicalPath(downloadPath)).getCanonicalPath();
		File dest = new File(FileUtil.getPhysicalPath(url)).getCanonicalFile();
		// The trailing separator keeps a sibling such as '/data/download2/x' from passing as
		// inside '/data/download'.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if(!dest.getPath().startsWith(prefix)){
			throw new IOException("invalid file name: " + url);
		}
		return dest;
	}
	
	//解析上传的临时文件，文件必须位于上传目录内
	private static File getUploadFile(String path) throws IOException{
		// The same containment check as getDownloadFile, made against the upload directory
		// instead.
		String basePath = new File(FileUtil.getPhysicalPath(uploadPath)).getCanonicalPath();
		File temp = new File(FileUtil.getPhysicalPath(path)).getCanonicalFile();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if(!temp.getPath().startsWith(prefix)){
			throw new IOException("invalid upload file: " + path);
		}
		return temp;
	}
	
	//删除应用版本信息
	private void deleteVersion(){
		// Reads the row's url before deleting the row, since the file to remove is known only from
		// that column.
		Element req = util.getRequestData();
		PlatformDao dao = null;
		try{
			dao = new PlatformDao();
			String version_id = req.getChildText("version_id");
			StringBuffer sb = new StringBuffer("select * from oauth_client_version where version_id=?");
			ArrayList<String> bindValue = new ArrayList<String>();
			bindValue.add(version_id);
			dao.setSql(sb.toString());
			dao.setBindValues(bindValue);
			// The result is expected to hold a Record child; when version_id matches nothing the
			// getChildText call below throws and the catch writes 00402.
			Element rec = dao.executeQuerySql(1, 1);
			String url = rec.getChild("Record").getChildText("url");
			// The buffer and bind list are reused, so the delete binds the same version_id as the
			// select.
			sb.setLength(0);
			sb.append("delete from oauth_client_version where version_id=?");
			dao.setSql(sb.toString());
			dao.setBindValues(bindValue);
			dao.executeTransactionSql();//执行删除
			String downloadFilePath = FileUtil.getPhysicalPath(url);//去服务器文件目录里去删除该版本文件
			File file = new File(downloadFilePath);
			// The file is removed only after the row delete ran, and only when the path names a
			// regular file.
			if(file.exists() && file.isFile()){
				file.delete();
			}
			util.setResult("0");
			util.writeHintMsg("00401","删除版本成功");
		}catch(Exception e){
			e.printStackTrace();
			util.writeErrorMsg("00402", "删除版本错误");
		}finally{
			if(null != dao){
				dao.releaseConnection();
			}
		}
	}
	
	//获取最新版本信息
	private void getLatestVersion(){
		// Selects active versions (state '1') of the client named by the request element's
		// client_id attribute, filtered by version_type only when vtype is non-empty, highest
		// version_code first, and keeps the first row.
		Element req = util.getRequestData();
		PlatformDao dao = null;
		try{
			dao = new PlatformDao();
			String client_id = util.getRequest().getAttributeValue("client_id");
			String vtype = req.getChildText("vtype");
			StringBuffer sb = new StringBuffer("select version_code,version_name,description,url ")
				.append("from oauth_client_version ")
				.append("where client_id=? and state=? ");
			ArrayList<String> bindValue = new ArrayList<String>();
			bindValue.add(client_id);
			bindValue.add("1");//生效的
			if(StringUtil.isNotEmpty(vtype)){
				sb.append("and version_type=? ");
				bindValue.add(vtype);
			}
			sb.append("order by version_code desc");//拿版本号最高的一个
			dao.setSql(sb.toString());
			dao.setBindValues(bindValue);
			Element data = dao.executeQuerySql(1, 1);
			// Rewrites the url field of the found record before the data is appended to the
			// response.
			UriUtil.formatUri(data.getChild("Record"), "url");
			util.setResult("0");
			util.getResponse().addContent(data);
		}catch(Exception e){
			e.printStackTrace();
			log.logError(e);
			util.writeErrorMsg("00400", "查询最新版本错误");
		}finally{
			if(null != dao){
				dao.releaseConnection();
			}
		}
	}
	
	/**
	 * <br>方法说明：根据clientId获取客户端信息
	 */
	
	public static Element getClient(String clientId) throws Exception{
		// An empty or null id returns null without a query.
		if(StringUtil.isEmpty(clientId)){
			return null;
		}
		String sql = "select * from oauth_client where client_id=?";
		ArrayList<String> bindValues = new ArrayList<String>();
		bindValues.add(clientId);
		return DaoUtil.getOneRecord(sql,bindValues);
	}
	
	/**
	 * <br>方法说明：判断客户端是否生效
	 */
	
	public static boolean isValidState(Element clientEle){
		if(null == clientEle){
			return false;
		}
		// Only state '1' counts as active; a missing state child gives false.
		return "1".equals(clientEle.getChildText("state"));
	}
	
	/**
	 * <br>方法说明：判断秘钥是否正确
	 */
	
	public static boolean isValidSecret(Element clientEle,String secret){
		if(null == clientEle || null == secret){
			return false;
		}
		// Exact, case-sensitive comparison with the stored client_secret.
		return secret.equals(clientEle.getChildText("client_secret"));
	}
	
	/**
	 * <br>方法说明：跳转地址的准守性判断
	 */
	
	public static boolean isValidRedirect(Element clientEle,String redirect_uri){
		if(null == clientEle || null == redirect_uri || "".equals(redirect_uri)){
			return false;
		}
		String redirectUriStr = clientEle.getChildTextTrim("redirect_uris");//逗号分隔的地址列表
		redirectUriStr = ","+redirectUriStr+",";
		return redirectUriStr.indexOf(","+redirect_uri+",")>-1;
	}
	
}
