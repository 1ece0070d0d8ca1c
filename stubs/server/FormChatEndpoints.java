// Stand-in for the app's backend server, written for this project's runs and tests (not the real server).
package server;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The form and chat endpoints. Forms and chat rooms are the "form" and "chat" tabs of
 * data/config.json, found by their parameter.uuid. Submissions are kept as "form_submissions",
 * chat messages as "chat_messages" (their photos are served back by the file proxy); a device may
 * post to a chat only after it pinged. Moderator replies come from data/content/chat.json:
 * {"ROOM_UUID": [{"text", "created_at": {"date"}, "is_reply_from_moderator": true}, ...]}.
 */
final class FormChatEndpoints {

	static final String SUBMIT = "/api/v1.0/mobile/appadmin/form/Submit.json";
	static final String GET_MESSAGES = "/api/v1.0/mobile/appadmin/chat/GetMessages.json";
	static final String REPLY = "/api/v1.0/mobile/appadmin/chat/Reply.json";

	private FormChatEndpoints() {
	}

	static void register(StandInServer server) {
		File dataFolder = server.getDataFolder();
		server.addEndpoint(SUBMIT, call -> submit(server, dataFolder, call));
		server.addEndpoint(GET_MESSAGES, call -> getMessages(server, dataFolder, call));
		server.addEndpoint(REPLY, call -> reply(server, dataFolder, call));
	}

	/** {"id": form uuid, "data": {key: value}} plus a file part per media field. */
	private static Map<String, Object> submit(StandInServer server, File dataFolder, Call call) throws IOException {
		Map<String, Object> form = parameterOf(dataFolder, "form", call.data.get("id"));
		if (form == null) {
			return StandInServer.failure("unknown form");
		}
		Map<String, Object> values = Call.objectOrEmpty(call.data.get("data"));
		Map<String, Object> files = new LinkedHashMap<>();
		for (Call.Upload upload : call.uploads) {
			files.put(upload.field, upload.storedName);
		}
		Object items = form.get("items");
		for (Object entry : items instanceof List ? (List<?>) items : new ArrayList<Object>()) {
			Map<String, Object> item = Call.objectOrEmpty(entry);
			if (!Boolean.TRUE.equals(item.get("required"))) {
				continue;
			}
			// the app sends a field under its name, else under its label in lower case
			String key = text(item.get("name")).isEmpty() ? text(item.get("label")).toLowerCase(Locale.ROOT) : text(item.get("name"));
			Object value = "media".equals(item.get("type")) ? files.get(key) : values.get(key);
			if (value == null || value.equals(Boolean.FALSE) || text(value).trim().isEmpty()) {
				return StandInServer.failure("required field missing: " + text(item.get("label")));
			}
		}
		Map<String, Object> submission = new LinkedHashMap<>();
		submission.put("form", call.data.get("id"));
		submission.put("guid", call.guid());
		submission.put("received", now());
		submission.put("values", values);
		submission.put("files", files);
		server.keptList("form_submissions").add(submission);
		server.saveKept("form_submissions");
		return StandInServer.answer(true);
	}

	/** {"id": room uuid}: the device's messages and the room's moderator replies, newest first. */
	private static Map<String, Object> getMessages(StandInServer server, File dataFolder, Call call) throws IOException {
		Object room = call.data.get("id");
		if (parameterOf(dataFolder, "chat", room) == null) {
			return StandInServer.failure("unknown chat");
		}
		List<Map<String, Object>> messages = new ArrayList<>();
		File replies = new File(new File(dataFolder, "content"), "chat.json");
		if (replies.isFile()) {
			Object ofRoom = Json.parseObject(StandInServer.readText(replies)).get(room);
			for (Object reply : ofRoom instanceof List ? (List<?>) ofRoom : new ArrayList<Object>()) {
				messages.add(Call.objectOrEmpty(reply));
			}
		}
		for (Object kept : server.keptList("chat_messages")) {
			Map<String, Object> message = Call.objectOrEmpty(kept);
			if (room.equals(message.get("room")) && call.guid().equals(message.get("guid"))) {
				Map<String, Object> shown = new LinkedHashMap<>(message);
				shown.remove("room");
				shown.remove("guid");
				messages.add(shown);
			}
		}
		// oldest first, the order of sending kept within a second, then turned round
		messages.sort(Comparator.comparing(m -> text(Call.objectOrEmpty(m.get("created_at")).get("date"))));
		Collections.reverse(messages);
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("messages", messages);
		Map<String, Object> answer = StandInServer.answer(true);
		answer.put("data", data);
		return answer;
	}

	/** {"id": room uuid, "data": {"message": text}} plus an optional file part "media". */
	private static Map<String, Object> reply(StandInServer server, File dataFolder, Call call) throws IOException {
		if (!server.keptMap("devices").containsKey(call.guid())) {
			return StandInServer.failure("invalid device");
		}
		if (parameterOf(dataFolder, "chat", call.data.get("id")) == null) {
			return StandInServer.failure("unknown chat");
		}
		String text = text(Call.objectOrEmpty(call.data.get("data")).get("message"));
		if (text.trim().isEmpty() && call.uploads.isEmpty()) {
			return StandInServer.failure("empty message");
		}
		Map<String, Object> message = new LinkedHashMap<>();
		message.put("room", call.data.get("id"));
		message.put("guid", call.guid());
		message.put("text", text);
		Map<String, Object> createdAt = new LinkedHashMap<>();
		createdAt.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		message.put("created_at", createdAt);
		message.put("is_reply_from_moderator", false);
		if (!call.uploads.isEmpty()) {
			Map<String, Object> file = new LinkedHashMap<>();
			file.put("src", call.uploads.get(0).storedName);
			message.put("file", file);
		}
		server.keptList("chat_messages").add(message);
		server.saveKept("chat_messages");
		return StandInServer.answer(true);
	}

	/** The parameter object of the config's tab (or child tab) of this type with parameter.uuid id. */
	private static Map<String, Object> parameterOf(File dataFolder, String type, Object id) throws IOException {
		String config = StandInServer.readText(new File(dataFolder, "config.json"));
		return find(Json.parseObject(config).get("tabs"), type, id);
	}

	private static Map<String, Object> find(Object tabs, String type, Object id) {
		for (Object entry : tabs instanceof List ? (List<?>) tabs : new ArrayList<Object>()) {
			Map<String, Object> tab = Call.objectOrEmpty(entry);
			Map<String, Object> parameter = Call.objectOrEmpty(tab.get("parameter"));
			if (type.equals(tab.get("type")) && id != null && id.equals(parameter.get("uuid"))) {
				return parameter;
			}
			Map<String, Object> child = find(tab.get("children"), type, id);
			if (child != null) {
				return child;
			}
		}
		return null;
	}

	private static String text(Object value) {
		return value == null ? "" : value.toString();
	}

	private static long now() {
		return System.currentTimeMillis() / 1000L;
	}
}
