/*
 * Stand-in for the maker's framework jraf, which no registry serves: only what this project calls.
 */
package cn.welnetor.jraf.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * The platform's gateway: a POSTed request package goes to SwitchCenter, and the package it gets
 * back is written as XML.
 */
public class HttpProcesser extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/** An empty request package for the system, object and action. */
	public static Document createRequestPackage(String system, String object, String action) {
		Element request = new Element("Request").setAttribute("system", system).setAttribute("object", object)
				.setAttribute("action", action).addContent(new Element("Data"));
		return new Document(new Element("Package").addContent(request));
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Document requestDoc;
		try {
			requestDoc = new SAXBuilder().build(request.getInputStream());
		} catch (JDOMException e) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			return;
		}
		Document responseDoc = SwitchCenter.doPost(requestDoc);
		response.setContentType("text/xml;charset=UTF-8");
		new XMLOutputter().output(responseDoc, response.getOutputStream());
	}
}
