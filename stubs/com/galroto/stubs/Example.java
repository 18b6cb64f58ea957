/*
 * The example that does the GalroTo Desktop host's part (the host is not served by any registry):
 * it starts the Events server stand-in, starts the plug-in, loads the sample TeamForge site,
 * registers what plugin.xml declares and opens the site tree.
 */
package com.galroto.stubs;

import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.Activator;
import com.galroto.ee.IIntegratedAppChildSiteProvider;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.stubs.events.EventsServer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Example {

	/**
	 * The Events server stand-in the sample site's Events application points at.
	 */
	public static EventsServer events;

	/**
	 * Starts everything and opens the site tree; the Events server listens on the given port, or
	 * on a free one for 0.
	 */
	public static GalroToSiteView open(Display display, int eventsPort) throws Exception {
		events = EventsServer.start(eventsPort, "/orc",
				new InputStreamReader(resource("/events-sample.json"), StandardCharsets.UTF_8));

		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("galroto-osgi").toString());
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		new com.galroto.events.Activator().start(framework.getBundleContext());

		String siteData = new String(resource("/teamforge-sample.json").readAllBytes(), StandardCharsets.UTF_8);
		SourceForgeSite site = SoapClient.createSite(new StringReader(siteData.replace("${EVENTS_URL}", events.getBaseUrl())));

		Document plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(resource("/plugin.xml"));
		NodeList providers = plugin.getElementsByTagName("provider");
		for (int i = 0; i < providers.getLength(); i++) {
			String providerClass = ((Element) providers.item(i)).getAttribute("class");
			Activator.addChildSiteProvider((IIntegratedAppChildSiteProvider) Class.forName(providerClass).getDeclaredConstructor().newInstance());
		}
		NodeList actions = plugin.getElementsByTagName("action");
		for (int i = 0; i < actions.getLength(); i++) {
			Element action = (Element) actions.item(i);
			String objectClass = ((Element) action.getParentNode()).getAttribute("objectClass");
			GalroToSiteView.addObjectAction(objectClass, action.getAttribute("label"), action.getAttribute("class"));
		}

		GalroToSiteView view = new GalroToSiteView(display, site);
		view.getShell().open();
		return view;
	}

	private static InputStream resource(String name) {
		return Example.class.getResourceAsStream(name);
	}

	public static void main(String[] args) throws Exception {
		Display display = Display.getDefault();
		GalroToSiteView view = open(display, Integer.getInteger("events.port", 8642));
		System.out.println("Events server stand-in at " + events.getBaseUrl());
		while (!view.getShell().isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		events.stop();
		System.exit(0);
	}
}
