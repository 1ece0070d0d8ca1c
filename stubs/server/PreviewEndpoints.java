// Stand-in for the app's backend server, written for this project's runs and tests (not the real server).
package server;

import java.io.File;
import java.util.Map;

/**
 * The preview mode's endpoint: a scanned token opens the preview app that data/preview_apps.json
 * holds under it, {"TOKEN": {"config": {apptoken, appsecret, server, appname}, "setup": {app config
 * with styles and tabs}}}; {{server}} in that file is replaced by the server's base URL. An unknown
 * token is refused.
 */
final class PreviewEndpoints {

	private PreviewEndpoints() {
	}

	static void register(StandInServer server) {
		File dataFolder = server.getDataFolder();
		server.addEndpoint("/api/v1.0/mobile/apptitan/app/PreviewTokenCrypt.json", call -> {
			// the app's body {"data":{"token":...}} is itself the payload's "data"
			Object token = Call.objectOrEmpty(call.data.get("data")).get("token");
			File file = new File(dataFolder, "preview_apps.json");
			Map<String, Object> apps = Json.parseObject(file.isFile()
					? StandInServer.readText(file)
							.replace(StandInServer.PLACEHOLDER, server.getBaseUrl())
					: "{}");
			Map<String, Object> app = Call.objectOrEmpty(apps.get(String.valueOf(token)));
			if (!(app.get("config") instanceof Map) || !(app.get("setup") instanceof Map)) {
				return StandInServer.failure("unknown preview token");
			}
			Map<String, Object> answer = StandInServer.answer(true);
			answer.put("config", app.get("config"));
			answer.put("setup", app.get("setup"));
			return answer;
		});
	}
}
