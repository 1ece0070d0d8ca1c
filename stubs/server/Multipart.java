// Stand-in for the app's backend server, written for this project's runs and tests (not the real server).
package server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads a multipart/form-data body (RFC 7578) into its parts; binary-safe. */
public final class Multipart {

	public static final class Part {
		public final String name;
		/** null for a plain field. */
		public final String fileName;
		public final String contentType;
		public final byte[] content;

		Part(String name, String fileName, String contentType, byte[] content) {
			this.name = name;
			this.fileName = fileName;
			this.contentType = contentType;
			this.content = content;
		}

		public String text() {
			return new String(content, StandardCharsets.UTF_8);
		}
	}

	private static final Pattern BOUNDARY = Pattern.compile("boundary=(?:\"([^\"]+)\"|([^;\\s]+))", Pattern.CASE_INSENSITIVE);
	private static final Pattern PARAM = Pattern.compile(";\\s*(name|filename)\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]*))", Pattern.CASE_INSENSITIVE);
	private static final byte[] CRLF = {'\r', '\n'};
	private static final byte[] HEADER_END = {'\r', '\n', '\r', '\n'};

	private Multipart() {
	}

	/** The boundary from a Content-Type header value, or null. */
	public static String boundary(String contentType) {
		Matcher m = BOUNDARY.matcher(contentType);
		if (!m.find()) {
			return null;
		}
		return m.group(1) != null ? m.group(1) : m.group(2);
	}

	public static List<Part> parse(byte[] body, String boundary) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		List<Part> parts = new ArrayList<>();

		int pos = indexOf(body, delimiter, 0);
		if (pos < 0) {
			throw new IllegalArgumentException("multipart: no boundary in the body");
		}
		while (true) {
			pos += delimiter.length;
			if (startsWith(body, pos, new byte[] {'-', '-'})) {
				return parts; // close delimiter
			}
			// Rest of the boundary line (transport padding), then the part's headers.
			int lineEnd = indexOf(body, CRLF, pos);
			if (lineEnd < 0) {
				throw new IllegalArgumentException("multipart: boundary line without an end");
			}
			pos = lineEnd + 2;
			int headerEnd;
			int contentStart;
			if (startsWith(body, pos, CRLF)) {
				headerEnd = pos;
				contentStart = pos + 2;
			} else {
				headerEnd = indexOf(body, HEADER_END, pos);
				if (headerEnd < 0) {
					throw new IllegalArgumentException("multipart: part headers without an end");
				}
				contentStart = headerEnd + 4;
			}
			int contentEnd = indexOf(body, nextDelimiter, contentStart);
			if (contentEnd < 0) {
				throw new IllegalArgumentException("multipart: part without a closing boundary");
			}
			String headers = new String(body, pos, headerEnd - pos, StandardCharsets.UTF_8);
			parts.add(part(headers, Arrays.copyOfRange(body, contentStart, contentEnd)));
			pos = contentEnd + 2;
		}
	}

	private static Part part(String headers, byte[] content) {
		String name = null;
		String fileName = null;
		String contentType = "text/plain";
		for (String line : headers.split("\r\n")) {
			int colon = line.indexOf(':');
			if (colon < 0) {
				continue;
			}
			String header = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
			String value = line.substring(colon + 1).trim();
			if (header.equals("content-type")) {
				contentType = value;
			} else if (header.equals("content-disposition")) {
				Matcher m = PARAM.matcher(value);
				while (m.find()) {
					String param = m.group(2) != null ? m.group(2) : m.group(3);
					if (m.group(1).equalsIgnoreCase("name")) {
						name = param;
					} else {
						fileName = param;
					}
				}
			}
		}
		return new Part(name, fileName, contentType, content);
	}

	private static boolean startsWith(byte[] data, int from, byte[] prefix) {
		if (from + prefix.length > data.length) {
			return false;
		}
		for (int i = 0; i < prefix.length; i++) {
			if (data[from + i] != prefix[i]) {
				return false;
			}
		}
		return true;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		for (int i = from; i + pattern.length <= data.length; i++) {
			if (startsWith(data, i, pattern)) {
				return i;
			}
		}
		return -1;
	}
}
