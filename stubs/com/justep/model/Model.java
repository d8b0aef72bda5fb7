/* Stand-in for the hosting platform's data model: the root element of a model file read by ModelUtils. */
package com.justep.model;

import org.dom4j.Element;

public class Model {
	private final Element root;

	Model(Element root) {
		this.root = root;
	}

	Element getRoot() {
		return root;
	}

	public Concept getUseableConcept(String name) {
		for (Element e : root.elements("concept")) {
			if (e.attributeValue("name").equals(name)) {
				return new Concept(e);
			}
		}
		return null;
	}
}
