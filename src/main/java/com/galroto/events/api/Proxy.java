package com.galroto.events.api;

import org.apache.commons.httpclient.HttpClient;

/**
 * Proxy settings for the Events client: the proxy host and port that each request goes through.
 */
public class Proxy {

	private String host;

	private int port;

	public Proxy(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * Routes every request of the given client through this proxy.
	 */
	public void setProxy(HttpClient client) {
		client.getHostConfiguration().setProxy(host, port);
	}
}
