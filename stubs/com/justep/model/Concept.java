/* Stand-in for the hosting platform's data model: a concept element of a model file and its relations. */
package com.justep.model;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class Concept {
	private final Element element;
	private final List<Relation> relations = new ArrayList<Relation>();

	Concept(Element element) {
		this.element = element;
		for (Element r : element.elements("relation")) {
			relations.add(new Relation(r));
		}
	}

	public String getName() {
		return element.attributeValue("name");
	}

	public List<Relation> getRelations() {
		return relations;
	}

	public List<Relation> getKeyRelations() {
		List<Relation> keys = new ArrayList<Relation>();
		for (Relation r : relations) {
			if (r.isKeyRelation()) {
				keys.add(r);
			}
		}
		return keys;
	}

	public Relation getRelation(String name) {
		for (Relation r : relations) {
			if (r.getName().equals(name)) {
				return r;
			}
		}
		return null;
	}

	public Object getExtAttributeValue(String namespace, String name) {
		return ModelUtils.getExtAttributeValue(element, namespace, name);
	}
}
