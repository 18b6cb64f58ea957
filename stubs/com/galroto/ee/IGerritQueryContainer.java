/*
 * Stand-in for the GalroTo Desktop host (not served by any registry): only what the plug-in calls.
 */
package com.galroto.ee;

/**
 * A node that holds saved Gerrit queries.
 */
public interface IGerritQueryContainer {
}
