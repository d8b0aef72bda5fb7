/* Stand-in for the hosting platform's data model: a relation element of a concept in a model file. */
package com.justep.model;

import org.dom4j.Element;

public class Relation {
	private final Element element;

	Relation(Element element) {
		this.element = element;
	}

	public String getName() {
		return element.attributeValue("name");
	}

	public String getDataType() {
		return element.attributeValue("dataType");
	}

	public int getScale() {
		return Integer.parseInt(element.attributeValue("scale", "0"));
	}

	public boolean isKeyRelation() {
		return "true".equals(element.attributeValue("key"));
	}

	public Object getExtAttributeValue(String namespace, String name) {
		return ModelUtils.getExtAttributeValue(element, namespace, name);
	}
}
