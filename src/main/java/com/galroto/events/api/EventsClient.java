/*
 * Sends reporting queries to an events API over HTTP POST and turns the JSON replies into activity
 * model objects or into a generic report tree. getClient caches one client per host and user. Each
 * client holds an HttpClient on a pooled connection manager and sends its session key as a header
 * on every request. The API base URL is built on the first request. If no version was given, a
 * one-item query is posted to version 2, and version 1 is used if that probe fails. The chosen
 * version then decides whether getActivities reads the reply in the V1 or V2 layout. Parsing
 * branches on each item's "_type" into per-type populate methods, which share
 * populateActivityInfo, readActivityStatus, getId and the date parser.
 */
package com.galroto.events.api;

import com.galroto.desktop.Activator;
import com.galroto.events.api.model.Activities;
import com.galroto.events.api.model.ActivityStatus;
import com.galroto.events.api.model.ActivitySummary;
import com.galroto.events.api.model.BuildSummary;
import com.galroto.events.api.model.CommitSummary;
import com.galroto.events.api.model.CtfItem;
import com.galroto.events.api.model.CustomSummary;
import com.galroto.events.api.model.Link;
import com.galroto.events.api.model.PathChange;
import com.galroto.events.api.model.ReportNode;
import com.galroto.events.api.model.ReviewRequestSummary;
import com.galroto.events.api.model.ReviewedFile;
import com.galroto.events.api.model.SourceDisplayData;
import com.galroto.events.api.model.TestResults;
import com.galroto.events.api.model.WorkItemSummary;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.apache.axis.utils.StringUtils;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

public class EventsClient {
	
	/**
	 * Cache of clients keyed by host URL plus "." plus user name, filled and read only through
	 * getClient.
	 */
	private static Map<String, EventsClient> clients = new HashMap<String, 
			EventsClient>();
	
	private static final String DEFAULT_API_PATH = "api";
	
	private static final String DEFAULT_API_VERSION = "1";
	
	/**
	 * Request header that carries the session key on every POST, including the version probe in
	 * testVersion.
	 */
	private static final String HEADER__EVENTS_SESSION = "X-Orchestrate-Session";
	
	private static final String API_PATH_REPORTING = "reporting";
	
	/**
	 * Timeout in milliseconds (30 seconds by default), shared by all instances. It is read when a
	 * client is built and again on every POST, so a new value reaches existing clients'
	 * per-request read timeout on their next call.
	 */
	private static int socketTimeout = 30 * 1000;

	/**
	 * Changes only the shared value. Existing clients pick it up per request in post and
	 * testVersion; changeSocketTimeout also pushes it into their connection manager.
	 */
	public static void setSocketTimeout(int socketTimeout) {
		EventsClient.socketTimeout = socketTimeout;
	}

	public static EventsClient getClient(
			Proxy proxy,
			String hostUrl,
			String user,
			String sessionKey) {
		
		// The same host and user always map to one cached instance, so callers share its
		// HttpClient, cookies and detected API version.
		String clientKey = hostUrl + "." + user;
		EventsClient client = clients.get(clientKey);
		
		if (client!=null) {
			// A cached client only gets the new session key; the proxy argument is used only when
			// a client is first created.
			client.setSessionKey(sessionKey);
		} else {
			client = new EventsClient(proxy, hostUrl, user, sessionKey);
			clients.put(clientKey, client);
		}
		return client;
	}
	
	private Proxy proxySettings;

	private String hostUrl;

	private String user;

	private String sessionKey;
	
	/**
	 * Base URL ending in "/", built lazily by getApiUrl(); setApiVersion resets it to null so that
	 * the next request rebuilds it.
	 */
	private String apiUrl;
	
	/**
	 * Null or empty means "not known yet", and getVersion will probe the server on the next
	 * getApiUrl call.
	 */
	private String apiVersion;

	private HttpClient client;

	public EventsClient(Proxy proxySettings, String hostUrl, String user,
			String sessionKey) {
		this(proxySettings, hostUrl, user, sessionKey, null);
	}
	
	public EventsClient(Proxy proxySettings, String hostUrl, String user,
			String sessionKey, String version) {
		this.proxySettings = proxySettings;
		this.hostUrl = hostUrl;
		this.user = user;
		this.sessionKey = sessionKey;
		
	    
	    // Need to check if the host url already contains '/api/#'
	    String apiUrlPath = new StringBuilder(DEFAULT_API_PATH).append("/").append((version == null) ? "" : version).toString();
	    // Strips any "api/<version>" suffix so hostUrl holds only the server root that getApiUrl
	    // appends to. With a null version the search string is "api/", so a host such as
	    // "host/api/1" is cut back to "host/".
	    if (this.hostUrl.contains(apiUrlPath)) {
	    	this.hostUrl = this.hostUrl.substring(0, this.hostUrl.indexOf(apiUrlPath));
	    }

	    setApiVersion(version);
	    
	    // The connection manager holds at most 20 connections in total and lets the instance serve
	    // concurrent requests; both socket and connect timeouts take the shared value at
	    // construction time.
	    MultiThreadedHttpConnectionManager httpConnectionManager = new MultiThreadedHttpConnectionManager();
	    httpConnectionManager.getParams().setMaxTotalConnections( 20 );
	    httpConnectionManager.getParams().setSoTimeout( socketTimeout );
	    httpConnectionManager.getParams().setConnectionTimeout( socketTimeout );
	    
		client = new HttpClient(httpConnectionManager);
	    client.getHttpConnectionManager().getParams().setSoTimeout( socketTimeout );
	    client.getHttpConnectionManager().getParams().setConnectionTimeout( socketTimeout );

	    // Proxy settings are applied once here; changing them later requires a new client (clone
	    // reuses the same Proxy object).
	    if( proxySettings != null ) {
	    	proxySettings.setProxy( this.client );
	    }
	}
	
	/**
	 * Reapplies the current shared timeout to this client's connection manager and client
	 * parameters, for use after setSocketTimeout.
	 */
	public void changeSocketTimeout() {
	    client.getHttpConnectionManager().getParams().setSoTimeout( socketTimeout );
	    client.getHttpConnectionManager().getParams().setConnectionTimeout( socketTimeout );
	    client.getParams().setSoTimeout( socketTimeout );
	}

	public void setSessionKey(String newSessionKey) {
		sessionKey = newSessionKey;
	}

	public String getSessionKey() {
		return sessionKey;
	}
	
	public String getApiVersion() {
		return apiVersion;
	}
	
	/**
	 * Updates the version only when it really changes, compared without regard to case. Clearing
	 * apiUrl makes the next getApiUrl rebuild the URL. If the new version is null, that call also
	 * re-probes the server through getVersion. Setting null when the version is already null does
	 * nothing.
	 */
	public void setApiVersion(String newVersion) {
		
		if (this.apiVersion != null || newVersion != null)
		{
			if ((this.apiVersion != null && newVersion == null) ||
					(this.apiVersion == null)||
					(!this.apiVersion.equalsIgnoreCase(newVersion)))
			{
				this.apiVersion = newVersion;
				this.apiUrl = null; //Should change the URL as well.
			}
		}	
		
	}
	
	/**
	 * run() posts the query; by the time it returns, getApiUrl has fixed apiVersion, either as
	 * given or by probing. The reply is then read as V1 only when the version equals "1" (ignoring
	 * case); any other value is read as V2.
	 */
	public Activities getActivities(String query) throws Exception {
		Activities result = new Activities();
		String jsonStr = run(query);
		
		JsonParser jsonParser = new JsonParser();
		JsonElement contentJson = jsonParser.parse(jsonStr);
		if (contentJson != null) {
			boolean isV1 = apiVersion != null &&
				    	   apiVersion.equalsIgnoreCase("1");
			
			if (isV1) {
				parseActivitiesV1(result, contentJson);
			} else { //V2
				// Expecting it to be a JSON object
				JsonObject rootJObj = contentJson.getAsJsonObject();
				// In V2 the server's "count" is read first, but it is overwritten below whenever
				// "items" is present, so the result's count reflects the parsed items rather than
				// the server total.
				JsonElement countJElement = rootJObj.get("count");
				if (countJElement != null &&
						countJElement.isJsonPrimitive()) {
					result.setCount(countJElement.getAsInt());
				}
				
				JsonElement itemsJElement = rootJObj.get("items");
				if (itemsJElement != null) {
					if (itemsJElement.isJsonArray()) {
						//Flat list of items
						ActivitySummary [] items = getActivitySummaries(itemsJElement);
						result.setItems(items);
						result.setCount((items == null) ? 0 : items.length);
					} else if (itemsJElement.isJsonObject()) {
						//Grouped queries
						Map<Object, ActivitySummary[]> groupedItems = new HashMap<Object, ActivitySummary []>();
						JsonObject contentJObj = itemsJElement.getAsJsonObject();
						int itemCount = 0;
						Set<Map.Entry<String, JsonElement>> entries = contentJObj.entrySet();
						for (Map.Entry<String, JsonElement> entry : entries) {
							String key = entry.getKey();
							if (!groupedItems.containsKey(key)) {
								ActivitySummary [] items = getActivitySummaries(entry.getValue());
								if (items != null) {								
									groupedItems.put(key, items);
									itemCount += items.length;
								}
							}
						}
						result.setGroupedItems(groupedItems);
						result.setCount(itemCount);
					}
				}
				
				// Source display data and work item URLs are always set, as possibly empty maps,
				// even when the reply lacks those keys.
				JsonElement srcDisplayDataElement = rootJObj.get("source_display_data");			
				result.setSourceDisplayData(getSourceDisplayData(srcDisplayDataElement));
				
				JsonElement wiUrlsDataElement = rootJObj.get("work_item_urls");			
				result.setWorkItemUrls(getWorkItemUrls(wiUrlsDataElement));
			}
		}
		return result;
	}
	
	/**
	 * The V1 reply has no wrapper object. The root object is taken as groups, keeping the server's
	 * key order. An array or JSON null is taken as a flat list, where null yields an empty array.
	 * A bare primitive sets nothing, so count and items keep the defaults of a new Activities.
	 */
	private void parseActivitiesV1(Activities repo, JsonElement elmnt)  throws Exception {
		 if (elmnt.isJsonObject()) {
			 Map<Object, ActivitySummary []> activities = new LinkedHashMap<Object, ActivitySummary []>();
			 int itemCount = 0;
			 
			 JsonObject contentJObj = elmnt.getAsJsonObject();
			 Set<Map.Entry<String, JsonElement>> entries = contentJObj.entrySet();
			 for (Map.Entry<String, JsonElement> entry : entries) {
				 String key = entry.getKey();
				 
				 if (!activities.containsKey(key)) {
					 ActivitySummary [] items = getActivitySummaries(entry.getValue());
					 if (items != null) {								
						 activities.put(key, items);
						 itemCount += items.length;
					 }
				 }
			 }
			 repo.setGroupedItems(activities); 
			 repo.setCount(itemCount);
		 } else if (!elmnt.isJsonPrimitive()) {
			 ActivitySummary [] items = getActivitySummaries(elmnt); 
			 repo.setItems(items);
			 repo.setCount((items == null) ? 0 : items.length);
		 }
	}
	
	/**
	 * Returns only the flat item list; results of a grouped query are available through
	 * getGroupedActivitySummaries instead.
	 */
	public ActivitySummary[] getActivitySummaries(String query) throws Exception {
		Activities activities = getActivities(query);
		return activities.getItems();
	}
	
	
	/**
	 * Never returns null: a missing or non-array element gives an empty array. Each array element
	 * must be an object with a "_type" key. The matching summary class is built and filled by its
	 * populate method, and element order is kept.
	 */
	private ActivitySummary[] getActivitySummaries(JsonElement jsonActivityArray) throws Exception {
		List<ActivitySummary> activities = new ArrayList<ActivitySummary>();
		
		if ((jsonActivityArray != null) && jsonActivityArray.isJsonArray()) {
			JsonArray jsonArray = jsonActivityArray.getAsJsonArray();
		
			for (JsonElement jsonElement : jsonArray) {
				JsonObject jsonObject = jsonElement.getAsJsonObject();

				String type = jsonObject.get("_type").getAsString();
				if (type != null) {
					ActivitySummary activity = null;
					if (type.equals("BuildSummary")) {
						BuildSummary build = new BuildSummary();
						populateBuildInfo(build, jsonObject);
						activity = build;
					} else if (type.equals("WorkItemSummary")) {
						// Unlike the other summary types, the work item is constructed with the
						// type string itself.
						WorkItemSummary workItem = new WorkItemSummary(type);
						populateWorkItemInfo(workItem, jsonObject);
						activity = workItem;
					} else if (type.equals("CommitSummary")) {
						CommitSummary commit = new CommitSummary();
						populateCommitInfo(commit, jsonObject);
						activity = commit;
					} else if (type.equals("ReviewRequestSummary")) {
						ReviewRequestSummary review = new ReviewRequestSummary();
						populateReviewRequestInfo(review, jsonObject);
						activity = review;
					} else if (type.equals("CustomSummary")) {
						CustomSummary custom = new CustomSummary();
						populateCustomInfo(custom, jsonObject);
						activity = custom;
					}
						
					if (activity != null) {	
						activities.add(activity);
					}
				} 
			}
		}
		ActivitySummary[] array = new ActivitySummary[activities.size()];
		activities.toArray(array);
		return array;
	}
	
	public Map<Object, ActivitySummary []> getGroupedActivitySummaries(String query) throws Exception {
		Activities activities = getActivities(query);
		return activities.getGroupedItems();
	}
	
	/**
	 * Common fields come first from populateActivityInfo, then build-specific ones. Status comes
	 * from readActivityStatus and accepts either the nested or the flat layout.
	 */
	private void populateBuildInfo(BuildSummary build, JsonObject jsonObj) {
		populateActivityInfo(build, jsonObj);
		
		JsonElement propElmt = jsonObj.get("build_url");
		if (propElmt != null && !propElmt.isJsonNull()) {
			build.setBuildUrl(propElmt.getAsString());
		}
		
		propElmt = jsonObj.get("duration");
		if (propElmt != null && !propElmt.isJsonNull()) {
			build.setDuration(propElmt.getAsInt());
		}
		
		propElmt = jsonObj.get("remote_id");
		if (propElmt != null && !propElmt.isJsonNull()) {
			build.setRemoteId(propElmt.getAsString());
		}
		
		ActivityStatus status = readActivityStatus(jsonObj);
		build.setStatus(status);
		
		TestResults testResults = null;
		propElmt = jsonObj.get("test_results");
		// The nested "test_results" object is preferred. The flat "test_results_*" fields are read
		// only when it is absent or not an object.
		if (propElmt != null && propElmt.isJsonObject()) {
			JsonObject testResultsObject = propElmt.getAsJsonObject();
			
			if (testResultsObject != null) {
				testResults = new TestResults();
				
				propElmt = testResultsObject.get("failed_count");
				if (propElmt != null && !propElmt.isJsonNull()) {
					testResults.setFailedCount(propElmt.getAsInt());
				}
				
				propElmt = testResultsObject.get("ignored_count");
				if (propElmt != null && !propElmt.isJsonNull()) {
					testResults.setIgnoredCount(propElmt.getAsInt());
				}
				
				propElmt = testResultsObject.get("passed_count");
				if (propElmt != null && !propElmt.isJsonNull()) {
					testResults.setPassedCount(propElmt.getAsInt());
				}
				
				propElmt = testResultsObject.get("url");
				if (propElmt != null && !propElmt.isJsonNull()) {
					testResults.setUrl(propElmt.getAsString());
				}
			}
		} else {
			//Fall back to the flat test result fields
			propElmt = jsonObj.get("test_results_url");
			// In the flat layout a URL is required: without "test_results_url" the counts are
			// ignored and test results stay null.
			if (propElmt != null && propElmt.isJsonPrimitive()) {
				testResults = new TestResults();
				
				testResults.setUrl(propElmt.getAsString());
				
				propElmt = jsonObj.get("test_results_failed_count");
				if (propElmt != null && propElmt.isJsonPrimitive()) {
					testResults.setFailedCount(propElmt.getAsInt());
				}
				
				propElmt = jsonObj.get("test_results_ignored_count");
				if (propElmt != null && propElmt.isJsonPrimitive()) {
					testResults.setIgnoredCount(propElmt.getAsInt());
				}
				
				propElmt = jsonObj.get("test_results_passed_count");
				if (propElmt != null && propElmt.isJsonPrimitive()) {
					testResults.setPassedCount(propElmt.getAsInt());
				}
			}
		}
		
		// Set even when null, so a build without any test data ends with null test results.
		build.setTestResults(testResults);
	}
	

	private void populateCommitInfo(CommitSummary commit, JsonObject jsonObj) {
		populateActivityInfo(commit, jsonObj);
		
		// The linked tracker item is parsed recursively by getAsCtfItem and is null when the item
		// has no usable id.
		JsonElement propElmt = jsonObj.get("ctf_item");
		commit.setCtfItem(getAsCtfItem(propElmt));
		
		propElmt = jsonObj.get("created_by");
		if (propElmt != null && propElmt.isJsonPrimitive()) {
			commit.setCreatedBy(propElmt.getAsString());
		}
		
		propElmt = jsonObj.get("message");
		if (propElmt != null && propElmt.isJsonPrimitive()) {
			commit.setMessage(propElmt.getAsString());
		}
		
		propElmt = jsonObj.get("path_changes");
		// Null when "path_changes" is missing, not an array, or has no object elements.
		commit.setPathChanges(getAsPathChangeArray(propElmt));
		
		propElmt = jsonObj.get("revision_number");
		if (propElmt != null && propElmt.isJsonPrimitive()) {
			commit.setRevisionNumber(propElmt.getAsString());
		}
	}
	
	private void populateReviewRequestInfo(ReviewRequestSummary review, JsonObject jsonObj) {
		populateActivityInfo(review, jsonObj);
		
		JsonElement propElmt = jsonObj.get("created_by");
		if (propElmt != null && propElmt.isJsonPrimitive()) {
			review.setCreatedBy(propElmt.getAsString());
		}
		
		
		propElmt = jsonObj.get("link");
		if (propElmt != null && propElmt.isJsonPrimitive()) {
			review.setLink(propElmt.getAsString());
		}
		
		propElmt = jsonObj.get("remote_id");
		if (propElmt != null && propElmt.isJsonPrimitive()) {
			review.setRemoteId(propElmt.getAsString());
		}
		
		propElmt = jsonObj.get("reviewed_files");
		// Null when "reviewed_files" is missing, not an array, or has no object elements.
		review.setReviewedFiles(getAsReviewedFileArray(propElmt));
		
		ActivityStatus status = readActivityStatus(jsonObj);
		review.setStatus(status);
		
		propElmt = jsonObj.get("summary");
		if (propElmt != null && propElmt.isJsonPrimitive()) {
			review.setSummary(propElmt.getAsString());
		}
	}

	/**
	 * Most fields here are read whenever the key is present and not JSON null; only
	 * "creation_time" additionally requires a primitive, since it goes through the date parser.
	 */
	private void populateWorkItemInfo(WorkItemSummary workItem, JsonObject jsonObj) {
		populateActivityInfo(workItem, jsonObj);
		
		JsonElement propElmt = jsonObj.get("assigned_to");
		if (propElmt != null && !propElmt.isJsonNull()) {
			workItem.setAssignedTo(propElmt.getAsString());
		}
		
		propElmt = jsonObj.get("closed");
		if (propElmt != null && !propElmt.isJsonNull()) {
			workItem.setClosed(propElmt.getAsBoolean());
		}
		
		propElmt = jsonObj.get("created_by");
		if (propElmt != null && !propElmt.isJsonNull()) {
			workItem.setCreatedBy(propElmt.getAsString());
		}
		
		propElmt = jsonObj.get("creation_time");
		if (propElmt != null && propElmt.isJsonPrimitive()) {
			try {
				workItem.setCreationTime(parse(
						propElmt.getAsString()));
			} catch (ParseException e) {
				// A bad timestamp is reported through Activator.handleError and the field is left
				// unset, so one bad date does not abort parsing of the whole reply.
				Activator.handleError(e);
			}
		}
		
		propElmt = jsonObj.get("deleted");
		if (propElmt != null && !propElmt.isJsonNull()) {
			workItem.setDeleted(propElmt.getAsBoolean());
		}
		
		propElmt = jsonObj.get("description");
		if (propElmt != null && !propElmt.isJsonNull()) {
			workItem.setDescription(propElmt.getAsString());
		}
		
		propElmt = jsonObj.get("pipeline_id");
		if (propElmt != null && !propElmt.isJsonNull()) {
			workItem.setPipelineId(propElmt.getAsString());
		}
		
		propElmt = jsonObj.get("priority");
		if (propElmt != null && !propElmt.isJsonNull()) {
			workItem.setPriority(propElmt.getAsInt());
		}
		
		propElmt = jsonObj.get("remote_id");
		if (propElmt != null && !propElmt.isJsonNull()) {
			workItem.setRemoteId(propElmt.getAsString());
		}
		
		propElmt = jsonObj.get("remote_status_id");
		if (propElmt != null && !propElmt.isJsonNull()) {
			workItem.setRemoteStatusId(propElmt.getAsString());
		}

		propElmt = jsonObj.get("summary");
		if (propElmt != null && !propElmt.isJsonNull()) {
			workItem.setSummary(propElmt.getAsString());
		}
	}
	
	private void populateCustomInfo(CustomSummary activity, JsonObject jsonObj) {
		populateActivityInfo(activity, jsonObj);
		
		JsonElement propElmt = jsonObj.get("created_by");
		if (propElmt != null && propElmt.isJsonPrimitive()) {
			activity.setCreatedBy(propElmt.getAsString());
		}
		
		propElmt = jsonObj.get("description");
		if (propElmt != null && propElmt.isJsonPrimitive()) {
			activity.setDescription(propElmt.getAsString());
		}
		
		propElmt = jsonObj.get("remote_id");
		if (propElmt != null && propElmt.isJsonPrimitive()) {
			activity.setRemoteId(propElmt.getAsString());
		}
		
		// "link_to" may be a plain URL string or an array of [url, label]; extra array entries
		// after the label are ignored, and an empty array sets nothing.
		propElmt = jsonObj.get("link_to");
		if (propElmt != null) {
			if (propElmt.isJsonArray()) {
				JsonArray linkToArr = propElmt.getAsJsonArray();
				if (linkToArr.size() > 0) {
					JsonElement urlToken = linkToArr.get(0);
					if (urlToken.isJsonPrimitive()) {
						activity.setLinkToURL(urlToken.getAsString());
					}
					
					if (linkToArr.size() > 1) {
						JsonElement labelToken = linkToArr.get(1);
						if (labelToken.isJsonPrimitive()) {
							activity.setLinkToLabel(labelToken.getAsString());
						}
					}
				}
			} else if (propElmt.isJsonPrimitive()) {
				activity.setLinkToURL(propElmt.getAsString());
			}
		}
		
	}
	
	/**
	 * Fields shared by every summary type. Each populate method calls this first, then adds its
	 * own fields on top.
	 */
	private void populateActivityInfo(ActivitySummary activity, JsonObject jsonObj) {
		
		// The id comes from "id" or, failing that, from "_id"; see getId.
		activity.setId(getId(jsonObj));

		JsonElement propElmt = jsonObj.get("settled");
		if (propElmt != null && !propElmt.isJsonNull()) {
			activity.setSettled(propElmt.getAsBoolean());
		}

		propElmt = jsonObj.get("source_id");
		if (propElmt != null && !propElmt.isJsonNull()) {
			activity.setSourceId(propElmt.getAsString());
		}
		
		propElmt = jsonObj.get("opaque_id");
		if (propElmt != null && !propElmt.isJsonNull()) {
			activity.setOpaqueId(propElmt.getAsString());
		}
		
		propElmt = jsonObj.get("associated_ctf_ids");
		// Non-primitive entries in the id arrays are skipped, so the stored array may be shorter
		// than the JSON one; a missing key leaves the field unset rather than empty.
		if ((propElmt != null) && propElmt.isJsonArray()) {
			ArrayList<String> ids = new ArrayList<String>();
			JsonArray idJsonArray = propElmt.getAsJsonArray();			
			for (JsonElement idElmnt : idJsonArray) {
				if (idElmnt.isJsonPrimitive()) {
					String ctfId= idElmnt.getAsString();
					ids.add(ctfId);
				}
			}
			String[] idArray = new String[ids.size()];
			ids.toArray(idArray);
			activity.setAssociatedCtfIds(idArray);
		}
		
		propElmt = jsonObj.get("associated_activity_summary_ids");
		if ((propElmt != null) && propElmt.isJsonArray()) {
			ArrayList<String> ids = new ArrayList<String>();
			JsonArray idJsonArray = propElmt.getAsJsonArray();			
			for (JsonElement idElmnt : idJsonArray) {
				if (idElmnt.isJsonPrimitive()) {
					String activityId= idElmnt.getAsString();
					ids.add(activityId);
				}
			}
			String[] idArray = new String[ids.size()];
			ids.toArray(idArray);
			activity.setAssociatedActivitySummaryIds(idArray);
		}
		
		// Each of the three timestamps is parsed separately, so a failure in one is reported and
		// the others are still set.
		propElmt = jsonObj.get("created_at");
		if (propElmt != null && propElmt.isJsonPrimitive()) {
			try {
				activity.setCreatedAt(parse(
						propElmt.getAsString()));
			} catch (ParseException e) {
				Activator.handleError(e);
			}
		}
		
		propElmt = jsonObj.get("time_created");
		if (propElmt != null && propElmt.isJsonPrimitive()) {
			try {
				activity.setTimeCreated(parse(
						propElmt.getAsString()));
			} catch (ParseException e) {
				Activator.handleError(e);
			}
		}
		
		propElmt = jsonObj.get("updated_at");
		if (propElmt != null && propElmt.isJsonPrimitive()) {
			try {
				activity.setUpdatedAt(parse(
						propElmt.getAsString()));
			} catch (ParseException e) {
				Activator.handleError(e);
			}
		}
		
		propElmt = jsonObj.get("source_association_key");
		if (propElmt != null && !propElmt.isJsonNull() &&
				propElmt.isJsonPrimitive()) {
			activity.setSourceAssociationKey(propElmt.getAsString());
		}
	}
	
	/**
	 * Posts to the "reporting" endpoint without a trailing slash and with retry off, so a 401
	 * surfaces as an exception whose message is the response body.
	 */
	public String run(String activityQuery)  throws Exception{
		return this.post(API_PATH_REPORTING, activityQuery, false, false);
	}
	
	/**
	 * Returns null unless the object has a non-empty id. Associations are parsed by the same
	 * method recursively, and association entries without an id are left out.
	 */
	private CtfItem getAsCtfItem(JsonElement ctfItemJsonElement) {
		CtfItem result = null;
		if (ctfItemJsonElement != null && ctfItemJsonElement.isJsonObject()) {
			JsonObject ctfItemObj = ctfItemJsonElement.getAsJsonObject();
			
			String id = getId(ctfItemObj);
			if (id != null && !id.isEmpty()) {
				result = new CtfItem();
				result.setId(id);
				
				JsonElement propElmt = ctfItemObj.get("ctf_id");  //Fall back to "item_id" when "ctf_id" is missing
				// The fallback to "item_id" happens only when the "ctf_id" key is absent. A
				// "ctf_id" holding JSON null is non-null here, fails the primitive check and
				// leaves the tracker id unset.
				if (propElmt == null) {
					propElmt = ctfItemObj.get("item_id");
				}
				if (propElmt != null && propElmt.isJsonPrimitive()) {
					result.setCtfId(propElmt.getAsString());
				}
				
				propElmt = ctfItemObj.get("ctf_associations");
				if (propElmt!= null && propElmt.isJsonArray()) {
					ArrayList<CtfItem> associations = new ArrayList<CtfItem>();
					JsonArray associationJsonArray = propElmt.getAsJsonArray();
					
					for (JsonElement associationElmnt : associationJsonArray) {
						CtfItem association = getAsCtfItem(associationElmnt);
						if (association != null) {
							associations.add(association);
						}
					}
					CtfItem[] associationArray = new CtfItem[associations.size()];
					associations.toArray(associationArray);						
					result.setCtfAssociations(associationArray);
					
				}
				
				
			}
			
		}		
		return result;
	}
	
	/**
	 * Returns null for a null object or when no primitive id is found. If "id" is present but
	 * holds JSON null, that element is kept, "_id" is not consulted, and the result is null.
	 */
	private String getId(JsonObject jObj) {
		JsonElement propElmt = null;
		if (jObj != null) {
			if (jObj.has("id")) {  //Prefer "id", fall back to "_id".
				propElmt = jObj.get("id");
			}
			if (propElmt == null) {
				propElmt = jObj.get("_id");
			}
		}
		if (propElmt != null && propElmt.isJsonPrimitive()) {
			return propElmt.getAsString();
		}
		return null;
	}
	
	/**
	 * Accepts the nested layout {"status": {"type": ..., "name": ...}} first. Otherwise it uses
	 * flat "status_type" with an optional "status_name", which may give a status with a null name.
	 * Returns null when neither layout is present.
	 */
	private ActivityStatus readActivityStatus(JsonObject activitySummaryJsonObj) {
		ActivityStatus status = null;
		
		JsonElement propElmt = activitySummaryJsonObj.get("status");
		if (propElmt != null && propElmt.isJsonObject()) {
			JsonObject statusObject = propElmt.getAsJsonObject();

			// In the nested layout both "type" and "name" must be present in the status object.
			String statusType = statusObject.get("type").getAsString();
			String statusName = statusObject.get("name").getAsString();
			
			status = new ActivityStatus(statusType, statusName);
		}
		
		if (status == null) {
			propElmt = activitySummaryJsonObj.get("status_type");
			if (propElmt != null && propElmt.isJsonPrimitive()) {
				String statusType = propElmt.getAsString();
				String statusName = null;
				
				propElmt = activitySummaryJsonObj.get("status_name");
				if (propElmt != null && propElmt.isJsonPrimitive()) {
					statusName = propElmt.getAsString();
				}
				
				status = new ActivityStatus(statusType, statusName);
			}				
		}
		return status;
	}
	
	/**
	 * Only object elements become path changes; each one's id, path and type are copied when they
	 * are primitives.
	 */
	private PathChange[] getAsPathChangeArray(JsonElement pathChangesJsonElement) {
		PathChange [] result = null;
		if (pathChangesJsonElement != null && pathChangesJsonElement.isJsonArray()) {
			List<PathChange> pathChanges = new ArrayList<PathChange>();
			
			JsonArray  pathChangesJsonArray = pathChangesJsonElement.getAsJsonArray();
			
			for (JsonElement pathChangeElement : pathChangesJsonArray) {
				if (pathChangeElement.isJsonObject()) {
					JsonObject pathChangeObj = pathChangeElement.getAsJsonObject();
					
					PathChange pathChange = new PathChange();
					
					JsonElement propElmt = pathChangeObj.get("id");
					if (propElmt != null && propElmt.isJsonPrimitive()) {
						pathChange.setId(propElmt.getAsString());
					}
					
					propElmt = pathChangeObj.get("path");
					if (propElmt != null && propElmt.isJsonPrimitive()) {
						pathChange.setPath(propElmt.getAsString());
					}
					
					propElmt = pathChangeObj.get("type");
					if (propElmt != null && propElmt.isJsonPrimitive()) {
						pathChange.setType(propElmt.getAsString());
					}
					
					pathChanges.add(pathChange);
				}
						
			}
			
			// An array with no usable entries yields null rather than an empty array, the same
			// convention as getAsReviewedFileArray.
			if (pathChanges.size() > 0) {
				result = new PathChange[pathChanges.size()];
				pathChanges.toArray(result);
			}
		}
		return result;
	}
	
	private ReviewedFile[] getAsReviewedFileArray(JsonElement reviewedFilesJsonElement) {
		ReviewedFile [] result = null;
		if (reviewedFilesJsonElement != null && reviewedFilesJsonElement.isJsonArray()) {
			List<ReviewedFile> reviewedFiles = new ArrayList<ReviewedFile>();
			
			JsonArray  reviewedFilesJsonArray = reviewedFilesJsonElement.getAsJsonArray();
			
			for (JsonElement reviewedFileElement : reviewedFilesJsonArray) {
				if (reviewedFileElement.isJsonObject()) {
					JsonObject reviewedFileObj = reviewedFileElement.getAsJsonObject();
					
					ReviewedFile reviewedFile = new ReviewedFile();
					
					JsonElement propElmt = reviewedFileObj.get("id");
					if (propElmt != null && propElmt.isJsonPrimitive()) {
						reviewedFile.setId(propElmt.getAsString());
					}
					
					propElmt = reviewedFileObj.get("file");
					if (propElmt != null && propElmt.isJsonPrimitive()) {
						reviewedFile.setFile(propElmt.getAsString());
					}
					
					propElmt = reviewedFileObj.get("repository_url");
					if (propElmt != null && propElmt.isJsonPrimitive()) {
						reviewedFile.setRepositoryUrl(propElmt.getAsString());
					}
					
					propElmt = reviewedFileObj.get("revision");
					if (propElmt != null && propElmt.isJsonPrimitive()) {
						reviewedFile.setRevision(propElmt.getAsString());
					}
					
					reviewedFiles.add(reviewedFile);
				}
						
			}
			
			if (reviewedFiles.size() > 0) {
				result = new ReviewedFile[reviewedFiles.size()];
				reviewedFiles.toArray(result);
			}
		}
		return result;
	}
	
	/**
	 * Returns a map, possibly empty, keyed by the source key of the reply. The key is also stored
	 * as the entry's id, since the per-source JSON object does not carry it itself.
	 */
	private Map<String, SourceDisplayData> getSourceDisplayData(
			JsonElement sourceDisplayDataJsonElement) {
		Map<String, SourceDisplayData> result = 
				new HashMap<String, SourceDisplayData>();
		
		if (sourceDisplayDataJsonElement != null && sourceDisplayDataJsonElement.isJsonObject()) {
			JsonObject sddJObj = sourceDisplayDataJsonElement.getAsJsonObject();
			
			Set<Map.Entry<String, JsonElement>> entries = sddJObj.entrySet();
			for (Map.Entry<String, JsonElement> entry : entries) {
				String key = entry.getKey();
				JsonElement sddElmnt = entry.getValue();
				if (sddElmnt.isJsonObject()) {
					SourceDisplayData sdd = getAsSourceDisplayData(sddElmnt.getAsJsonObject());
					if (sdd != null) {
						sdd.setId(key);
						result.put(key, sdd);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns null only for a null argument. Any object gives an entry, with fields set only where
	 * the matching keys hold primitives.
	 */
	private SourceDisplayData getAsSourceDisplayData(JsonObject srcDisplayDataJsonElement) {
		SourceDisplayData result = null;
		if (srcDisplayDataJsonElement != null) {
			result = new SourceDisplayData();
			JsonElement propElmt = srcDisplayDataJsonElement.get("_type");
			if (propElmt != null && propElmt.isJsonPrimitive()) {
				result.setType(propElmt.getAsString());
			}
			propElmt = srcDisplayDataJsonElement.get("name");
			if (propElmt != null && propElmt.isJsonPrimitive()) {
				result.setName(propElmt.getAsString());
			}
			propElmt = srcDisplayDataJsonElement.get("background_color");
			if (propElmt != null && propElmt.isJsonPrimitive()) {
				result.setBackgroundColor(propElmt.getAsString());
			}
			propElmt = srcDisplayDataJsonElement.get("_links");
			if (propElmt != null && propElmt.isJsonObject()) {
				Map<String, Link> links = new HashMap<String, Link>();
				
				JsonObject linksObj = propElmt.getAsJsonObject();
				
				Set<Map.Entry<String, JsonElement>> entries = linksObj.entrySet();
				// Each entry under "_links" must be an object; the link name becomes the map key
				// and blank names are skipped.
				for (Map.Entry<String, JsonElement> entry : entries) {
					String linkName = entry.getKey();
					if (!com.galroto.events.Activator.isNullOrEmpty(linkName)) {
						Link link = getAsLink(entry.getValue().getAsJsonObject());
						if (link != null) {
							links.put(linkName, link);
						}
					}
				}
				
				// Links stay unset instead of empty when no named link was found.
				if (links.size() > 0) {
					result.setLinks(links);
				}
			}
			
			propElmt = srcDisplayDataJsonElement.get("schema_display_name");
			if (propElmt != null && !propElmt.isJsonNull() 
					&& propElmt.isJsonPrimitive()) {
				result.setSchemaDisplayName(propElmt.getAsString());
			}
			
			propElmt = srcDisplayDataJsonElement.get("source_association_key");
			if (propElmt != null && !propElmt.isJsonNull() 
					&& propElmt.isJsonPrimitive()) {
				result.setSourceAssociationKey(propElmt.getAsString());
			}
		}
		return result;
	}

	private Link getAsLink(JsonObject linkJObject) {
		if (linkJObject == null) {
			return null;
		}
		
		Link result = new Link();
		
		JsonElement propElmt = linkJObject.get("href");
		if (propElmt != null && propElmt.isJsonPrimitive()) {
			result.setHref(propElmt.getAsString());
		}
		
		propElmt = linkJObject.get("type");
		if (propElmt != null && propElmt.isJsonPrimitive()) {
			result.setType(propElmt.getAsString());
		}
		
		return result;
	}
	
	/**
	 * Maps work item id to URL, dropping entries whose id or URL is blank or whose value is not a
	 * primitive.
	 */
	private Map<String, String> getWorkItemUrls(JsonElement workItemUrlsJsonElement) {
		Map<String, String> result = new HashMap<String, String>();
		
		if (workItemUrlsJsonElement != null && workItemUrlsJsonElement.isJsonObject()) {
			JsonObject wiUrlsObj = workItemUrlsJsonElement.getAsJsonObject();
			
			Set<Map.Entry<String, JsonElement>> entries = wiUrlsObj.entrySet();
			for (Map.Entry<String, JsonElement> entry : entries) {
				String wiId = entry.getKey();
				if (!com.galroto.events.Activator.isNullOrEmpty(wiId)) {
					JsonElement urlToken = entry.getValue();
					if (urlToken != null && urlToken.isJsonPrimitive()) {
						String url = urlToken.getAsString();
						if (!com.galroto.events.Activator.isNullOrEmpty(url)) {
							result.put(wiId, url);
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Parses any JSON reply into a ReportNode tree and optionally returns a subtree. The path is
	 * split on '/' and followed child by child by name, so "a/b" returns
	 * root.getChild("a").getChild("b"). The result is null as soon as a segment does not match.
	 */
	public ReportNode getReportTree(String jsonString, String treeRootPath) throws Exception {
		ReportNode result = null;

		JsonParser jsonParser = new JsonParser();
		JsonElement contentJson = jsonParser.parse(jsonString);
		
		ReportNode rNode = new ReportNode(null, null);
		
		ProcessJsonElement(rNode, contentJson);

		if (!com.galroto.events.Activator.isNullOrEmpty(treeRootPath)) {
			String [] path = StringUtils.split(treeRootPath, '/');
			ReportNode currentRoot = rNode;

			int depth = 0;
			while (currentRoot != null && depth < path.length) {
				String childName = path[depth];
				currentRoot = currentRoot.getChild(childName);
				depth++;
			}
			result = currentRoot;
		} else {
			result = rNode;
		}
		return result;
	}
	
	public ReportNode getReportTree(String jsonString) throws Exception {
		return getReportTree(jsonString, null);
	}
	
	/**
	 * Object entries become children named by their key. Array elements become unnamed children,
	 * named "{}" when they are objects or arrays. A primitive or null becomes its parent's value
	 * in Gson's JSON text form. For example, {"a":[1,{"b":"x"}]} gives a node "a" with two
	 * children: one with value 1, and "{}" whose child "b" has the value "x" including the quotes.
	 */
	private void ProcessJsonElement(ReportNode parent, JsonElement element) {
		
		if (element.isJsonArray()) {
			JsonArray jsArray = element.getAsJsonArray();
			
			for (JsonElement ae : jsArray) {
				ReportNode rNode = new ReportNode(null, null);
				 if (!ae.isJsonPrimitive()) {
					 rNode.setPropertyName("{}");
				 }
				 rNode.setParent(parent);
				 if (parent != null) {
					 parent.getChildren().add(rNode);
				 }
				 ProcessJsonElement(rNode, ae);
			}			
			
		} else if (element.isJsonObject()) {
			JsonObject jsonObject = element.getAsJsonObject();
			
			Set<Map.Entry<String, JsonElement>> entries = jsonObject.entrySet();
			 for (Map.Entry<String, JsonElement> entry : entries) {
				 String key = entry.getKey();
				 
				 ReportNode rNode = new ReportNode(key, null);
				 rNode.setParent(parent);
				 if (parent != null) {
					 parent.getChildren().add(rNode);
				 }
				 ProcessJsonElement(rNode,entry.getValue());
			 }
		} else {
			if (parent != null) {
				parent.setPropertyValue(element.toString());
			}
		}
	}
	
	/**
	 * Builds an independent instance with its own HttpClient and connection pool but the same
	 * proxy, host, user, session key and API version; the clone is not added to the getClient
	 * cache.
	 */
	@Override
	public EventsClient clone() {
		return new EventsClient(proxySettings, hostUrl, user, sessionKey, getApiVersion());
	}
	
	
	private String post(String apiName, String requestBody, boolean trailingSlash,
			boolean retry) throws Exception {
		return post(getApiUrl(), apiName, requestBody, trailingSlash, retry);
	}
	
	/**
	 * The URL is base plus "/" if needed plus the API name, with spaces encoded as %20. The body
	 * is read before the status check, so the error message can carry it and the connection can be
	 * released in finally.
	 */
	private String post(String apiUrlStr, String apiName, String requestBody, boolean trailingSlash,
			boolean retry) throws Exception {
		String response = null;

		StringBuffer url = new StringBuffer(apiUrlStr);
		if (!apiUrlStr.endsWith("/")) {
			url.append('/');
		}
		url.append(apiName);
		if (trailingSlash) {
			url.append('/');
		}
	
		
		PostMethod httpPost = new PostMethod(url.toString().replaceAll(" ", "%20"));
		httpPost.getParams().setSoTimeout(socketTimeout);
		httpPost.setRequestHeader("Content-Type", "form-data");
		httpPost.addRequestHeader("Accept", "application/json");
		httpPost.addRequestHeader(HEADER__EVENTS_SESSION, getSessionKey());
		StringRequestEntity reqEntity = new StringRequestEntity(requestBody, "form-data",
				"UTF-8");
		httpPost.setRequestEntity(reqEntity);
		
		try {
			int responseCode = client.executeMethod(httpPost);
			response = getResponseBody(httpPost);
				
			// A 401 with retry on clears the cookies and tries once more with retry off, so it
			// cannot loop. The retry rebuilds the base from getApiUrl() rather than reusing
			// apiUrlStr.
			if (responseCode == 401 && retry) {
				client.getState().clearCookies();
				return post(apiName, requestBody, trailingSlash, false);
			}
				
			// Any status outside 200..299 becomes an Exception whose message is the response body,
			// which may be null.
			if (!successful(responseCode)) {
				throw new Exception(response);
			}
		} catch (UnsupportedEncodingException e) {
			throw e;
		} finally {
			httpPost.releaseConnection();
		}
		return response;
	}
	
	
	/**
	 * Returns null when the response has no body. A "gzip" Content-Encoding, matched without
	 * regard to case, is unwrapped before decoding with the charset the response declares.
	 */
	private String getResponseBody(final HttpMethodBase httpMethod) throws UnsupportedEncodingException, IOException {
		final Header contentEncoding = httpMethod.getResponseHeader("Content-Encoding");
		boolean contentCompressed = contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip");

		String response = null;
		InputStream inputStream = httpMethod.getResponseBodyAsStream();
		if (inputStream != null) {
			if ( contentCompressed ) {
				inputStream = new GZIPInputStream(inputStream);
			}

			StringBuffer output = new StringBuffer();
			Reader unbufferedReader = new InputStreamReader(inputStream, httpMethod.getResponseCharSet());
			BufferedReader reader = new BufferedReader(unbufferedReader);
			int ch;
			while ((ch = reader.read()) > -1) {
				output.append((char) ch);
			}
			reader.close();
			response = output.toString();
		}
		return response;
	}
	
	private boolean successful(int responseCode) {
		if (responseCode >= 200 && responseCode <= 299)
			return true;
		
		return false;
	}
	
	/**
	 * Built once and cached. The first call may trigger a version probe through getVersion, which
	 * is a network round trip.
	 */
	public String getApiUrl() {
		if (com.galroto.events.Activator.isNullOrEmpty(apiUrl)) {
			apiUrl = getApiUrl(hostUrl, getVersion());
		}
		return apiUrl;
	}
	
	/**
	 * Only version "2" is probed, with a one-item reporting query. The first version that passes
	 * is kept; otherwise the default "1" is used, so apiVersion is never left empty after this
	 * call.
	 */
	private String getVersion() {
		if (com.galroto.events.Activator.isNullOrEmpty(apiVersion)) {
			String [] versionsToTest = {"2"};
			String query = ReportingQueryBuilder.Create().limit(1).build();
			for (String tryVersion : versionsToTest) {
				if (testVersion(tryVersion, query)) {
					apiVersion = tryVersion;
					break;
				}
			}
			if (com.galroto.events.Activator.isNullOrEmpty(apiVersion)) {
				apiVersion = DEFAULT_API_VERSION;
			}
		}
		return apiVersion;
	}
	
	/**
	 * Any completed request that does not return 404 counts as support for the version, including
	 * error codes such as 401. Network or other failures count as not supported. The body is read
	 * before release so the connection can be reused.
	 */
	private boolean testVersion(String version, String query) {
		String apiUrlStr = getApiUrl(hostUrl, version);
		StringBuffer url = new StringBuffer(apiUrlStr);
		if (!apiUrlStr.endsWith("/")) {
			url.append('/');
		}
		url.append(API_PATH_REPORTING);
		
		PostMethod httpPost = new PostMethod(url.toString().replaceAll(" ", "%20"));
		httpPost.getParams().setSoTimeout(socketTimeout);
		httpPost.setRequestHeader("Content-Type", "form-data");
		httpPost.addRequestHeader("Accept", "application/json");
		httpPost.addRequestHeader(HEADER__EVENTS_SESSION, getSessionKey());
		
		try {
			StringRequestEntity reqEntity = new StringRequestEntity(query, "form-data",
					"UTF-8");
			httpPost.setRequestEntity(reqEntity);
			
			int responseCode = client.executeMethod(httpPost);
			getResponseBody(httpPost);
			
			if (responseCode==404) { 
				return false;
			}
		} catch (Exception e) {
			return false;
		} finally {
			httpPost.releaseConnection();
		}
		return true;
	}
	
	/**
	 * Appends "api/<version>" unless the host already contains it and always ends the result with
	 * "/". For example, host "host" and version "2" give "host/api/2/".
	 */
	private static String getApiUrl(String hostUrl, String version) {
		String apiUrlPath = new StringBuilder(DEFAULT_API_PATH).append("/").append(version).toString();
		String url = hostUrl;
		
		if (!url.contains(apiUrlPath)) {
			if (!url.endsWith("/")) {
				url = url + "/";
			}
			url = url + apiUrlPath;
		}
		
		if (!url.endsWith("/")) {
			url = url + "/";
		}
		
		return url;
	}
	
	/**
	 * Both patterns expect an RFC 822 offset such as "+0000", which is why parse rewrites "Z" and
	 * colon offsets before using them.
	 */
	public static final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
	public static final DateFormat dfWithMilliseconds = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
	
	/**
	 * Turns an ISO style timestamp into the shape the formats accept. For "...T10:20:30+02:00" the
	 * first "T" becomes a space and the colon after the last "+" is dropped, giving "...
	 * 10:20:30+0200", parsed by df. A trailing "Z" is rewritten to "+0000", and a "." picks the
	 * millisecond format. Null input gives null.
	 */
	private static Date parse(String dateString) throws ParseException {
		Date date = null;

		if (dateString != null) {
		 String parseableDate = dateString.replaceFirst("T", " ");
		 if (parseableDate.endsWith("Z")) {
			 parseableDate = parseableDate.replace("Z", "+0000");
		 } else {
			 int index = parseableDate.lastIndexOf("+");
			 if (index == -1) {
				 // When there is no "+", the offset is looked for after the last "-", so "-05:00"
				 // becomes "-0500".
				 index = parseableDate.lastIndexOf("-");
			 }
			 if (index != -1) {
				 parseableDate = parseableDate.substring(0, index) + parseableDate.substring(index).replaceFirst(":", "");
			 }
		 }
		 if (parseableDate.indexOf(".") == -1) {
			 date = df.parse(parseableDate);
		 } else {
			 date = dfWithMilliseconds.parse(parseableDate);
		 }
		}

		return date;
	}
	
	/**
	 * Null input gives null. Output always has millisecond precision and a "Z" suffix, the reverse
	 * of what parse accepts.
	 */
	public static String Format(Date date) throws ParseException {
		String result = null;
		if (date != null) {
			// The instant is written in UTC: "... 10:20:30.123+0000" becomes "...T10:20:30.123Z".
			DateFormat utc = (DateFormat) dfWithMilliseconds.clone();
			// The copy is switched to UTC so that the shared dfWithMilliseconds keeps its default
			// time zone for parse.
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			result = utc.format(date);
			result = result.replaceFirst(" ", "T");
			// In UTC the formatted offset is always "+0000", so everything from the "+" on is
			// replaced by "Z".
			int index = result.indexOf('+');
			if (index > 0) {
				result = result.substring(0, index) + "Z";
			}
		}
		return result;
	}
}
