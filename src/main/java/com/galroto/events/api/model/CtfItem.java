/*
 * Event object that carries its own id and an array of linked items of the same type, so the links
 * can form a graph.
 */
package com.galroto.events.api.model;

public class CtfItem extends EventObject {

    private String ctfId;
    private CtfItem[] ctfAssociations;

	public String getCtfId() {
		return ctfId;
	}

	public void setCtfId(String ctfId) {
		this.ctfId = ctfId;
	}

	public CtfItem[] getCtfAssociations() {
		return ctfAssociations;
	}

	public void setCtfAssociations(CtfItem[] ctAssociations) {
		this.ctfAssociations = ctAssociations;
	}
	
}
