/*
 * Stand-in for the GalroTo Desktop host (not served by any registry): only what the plug-in calls.
 */
package com.galroto.ee.webclient;

import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.model.PlanningFolder;
import com.galroto.ee.model.Project;
import com.galroto.ee.model.Query;
import com.galroto.ee.model.Release;
import com.galroto.teamforge.api.Connection;
import com.galroto.teamforge.api.main.AssociationList;
import com.galroto.teamforge.api.main.AssociationRow;
import com.galroto.teamforge.api.pluggable.IntegratedAppClient;
import com.galroto.teamforge.api.pluggable.LinkPluggableComponentRow;
import com.galroto.teamforge.api.pluggable.PluggableComponentRow;
import com.galroto.teamforge.api.scm.CommitDO;
import com.galroto.teamforge.api.scm.RepositoryDO;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the TeamForge server through its client: it answers from the JSON data of one
 * site by looking the objects up.
 */
public class SoapClient {

	private static Map<SourceForgeSite, SoapClient> clients = new HashMap<SourceForgeSite, SoapClient>();

	/**
	 * The JSON data of a site.
	 */
	static class Data {
		Map<String, String> site;
		Project[] projects;
		PluggableComponentRow[] integratedApps;
		LinkPluggableComponentRow[] projectLinks;
		PlanningFolder[] planningFolders;
		Release[] releases;
		Query[] queries;
		Artifact[] artifacts;
		CommitDO[] commits;
		RepositoryDO[] repositories;
		AssociationRow[] associations;
	}

	private Data data;
	private Connection connection;
	private String sessionId = UUID.randomUUID().toString();

	private SoapClient(Data data) {
		this.data = data;
		this.connection = new Connection(new IntegratedAppClient(data.integratedApps, data.projectLinks));
	}

	/**
	 * Reads a site's data and returns the site, whose client then answers from it.
	 */
	public static SourceForgeSite createSite(Reader json) {
		Data data = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(json, Data.class);
		SourceForgeSite site = new SourceForgeSite(data.site.get("title"), data.site.get("siteUrl"), data.site.get("connectionUrl"), data.site.get("user"));
		clients.put(site, new SoapClient(data));
		return site;
	}

	public static SoapClient getSoapClient(SourceForgeSite site) {
		return clients.get(site);
	}

	public String getSessionId() {
		return sessionId;
	}

	public Connection getConnection() {
		return connection;
	}

	public Project[] getProjects() {
		return data.projects;
	}

	/**
	 * Returns the project's folders whose parent is the given folder, or its top folders for null.
	 */
	public List<PlanningFolder> getPlanningFolders(String projectId, String parentFolderId) {
		List<PlanningFolder> result = new ArrayList<PlanningFolder>();
		for (PlanningFolder folder : data.planningFolders) {
			if (folder.getProjectId().equals(projectId) && String.valueOf(folder.getParentFolderId()).equals(String.valueOf(parentFolderId))) {
				result.add(folder);
			}
		}
		return result;
	}

	public List<Release> getReleases(String projectId) {
		List<Release> result = new ArrayList<Release>();
		for (Release release : data.releases) {
			if (release.getProjectId().equals(projectId)) {
				result.add(release);
			}
		}
		return result;
	}

	public List<Query> getQueries(String projectId) {
		List<Query> result = new ArrayList<Query>();
		for (Query query : data.queries) {
			if (query.getProjectId().equals(projectId)) {
				result.add(query);
			}
		}
		return result;
	}

	/**
	 * Returns the folder's artifacts and, when recursive, those of all its sub-folders.
	 */
	public List<Artifact> getPlanningFolderArtifacts(String folderId, boolean recursive) throws RemoteException {
		List<Artifact> result = new ArrayList<Artifact>();
		for (Artifact artifact : data.artifacts) {
			if (folderId.equals(artifact.getPlanningFolderId())) {
				result.add(artifact);
			}
		}
		if (recursive) {
			for (PlanningFolder folder : data.planningFolders) {
				if (folderId.equals(folder.getParentFolderId())) {
					result.addAll(getPlanningFolderArtifacts(folder.getId(), true));
				}
			}
		}
		return result;
	}

	public List<Artifact> getReportedReleaseArtifacts(String releaseId) throws RemoteException {
		return getReleaseArtifacts(releaseId, false);
	}

	public List<Artifact> getResolvedReleaseArtifacts(String releaseId) throws RemoteException {
		return getReleaseArtifacts(releaseId, true);
	}

	private List<Artifact> getReleaseArtifacts(String releaseId, boolean resolved) {
		List<Artifact> result = new ArrayList<Artifact>();
		for (Artifact artifact : data.artifacts) {
			if (releaseId.equals(resolved ? artifact.getResolvedReleaseId() : artifact.getReportedReleaseId())) {
				result.add(artifact);
			}
		}
		return result;
	}

	/**
	 * Returns the artifacts of the query's tracker.
	 */
	public List<Artifact> getTrackerArtifacts(Query query) throws RemoteException {
		List<Artifact> result = new ArrayList<Artifact>();
		for (Artifact artifact : data.artifacts) {
			if (query.getTrackerId().equals(artifact.getTrackerId())) {
				result.add(artifact);
			}
		}
		return result;
	}

	public CommitDO getCommitData(String commitId) throws RemoteException {
		for (CommitDO commit : data.commits) {
			if (commit.getId().equals(commitId)) {
				return commit;
			}
		}
		throw new RemoteException("No commit with id " + commitId);
	}

	public RepositoryDO getRepositoryData(String repositoryId) throws RemoteException {
		for (RepositoryDO repository : data.repositories) {
			if (repository.getId().equals(repositoryId)) {
				return repository;
			}
		}
		throw new RemoteException("No repository with id " + repositoryId);
	}

	/**
	 * Returns the associations the object is the origin or the target of.
	 */
	public AssociationList getAssociationList(String objectId) throws RemoteException {
		List<AssociationRow> result = new ArrayList<AssociationRow>();
		for (AssociationRow row : data.associations) {
			if (objectId.equals(row.getOriginId()) || objectId.equals(row.getTargetId())) {
				result.add(row);
			}
		}
		return new AssociationList(result.toArray(new AssociationRow[result.size()]));
	}
}
