/*
 * Stand-in for the GalroTo Desktop host (not served by any registry): only what the plug-in calls.
 */
package com.galroto.ee;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.model.Query;

/**
 * A saved tracker query of a project.
 */
public class QuerySite extends AbstractSourceForgeSite {

	private Query query;

	public QuerySite(Query query, IGalroToSite parent) {
		this.query = query;
		this.text = query.getTitle();
		setParent(parent);
	}

	public Query getQuery() {
		return query;
	}
}
