/*
 * Builds an Oltu token request that, for the password grant only, can also take client and user
 * credentials from an Authorization header beginning with "bearer". After the base constructor
 * reads the request, initHeader parses that header once into headerParams and sets the bearer
 * flag. The credential getters read that map when the flag is set and use the base class
 * otherwise.
 */
package cn.welnetor.oauth2.server.request;

import cn.welnetor.jraf.util.StringUtil;
import cn.welnetor.oauth2.server.validator.PasswordValidator;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.oltu.oauth2.as.request.AbstractOAuthTokenRequest;
import org.apache.oltu.oauth2.as.validator.AuthorizationCodeValidator;
import org.apache.oltu.oauth2.as.validator.ClientCredentialValidator;
import org.apache.oltu.oauth2.as.validator.RefreshTokenValidator;
import org.apache.oltu.oauth2.common.OAuth;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.message.types.GrantType;
import org.apache.oltu.oauth2.common.utils.OAuthUtils;
import org.apache.oltu.oauth2.common.validators.OAuthValidator;

public final class OAuthTokenRequest extends AbstractOAuthTokenRequest{
	
	/**
	 * Parameters parsed from the bearer header, plus username and password when they could be
	 * decoded; stays null for other grants or headers.
	 */
	private Map<String, String> headerParams = null;
	private boolean bearer = false;
	

	public OAuthTokenRequest(HttpServletRequest request) throws OAuthSystemException, OAuthProblemException {
		super(request);
		this.initHeader();
	}

	@Override
	protected OAuthValidator<HttpServletRequest> initValidator() throws OAuthProblemException, OAuthSystemException {
        // Maps the password grant to the local PasswordValidator, which also accepts header
        // credentials; entries are added before delegating so the base lookup sees them.
        validators.put(GrantType.PASSWORD.toString(), PasswordValidator.class);
        validators.put(GrantType.CLIENT_CREDENTIALS.toString(), ClientCredentialValidator.class);
        validators.put(GrantType.AUTHORIZATION_CODE.toString(), AuthorizationCodeValidator.class);
        validators.put(GrantType.REFRESH_TOKEN.toString(), RefreshTokenValidator.class);
        return super.initValidator();
	}
	
	protected void initHeader(){
		//解码Authorization头
		if(null == this.headerParams){
			//以password授权方式处理
			if(!GrantType.PASSWORD.toString().equals(this.getGrantType())){
				return;
			}
			String authzHeader = request.getHeader(OAuth.HeaderType.AUTHORIZATION);
			// The prefix test ignores case, so "Bearer x" and "BEARER x" both switch the getters
			// to header values, even when oauthus is absent.
			if(StringUtil.isNotEmpty(authzHeader) && authzHeader.toLowerCase().startsWith("bearer")){
				//重新解析Authorization头
				this.bearer = true;
				this.headerParams = OAuthUtils.decodeOAuthHeader(authzHeader);
				String oauthDigest = this.headerParams.get("oauthus");
				if(StringUtil.isNotEmpty(oauthDigest)){
					String oauthus = new String(Base64.decodeBase64(oauthDigest));
					// Requires exactly two parts: decoded "user:pw" gives username user and
					// password pw, while "a:b:c" splits into three parts and "user:" into one
					// (split drops the trailing empty part), so both are ignored.
					if(oauthus.contains(":") && oauthus.split(":").length == 2){
						String[] oauths = oauthus.split(":");
						if(StringUtil.isNotEmpty(oauths[0]) && StringUtil.isNotEmpty(oauths[1])){
							this.headerParams.put("username", oauths[0]);
							this.headerParams.put("password", oauths[1]);
						}
					}
				}
			}
		}
	}
	
	@Override
	public String getPassword() {
		if(!this.bearer){
			return super.getPassword();
		}
		// Null when the header carried no usable oauthus pair.
		return this.headerParams.get("password");
	}

	public String getUsername() {
		if(!this.bearer){
			return super.getUsername();
		}
		return this.headerParams.get("username");
	}
	
	@Override
	public String getClientId() {
		if(!this.bearer){
			return super.getClientId();
		}
		return this.headerParams.get("client_id");
	}
	
	@Override
	public String getClientSecret() {
		if(!this.bearer){
			return super.getClientSecret();
		}
		return this.headerParams.get("client_secret");
	}
	
	public Map<String, String> getHeaders(){
		return this.headerParams;
	}

}
