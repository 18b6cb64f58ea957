/*
 * Stand-in for the GalroTo Desktop host (not served by any registry): only what the plug-in calls.
 */
package com.galroto.ee;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageDataProvider;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;

/**
 * The TeamForge part of the host: its images, which are blank placeholders here, and the
 * child-site providers that plug-ins declare.
 */
public class Activator {

	private static Activator plugin = new Activator();
	private static List<IIntegratedAppChildSiteProvider> providers = new ArrayList<IIntegratedAppChildSiteProvider>();
	private ImageRegistry imageRegistry;

	public static Activator getDefault() {
		return plugin;
	}

	public static void addChildSiteProvider(IIntegratedAppChildSiteProvider provider) {
		providers.add(provider);
	}

	public static List<IIntegratedAppChildSiteProvider> getChildSiteProviders() {
		return providers;
	}

	public ImageRegistry getImageRegistry() {
		if (imageRegistry == null) {
			imageRegistry = new ImageRegistry() {
				public Image get(String key) {
					if (getDescriptor(key) == null) {
						put(key, getImageDescriptor(key));
					}
					return super.get(key);
				}
			};
		}
		return imageRegistry;
	}

	/**
	 * Every image is a blank 16x16 placeholder.
	 */
	public ImageDescriptor getImageDescriptor(String name) {
		final ImageData blank = new ImageData(16, 16, 1, new PaletteData(new RGB[] { new RGB(255, 255, 255), new RGB(0, 0, 0) }));
		blank.transparentPixel = 0;
		return ImageDescriptor.createFromImageDataProvider(new ImageDataProvider() {
			public ImageData getImageData(int zoom) {
				return zoom == 100 ? blank : null;
			}
		});
	}
}
