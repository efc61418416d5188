package cn.welnetor.oauth2.server;

import cn.welnetor.jraf.exception.WelneTorException;
import cn.welnetor.oauth2.service.OAuthUserMgr;
import cn.welnetor.oauth2.util.OAuthServUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.oltu.oauth2.common.message.OAuthResponse;

/**
 * User login for the authorization step. A good usercode and userpwd put the user id in the
 * session as "userid", where AuthzServlet reads it.
 */
public final class LoginServlet extends HttpServlet {

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        OAuthResponse oauthResponse = null;

        try {
            // 向账户系统验证用户名/密码
            String userId = OAuthUserMgr.checkValid(request.getParameter("usercode"), request.getParameter("userpwd"),
                    "oauth", request.getRemoteAddr());
            request.getSession().setAttribute("userid", userId);
            response.setStatus(HttpServletResponse.SC_OK);
        } catch (WelneTorException e) {
            // The account system's own code and message go back unchanged.
            try {
                oauthResponse = OAuthResponse.errorResponse(HttpServletResponse.SC_UNAUTHORIZED)
                    .setErrorDescription(e.getMessage())
                    .setParam("error_code", e.getErrorCode())
                    .buildJSONMessage();
            } catch (Exception e1) {
            }
        }

        OAuthServUtil.printData(response, oauthResponse);

    }

}
