/*
 * Holds localized strings for the query wizard and its main page. When the class loads, NLS fills
 * each public static field from the key of the same name in the bundle named by BUNDLE_NAME.
 */
package com.galroto.events;

import org.eclipse.osgi.util.NLS;

/**
 * Centralized access to messages used in this plugin.
 * 
 */
public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.galroto.events.messages"; //$NON-NLS-1$

	public static String ReportingQueryWizard_0;

	public static String ReportingQueryWizard_1;

	public static String ReportingQueryWizard_2;

	public static String ReportingQueryWizardMainPage_0;

	public static String ReportingQueryWizardMainPage_1;

	public static String ReportingQueryWizardMainPage_2;

	public static String ReportingQueryWizardMainPage_3;

	public static String ReportingQueryWizardMainPage_4;

	public static String ReportingQueryWizardMainPage_5;

	public static String ReportingQueryWizardMainPage_6;

	public static String ReportingQueryWizardMainPage_7;

	public static String ReportingQueryWizardMainPage_8;

	public static String ReportingQueryWizardMainPage_9;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * No instances are made; the fields are read statically.
	 */
	private Messages() {
	}

}
