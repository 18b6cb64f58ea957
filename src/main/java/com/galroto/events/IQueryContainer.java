package com.galroto.events;

/**
 * This interface is for objects which can store queries.
 * 
 */
public interface IQueryContainer {

	/**
	 * Project ID and server URL together decide which stored queries belong to a container.
	 */
	public String getProjectId();
	public String getServerUrl();
}
