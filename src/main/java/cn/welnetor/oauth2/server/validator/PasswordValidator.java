/*
 * Checks that a password-grant token request has grant_type, username, password and client
 * credentials. The last four come from request parameters or, when an Authorization header begins
 * with "bearer", from that header. Both validation methods first call parseBearerHeader, which
 * parses the header once per instance and caches the bearer flag and map, so whichever runs first
 * does the work. Missing names are gathered into a set and reported in one problem exception.
 */
package cn.welnetor.oauth2.server.validator;

import cn.welnetor.jraf.util.StringUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.oltu.oauth2.common.OAuth;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.utils.OAuthUtils;
import org.apache.oltu.oauth2.common.validators.AbstractValidator;

public class PasswordValidator extends AbstractValidator<HttpServletRequest>{
	
	private Map<String, String> headerParams = null;
	private boolean bearer = false;
	/**
	 * Set after the first parse so later calls reuse bearer and headerParams instead of rereading
	 * the header.
	 */
	private boolean parsed = false;

    public PasswordValidator() {
        requiredParams.add(OAuth.OAUTH_GRANT_TYPE);
        // Turns on client credential checking for this grant.
        enforceClientAuthentication = true;
    }

    @Override
    public void validateClientAuthenticationCredentials(HttpServletRequest request) throws OAuthProblemException {
    	this.parseBearerHeader(request);
    	// In bearer mode client_id and client_secret must come from the header; a header with only
    	// oauthus fails, listing both.
    	if(this.bearer){
    		Set<String> missingParameters = new HashSet<String>();
    		if(null == this.headerParams || OAuthUtils.isEmpty(this.headerParams.get("client_id"))){
                missingParameters.add(OAuth.OAUTH_CLIENT_ID);
    		}
    		if(null == this.headerParams || OAuthUtils.isEmpty(this.headerParams.get("client_secret"))){
                missingParameters.add(OAuth.OAUTH_CLIENT_SECRET);
    		}
    		if(!missingParameters.isEmpty()){
                throw OAuthUtils.handleMissingParameters(missingParameters);
            }
    	}else{
    		super.validateClientAuthenticationCredentials(request);
    	}
    }

    public void validateRequiredParameters(HttpServletRequest request) throws OAuthProblemException {
    	this.parseBearerHeader(request);
        Set<String> missingParameters = new HashSet<String>();
        // grant_type is always read from the request parameters, even in bearer mode.
        if (OAuthUtils.isEmpty(request.getParameter(OAuth.OAUTH_GRANT_TYPE))){
            missingParameters.add(OAuth.OAUTH_GRANT_TYPE);
        }
    	if(this.bearer){
    		// username and password are present only if oauthus decoded to exactly two non-empty
    		// parts, so a bearer header without it reports both as missing.
    		if(null == this.headerParams || OAuthUtils.isEmpty(this.headerParams.get("username"))){
                missingParameters.add(OAuth.OAUTH_USERNAME);
    		}
    		if(null == this.headerParams || OAuthUtils.isEmpty(this.headerParams.get("password"))){
                missingParameters.add(OAuth.OAUTH_PASSWORD);
    		}
    	}else{
	        if (OAuthUtils.isEmpty(request.getParameter(OAuth.OAUTH_USERNAME))) {
	            missingParameters.add(OAuth.OAUTH_USERNAME);
	        }
	        if (OAuthUtils.isEmpty(request.getParameter(OAuth.OAUTH_PASSWORD))) {
	            missingParameters.add(OAuth.OAUTH_PASSWORD);
	        }
    	}

        if (!missingParameters.isEmpty()) {
            throw OAuthUtils.handleMissingParameters(missingParameters);
        }
    }
    
    private void parseBearerHeader(HttpServletRequest request){
    	if(this.parsed){
    		return;
    	}
		//解码Authorization头
		String authzHeader = request.getHeader(OAuth.HeaderType.AUTHORIZATION);
		if(StringUtil.isNotEmpty(authzHeader) && authzHeader.toLowerCase().startsWith("bearer")){
			//重新解析Authorization头
			this.bearer = true;
			this.headerParams = OAuthUtils.decodeOAuthHeader(authzHeader);
			String oauthDigest = this.headerParams.get("oauthus");
			if(StringUtil.isNotEmpty(oauthDigest)){
				// Decodes with the platform default charset, as OAuthTokenRequest does, so both
				// see the same username and password.
				String oauthus = new String(Base64.decodeBase64(oauthDigest.getBytes()));
				if(oauthus.contains(":") && oauthus.split(":").length == 2){
					String[] oauths = oauthus.split(":");
					if(StringUtil.isNotEmpty(oauths[0]) && StringUtil.isNotEmpty(oauths[1])){
						this.headerParams.put("username", oauths[0]);
						this.headerParams.put("password", oauths[1]);
					}
				}
			}
		}
    	// Marked parsed even when no bearer header was found, so a plain parameter request is not
    	// examined again.
    	this.parsed = true;
    }
}
