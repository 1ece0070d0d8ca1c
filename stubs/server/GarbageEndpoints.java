// Stand-in for the app's backend server, written for this project's runs and tests (not the real server).
package server;

import java.io.File;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The garbage calendar's endpoints under /api/v1.0/mobile/appadmin/garbage/, answered from
 * data/content/garbage.json: waste types {id,title}, districts {id,title,collections}, where a
 * collection is {waste_type, first (yyyy-MM-dd), every_days}, and streets {title, district}.
 * Collection dates are the rhythm's days from today on: the next "next_days" days for the
 * overview, "schedule_days" days for a district. Reminders are kept per device guid and module id
 * in the kept map "garbage_reminders": {"guid module": {"districtId": [waste type ids]}}.
 */
final class GarbageEndpoints {

	private static final String PATH = "/api/v1.0/mobile/appadmin/garbage/";
	private static final String KEPT = "garbage_reminders";

	private GarbageEndpoints() {
	}

	static void register(StandInServer server) {
		File dataFolder = server.getDataFolder();
		File file = new File(dataFolder, "content/garbage.json");
		server.addEndpoint(PATH + "NextCollectionDates.json", call -> {
			Map<String, Object> data = read(file);
			List<Object> variants = new ArrayList<>();
			for (Map<String, Object> type : list(data.get("waste_types"))) {
				variants.add(ref(type));
			}
			Map<String, Object> answer = StandInServer.answer(true);
			answer.put("collectionDates", dates(data, null, number(data.get("next_days")), true));
			answer.put("variants", variants);
			return answer;
		});
		server.addEndpoint(PATH + "Streets.json", call -> {
			Map<String, Object> data = read(file);
			List<Map<String, Object>> streets = new ArrayList<>();
			for (Map<String, Object> street : list(data.get("streets"))) {
				Map<String, Object> entry = new LinkedHashMap<>();
				entry.put("title", street.get("title"));
				entry.put("district", ref(district(data, number(street.get("district")))));
				streets.add(entry);
			}
			streets.sort(Comparator.comparing(s -> (String) s.get("title")));
			Map<String, Object> answer = StandInServer.answer(true);
			answer.put("streets", streets);
			return answer;
		});
		server.addEndpoint(PATH + "Districts.json", call -> {
			List<Object> districts = new ArrayList<>();
			for (Map<String, Object> district : list(read(file).get("districts"))) {
				districts.add(ref(district));
			}
			Map<String, Object> answer = StandInServer.answer(true);
			answer.put("districts", districts);
			return answer;
		});
		server.addEndpoint(PATH + "DistrictDetail.json", call -> {
			Map<String, Object> data = read(file);
			Map<String, Object> district = district(data, number(call.data.get("district_id")));
			if (district == null) {
				return StandInServer.failure("unknown district " + call.data.get("district_id"));
			}
			Map<String, Object> answer = StandInServer.answer(true);
			answer.put("district", ref(district));
			answer.put("collectionDates", dates(data, district, number(data.get("schedule_days")), false));
			answer.put("reminder", reminderList(server, call, data));
			return answer;
		});
		server.addEndpoint(PATH + "AddReminderMultiple.json", call -> changeReminders(server, call, file, true));
		server.addEndpoint(PATH + "RemoveReminderMultiple.json", call -> changeReminders(server, call, file, false));
		server.addEndpoint(PATH + "RemoveReminder.json", call -> {
			Map<String, Object> data = read(file);
			List<Object> ids = reminders(server, call, data);
			if (ids == null) {
				return StandInServer.failure("unknown district " + call.data.get("district_id"));
			}
			ids.remove((Object) number(call.data.get("variant_id")));
			server.saveKept(KEPT);
			return reminderAnswer(server, call, data);
		});
		server.addEndpoint(PATH + "MyReminders.json", call -> {
			Map<String, Object> data = read(file);
			List<Object> districts = new ArrayList<>();
			for (Map<String, Object> district : list(data.get("districts"))) {
				List<Object> ids = kept(server, call).get(String.valueOf(number(district.get("id"))));
				if (ids == null || ids.isEmpty()) {
					continue;
				}
				List<Object> entries = new ArrayList<>();
				for (Object id : ids) {
					entries.add(ref(wasteType(data, (Long) id)));
				}
				Map<String, Object> entry = ref(district);
				entry.put("reminders", entries);
				districts.add(entry);
			}
			Map<String, Object> answer = StandInServer.answer(true);
			answer.put("districts", districts);
			return answer;
		});
	}

	/** Adds or removes the sent "variant_ids" (known waste types only) and answers the new list. */
	private static Map<String, Object> changeReminders(StandInServer server, Call call, File file, boolean add)
			throws Exception {
		Map<String, Object> data = read(file);
		List<Object> ids = reminders(server, call, data);
		if (ids == null) {
			return StandInServer.failure("unknown district " + call.data.get("district_id"));
		}
		if (!(call.data.get("variant_ids") instanceof List)) {
			return StandInServer.failure("\"variant_ids\" must be a list");
		}
		for (Object value : (List<?>) call.data.get("variant_ids")) {
			Long id = number(value);
			if (add && !ids.contains(id) && wasteType(data, id) != null) {
				ids.add(id);
			} else if (!add) {
				ids.remove(id);
			}
		}
		server.saveKept(KEPT);
		return reminderAnswer(server, call, data);
	}

	private static Map<String, Object> reminderAnswer(StandInServer server, Call call, Map<String, Object> data) {
		Map<String, Object> inner = new LinkedHashMap<>();
		inner.put("reminder", reminderList(server, call, data));
		Map<String, Object> answer = StandInServer.answer(true);
		answer.put("data", inner);
		return answer;
	}

	/** The district's reminders as [{"variant": {id, title}}]. */
	private static List<Object> reminderList(StandInServer server, Call call, Map<String, Object> data) {
		List<Object> entries = new ArrayList<>();
		List<Object> ids = kept(server, call).get(String.valueOf(number(call.data.get("district_id"))));
		for (Object id : ids == null ? new ArrayList<>() : ids) {
			Map<String, Object> entry = new LinkedHashMap<>();
			entry.put("variant", ref(wasteType(data, (Long) id)));
			entries.add(entry);
		}
		return entries;
	}

	/** The device's live reminder list of the sent district (created empty), or null for an unknown district. */
	private static List<Object> reminders(StandInServer server, Call call, Map<String, Object> data) {
		Long districtId = number(call.data.get("district_id"));
		if (district(data, districtId) == null) {
			return null;
		}
		return kept(server, call).computeIfAbsent(String.valueOf(districtId), k -> new ArrayList<>());
	}

	@SuppressWarnings("unchecked")
	private static Map<String, List<Object>> kept(StandInServer server, Call call) {
		Map<String, Object> all = server.keptMap(KEPT);
		return (Map<String, List<Object>>) all.computeIfAbsent(call.guid() + " " + call.data.get("id"),
				k -> new LinkedHashMap<String, List<Object>>());
	}

	/**
	 * The collection days from today for the given days, of one district or (null) of all, as
	 * [{"date": {"date"}, "variant": [...]}] by date; an entry is {"district", "waste_type"} for the
	 * overview, else {"variant"}. The overview has only each rhythm's next day.
	 */
	private static List<Object> dates(Map<String, Object> data, Map<String, Object> only, long days, boolean overview) {
		LocalDate today = LocalDate.now();
		TreeMap<LocalDate, List<Object>> byDate = new TreeMap<>();
		for (Map<String, Object> district : list(data.get("districts"))) {
			if (only != null && only != district) {
				continue;
			}
			for (Map<String, Object> collection : list(district.get("collections"))) {
				LocalDate day = LocalDate.parse((String) collection.get("first"));
				long every = number(collection.get("every_days"));
				if (day.isBefore(today)) {
					day = day.plusDays((ChronoUnit.DAYS.between(day, today) + every - 1) / every * every);
				}
				for (; ChronoUnit.DAYS.between(today, day) < days; day = day.plusDays(every)) {
					Map<String, Object> type = ref(wasteType(data, number(collection.get("waste_type"))));
					Map<String, Object> entry = new LinkedHashMap<>();
					if (overview) {
						entry.put("district", ref(district));
						entry.put("waste_type", type);
					} else {
						entry.put("variant", type);
					}
					byDate.computeIfAbsent(day, k -> new ArrayList<>()).add(entry);
					if (overview) {
						break;
					}
				}
			}
		}
		List<Object> dates = new ArrayList<>();
		for (Map.Entry<LocalDate, List<Object>> e : byDate.entrySet()) {
			Map<String, Object> date = new LinkedHashMap<>();
			date.put("date", e.getKey() + " 00:00:00");
			Map<String, Object> entry = new LinkedHashMap<>();
			entry.put("date", date);
			entry.put("variant", e.getValue());
			dates.add(entry);
		}
		return dates;
	}

	private static Map<String, Object> district(Map<String, Object> data, Long id) {
		return byId(data.get("districts"), id);
	}

	private static Map<String, Object> wasteType(Map<String, Object> data, Long id) {
		return byId(data.get("waste_types"), id);
	}

	private static Map<String, Object> byId(Object items, Long id) {
		for (Map<String, Object> item : list(items)) {
			if (item.get("id").equals(id)) {
				return item;
			}
		}
		return null;
	}

	/** {id, title} of a district or waste type. */
	private static Map<String, Object> ref(Map<String, Object> item) {
		Map<String, Object> ref = new LinkedHashMap<>();
		ref.put("id", item.get("id"));
		ref.put("title", item.get("title"));
		return ref;
	}

	private static Long number(Object value) {
		return value instanceof Number ? ((Number) value).longValue() : null;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(Object value) {
		return value instanceof List ? (List<Map<String, Object>>) value : new ArrayList<>();
	}

	private static Map<String, Object> read(File file) throws Exception {
		return Json.parseObject(StandInServer.readText(file));
	}
}
