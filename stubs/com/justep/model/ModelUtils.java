/*
 * Stand-in for the data model API of the platform that hosts this library, which no registry
 * serves. A model is an XML file: a root with url, user and password for its JDBC database, and
 * concept elements holding relation elements.
 */
package com.justep.model;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;

public class ModelUtils {
	public static Model getModel(String path) {
		try {
			return new Model(new SAXReader().read(new File(path)).getRootElement());
		} catch (DocumentException e) {
			throw new IllegalArgumentException("cannot read model " + path, e);
		}
	}

	public static Connection getConnection(Model model) throws SQLException {
		Element root = model.getRoot();
		return DriverManager.getConnection(root.attributeValue("url"), root.attributeValue("user"), root.attributeValue("password"));
	}

	/** The key values joined with ",", so one value gives that value itself. */
	public static String encode(List<Object> values) {
		StringBuilder b = new StringBuilder();
		for (Object v : values) {
			b.append(b.length() > 0 ? "," : "").append(v);
		}
		return b.toString();
	}

	/** "true" and "false" give a Boolean, any other text the String, and a missing attribute null. */
	static Object getExtAttributeValue(Element e, String namespace, String name) {
		String v = e.attributeValue(QName.get(name, namespace));
		return "true".equals(v) || "false".equals(v) ? (Object) Boolean.valueOf(v) : v;
	}
}
