/*
 * Stand-in for the TeamForge "Events" server's reporting API, which can't be had here. It serves
 * POST <base path>/api/2/reporting on 127.0.0.1 and answers each query from a JSON data file of
 * activities by evaluating the query's lines one by one. Other paths and API versions answer 404.
 */
package com.galroto.stubs.events;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EventsServer implements HttpHandler {

	/**
	 * The "restrict_to" values and the activity "_type" each one keeps.
	 */
	private static final Map<String, String> TYPES = new HashMap<String, String>();
	static {
		TYPES.put("builds", "BuildSummary");
		TYPES.put("commits", "CommitSummary");
		TYPES.put("custom", "CustomSummary");
		TYPES.put("reviews", "ReviewRequestSummary");
		TYPES.put("work_items", "WorkItemSummary");
	}

	private static final String PROJECT_ID = "project_id";

	private HttpServer server;
	private String basePath;
	private List<JsonObject> activities = new ArrayList<JsonObject>();
	private JsonObject sourceDisplayData;
	private JsonObject workItemUrls;

	/**
	 * Reads the data file and starts serving on 127.0.0.1. Port 0 picks a free port.
	 */
	public static EventsServer start(int port, String basePath, Reader data) throws IOException {
		EventsServer result = new EventsServer();
		JsonObject root = JsonParser.parseReader(data).getAsJsonObject();
		for (JsonElement activity : root.getAsJsonArray("activities")) {
			result.activities.add(activity.getAsJsonObject());
		}
		result.sourceDisplayData = root.getAsJsonObject("source_display_data");
		result.workItemUrls = root.getAsJsonObject("work_item_urls");
		result.basePath = basePath;
		result.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		result.server.createContext("/", result);
		result.server.start();
		return result;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort() + basePath;
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		String type = "application/json";
		String body;
		if (!"POST".equals(exchange.getRequestMethod())
				|| !(basePath + "/api/2/reporting").equals(exchange.getRequestURI().getPath())) {
			code = 404;
			type = "text/plain";
			body = "Not found: " + exchange.getRequestURI().getPath();
		} else {
			String query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			try {
				body = evaluate(query).toString();
			} catch (QueryException e) {
				code = 400;
				type = "text/plain";
				body = e.getMessage();
			}
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/**
	 * Runs the query's commands in order on the set of activities, starting from all of them.
	 * Throws QueryException for an unsupported command or a malformed value.
	 */
	private JsonObject evaluate(String query) {
		List<JsonObject> current = activities;
		boolean count = false;
		for (String line : query.split("\r?\n")) {
			line = line.trim();
			if (line.isEmpty()) {
				continue;
			}
			int space = line.indexOf(' ');
			String command = space < 0 ? line : line.substring(0, space);
			String value = space < 0 ? "" : line.substring(space + 1).trim();
			try {
				if ("in_project".equals(command)) {
					current = keep(current, PROJECT_ID, toSet(value));
				} else if ("restrict_to".equals(command)) {
					if (!TYPES.containsKey(value)) {
						throw new QueryException("Unsupported value: " + line);
					}
					current = keep(current, "_type", Collections.singleton(TYPES.get(value)));
				} else if ("associated_to".equals(command)) {
					current = keep(current, "associated_ctf_ids", toSet(value));
				} else if ("associations".equals(command)) {
					Set<String> ids = new HashSet<String>();
					for (JsonObject activity : current) {
						ids.addAll(strings(activity.get("associated_activity_summary_ids")));
					}
					current = keep(activities, "id", ids);
				} else if ("limit".equals(command)) {
					int limit = Integer.parseInt(value);
					current = current.subList(0, Math.min(Math.max(limit, 0), current.size()));
				} else if ("count".equals(command)) {
					count = true;
				} else {
					throw new QueryException("Unsupported command: " + command);
				}
			} catch (QueryException e) {
				throw e;
			} catch (RuntimeException e) {
				throw new QueryException("Malformed value: " + line);
			}
		}
		return answer(current, count);
	}

	/**
	 * Builds the answer for the chosen activities: only the count, or the items without their
	 * stored project id, with the display data of their sources and the URLs of their work items.
	 */
	private JsonObject answer(List<JsonObject> chosen, boolean countOnly) {
		JsonObject result = new JsonObject();
		result.addProperty("count", chosen.size());
		if (countOnly) {
			return result;
		}
		JsonArray items = new JsonArray();
		JsonObject sources = new JsonObject();
		JsonObject urls = new JsonObject();
		for (JsonObject activity : chosen) {
			JsonObject item = activity.deepCopy();
			item.remove(PROJECT_ID);
			items.add(item);
			for (String sourceId : strings(activity.get("source_id"))) {
				if (sourceDisplayData.has(sourceId)) {
					sources.add(sourceId, sourceDisplayData.get(sourceId));
				}
			}
			for (String id : strings(activity.get("id"))) {
				if (workItemUrls.has(id)) {
					urls.add(id, workItemUrls.get(id));
				}
			}
		}
		result.add("items", items);
		result.add("source_display_data", sources);
		result.add("work_item_urls", urls);
		return result;
	}

	/**
	 * Keeps the activities whose field, a string or an array of strings, meets the wanted values.
	 */
	private static List<JsonObject> keep(List<JsonObject> from, String field, Set<String> wanted) {
		List<JsonObject> result = new ArrayList<JsonObject>();
		for (JsonObject activity : from) {
			for (String value : strings(activity.get(field))) {
				if (wanted.contains(value)) {
					result.add(activity);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Reads a JSON array of strings such as ["artf1001","artf1002"].
	 */
	private static Set<String> toSet(String value) {
		return new HashSet<String>(strings(JsonParser.parseString(value).getAsJsonArray()));
	}

	private static List<String> strings(JsonElement element) {
		List<String> result = new ArrayList<String>();
		if (element != null && element.isJsonArray()) {
			for (JsonElement value : element.getAsJsonArray()) {
				result.add(value.getAsString());
			}
		} else if (element != null && element.isJsonPrimitive()) {
			result.add(element.getAsString());
		}
		return result;
	}

	/**
	 * A query the stand-in refuses; its message is the answer's text.
	 */
	private static class QueryException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		QueryException(String message) {
			super(message);
		}
	}

	/**
	 * Arguments: the data file, the port (default 8642) and the base path (default "/orc").
	 */
	public static void main(String[] args) throws IOException {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8642;
		String basePath = args.length > 2 ? args[2] : "/orc";
		Reader data = new FileReader(args[0], StandardCharsets.UTF_8);
		EventsServer server = start(port, basePath, data);
		data.close();
		System.out.println("Events server stand-in serving " + server.getBaseUrl());
	}
}
