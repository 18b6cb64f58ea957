/*
 * Stand-in for the GalroTo Desktop host (not served by any registry): only what the plug-in calls.
 */
package com.galroto.desktop;

import org.eclipse.swt.graphics.Image;

/**
 * A node of the GalroTo site tree.
 */
public interface IGalroToSite {

	public IGalroToSite getParent();

	public String getText();

	public Image getImage();

	/**
	 * Returns the child nodes; with create set they are made when they do not exist yet.
	 */
	public IGalroToSite[] getChildren(boolean create);

	public boolean hasChildren();

	/**
	 * Drops the child nodes, so they are made anew when next asked for.
	 */
	public void refresh();
}
