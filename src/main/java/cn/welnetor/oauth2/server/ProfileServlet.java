package cn.welnetor.oauth2.server;

import javax.servlet.http.HttpServlet;

/**
 * It declares no handler methods, so every request gets HttpServlet's default response.
 */
public final class ProfileServlet extends HttpServlet {
}
