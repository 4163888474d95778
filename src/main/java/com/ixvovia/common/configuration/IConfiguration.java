package com.ixvovia.common.configuration;

import java.io.IOException;

import javax.xml.xpath.XPath;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Interface that configurations elements must implements
 * 
 */
public interface IConfiguration {

	/**
	 * Contains all elements needed to complete the configuration element from the xml file sections
	 * 
	 * @param xPath
	 * @param xmlNode
	 */
	void synchronizeWithFile(Configuration global, XPath xPath, Node xmlNode) throws IOException, SAXException;
}
