// Stand-in for the app's backend server, written for this project's runs and tests (not the real server).
package server;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One checked POST from the app: the decrypted payload and the files that came with it. */
public final class Call {

	/** A file part of a multipart POST, kept in the state folder under uploads/. */
	public static final class Upload {
		/** The form field name the app used. */
		public final String field;
		/** The file name the app sent. */
		public final String fileName;
		/** The name it is kept and served under: /fileproxy/&lt;storedName&gt;. */
		public final String storedName;
		public final File file;

		Upload(String field, String fileName, String storedName, File file) {
			this.field = field;
			this.fileName = fileName;
			this.storedName = storedName;
			this.file = file;
		}
	}

	public final String path;
	/** The whole payload: appheader, appregister, timestamp, data, signature. */
	public final Map<String, Object> payload;
	/** payload.appheader, empty when absent. */
	public final Map<String, Object> appHeader;
	/** payload.data (the request's own body), empty when absent. */
	public final Map<String, Object> data;
	/** Files of a multipart POST; empty for a form POST. */
	public final List<Upload> uploads;

	Call(String path, Map<String, Object> payload, List<Upload> uploads) {
		this.path = path;
		this.payload = payload;
		this.appHeader = objectOrEmpty(payload.get("appheader"));
		this.data = objectOrEmpty(payload.get("data"));
		this.uploads = Collections.unmodifiableList(uploads);
	}

	/** The device id the app sent in appheader.guid, or "" when absent. */
	public String guid() {
		Object guid = appHeader.get("guid");
		return guid == null ? "" : guid.toString();
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> objectOrEmpty(Object value) {
		return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<String, Object>();
	}
}
