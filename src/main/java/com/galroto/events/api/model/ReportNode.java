/*
 * Tree node for a report, holding a property name and value, a parent link and a list of children.
 * Adding a child through the live list from getChildren does not set that child's parent, so
 * setParent must also be called. getLabel joins name and value for display, and getChild finds a
 * direct child by name.
 */
package com.galroto.events.api.model;

import com.galroto.events.Activator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReportNode {
	private String prop;
	private String propValue;
	private ReportNode parent;
	private List<ReportNode> children;
	
	public ReportNode(String propName, String propVal) {
		prop = propName;
		propValue = propVal;
		parent = null;
		// Starts as an empty list, so getChildren never returns null on a new node.
		children = new ArrayList<ReportNode>();
	}
	
	public List<ReportNode> getChildren() {
		return children;
	}
	
	public ReportNode getParent() {
		return parent;
	}
	
	public void setParent(ReportNode newParent) {
		parent = newParent;
	}
	
	public String getPropertyName() {
		return prop;
	}
	
	public void setPropertyName(String prop) {
		this.prop = prop;
	}
	
	public String getPropertyValue() {
		return propValue;
	}
	
	public void setPropertyValue(String propVal) {
		this.propValue = propVal;
	}
	
	/**
	 * A part counts only when Activator.isNullOrEmpty returns false for it. For example, "status"
	 * with "ok" gives "status = ok", a value alone gives "ok", and neither gives "".
	 */
	public String getLabel() {
		StringBuilder builder = new StringBuilder();
		boolean gotProp = !Activator.isNullOrEmpty(prop);
		boolean gotPropVal = !Activator.isNullOrEmpty(propValue);
		
		if (gotProp)
			builder.append(prop);
		
		if (gotPropVal) {
			if (gotProp)
				builder.append(" = ");
			
			builder.append(propValue);
		}
		
		return builder.toString();
	}
	
	/**
	 * Looks only at direct children, ignores case, and returns the first match; it returns null
	 * for a null name or when nothing matches.
	 */
	public ReportNode getChild(String prop) {
		if (prop == null || children == null || children.size() <= 0) {
			return null;
		}
			
		Iterator<ReportNode> iter = children.iterator();
		ReportNode rn;
		
		while (iter.hasNext()) {
			rn = iter.next();
			if (prop.equalsIgnoreCase(rn.getPropertyName())) {
				return rn;
			}
		}
		
		return null;
	}
}
