/* Stand-in for Google Drive's server (API v2), answering the real Drive client in process through
 * the transport ShadowAndroidHttp hands out. Drive's files are kept in a local folder: a Drive
 * folder is a directory, a file is a file (of type application/octet-stream), the folder itself is
 * Drive's root; nothing is ever trashed. It answers the calls DriveActivity makes: files list with
 * a q of "and"-joined terms (field = 'value', title contains 'value', 'id' in parents), insert with
 * or without content, update with content (resumable uploads), get, and download (alt=media). */
package com.aldetro.drastic.stub;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.json.Json;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

public class DriveServer extends HttpTransport {
	private static final String FOLDER_TYPE = "application/vnd.google-apps.folder";
	private static final String FILES_URL = "https://www.googleapis.com/drive/v2/files";
	private static final String UPLOAD_URL = "https://www.googleapis.com/upload/drive/v2/files";

	private final java.io.File root;
	private final JsonFactory json = GsonFactory.getDefaultInstance();
	/** Resumable uploads under way: upload id to the file being written and the bytes so far. */
	private final Map<String, java.io.File> uploadTargets = new HashMap<>();
	private final Map<String, ByteArrayOutputStream> uploadBytes = new HashMap<>();

	public DriveServer(java.io.File root) {
		this.root = root;
	}

	@Override
	protected LowLevelHttpRequest buildRequest(final String method, final String url) {
		return new LowLevelHttpRequest() {
			private final Map<String, String> headers = new HashMap<>();

			@Override
			public void addHeader(String name, String value) {
				headers.put(name.toLowerCase(), value);
			}

			@Override
			public LowLevelHttpResponse execute() throws IOException {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				if (getStreamingContent() != null) {
					getStreamingContent().writeTo(out);
				}
				InputStream body = new ByteArrayInputStream(out.toByteArray());
				if ("gzip".equals(getContentEncoding())) {
					body = new GZIPInputStream(body);
				}
				try {
					return answer(method, new GenericUrl(url), headers, body.readAllBytes());
				} catch (FileNotFoundException e) {
					return error(404, "File not found: " + e.getMessage());
				}
			}
		};
	}

	private LowLevelHttpResponse answer(String method, GenericUrl url, Map<String, String> headers, byte[] body) throws IOException {
		// Any authorization header is accepted whatever its value, unlike Drive, which answers 401
		// to a missing, invalid or expired token.
		if (!headers.containsKey("authorization")) {
			return error(401, "Login Required");
		}
		List<String> path = url.getPathParts();
		String id = path.get(path.size() - 1);
		id = id.equals("files") ? null : id;
		String uploadId = (String) url.getFirst("upload_id");
		if (uploadId != null) {
			return receive(uploadId, headers.get("content-range"), body);
		}
		if ("media".equals(url.getFirst("alt"))) {
			return new MockLowLevelHttpResponse().setContentType("application/octet-stream").setContent(Files.readAllBytes(file(id).toPath()));
		}
		if (method.equals("GET")) {
			return id == null ? list((String) url.getFirst("q")) : ok(describe(file(id)));
		}
		// insert (POST) or update (PUT), with the file's metadata as the body
		File meta = body.length > 0 ? json.fromInputStream(new ByteArrayInputStream(body), File.class) : new File();
		java.io.File target;
		if (id != null) {
			target = file(id);
		} else {
			String parent = meta.getParents() == null ? "root" : meta.getParents().get(0).getId();
			// An insert whose title already exists in the parent reuses that file or folder here,
			// whereas Drive allows repeated titles and creates a second item with its own id.
			target = new java.io.File(file(parent), meta.getTitle());
		}
		if ("resumable".equals(url.getFirst("uploadType"))) {
			String upload = Integer.toString(uploadTargets.size() + 1);
			uploadTargets.put(upload, target);
			uploadBytes.put(upload, new ByteArrayOutputStream());
			return new MockLowLevelHttpResponse().addHeader("Location", UPLOAD_URL + "?upload_id=" + upload);
		}
		// Metadata sent with an update, such as a new title or parents, is not applied in this
		// stub; Drive applies it.
		if (FOLDER_TYPE.equals(meta.getMimeType())) {
			target.mkdir();
		} else {
			target.createNewFile();
		}
		return ok(describe(target));
	}

	/** One chunk of a resumable upload, its place given as "bytes first-last/total". */
	private LowLevelHttpResponse receive(String upload, String range, byte[] chunk) throws IOException {
		ByteArrayOutputStream bytes = uploadBytes.get(upload);
		if (bytes == null) {
			return error(404, "No such upload");
		}
		bytes.write(chunk);
		long total = Long.parseLong(range.substring(range.indexOf('/') + 1));
		if (bytes.size() < total) {
			return new MockLowLevelHttpResponse().setStatusCode(308).addHeader("Range", "bytes=0-" + (bytes.size() - 1));
		}
		java.io.File target = uploadTargets.remove(upload);
		uploadBytes.remove(upload);
		Files.write(target.toPath(), bytes.toByteArray());
		return ok(describe(target));
	}

	private LowLevelHttpResponse list(String q) throws IOException {
		List<String> terms = terms(q == null ? "" : q);
		List<File> items = new ArrayList<>();
		try (Stream<java.nio.file.Path> all = Files.walk(root.toPath())) {
			for (java.nio.file.Path p : all.skip(1).sorted().collect(Collectors.toList())) {
				File item = describe(p.toFile());
				if (matches(item, terms)) {
					items.add(item);
				}
			}
		} catch (IllegalArgumentException e) {
			return error(400, "Invalid query");
		}
		return ok(new FileList().setKind("drive#fileList").setItems(items));
	}

	/** Splits a query into words, '=' and quoted strings (backslash escapes the next character). */
	private static List<String> terms(String q) {
		List<String> words = new ArrayList<>();
		int i = 0;
		while (i < q.length()) {
			char c = q.charAt(i);
			StringBuilder word = new StringBuilder();
			if (c == ' ') {
				i++;
				continue;
			} else if (c == '\'' || c == '"') {
				for (i++; q.charAt(i) != c; i++) {
					if (q.charAt(i) == '\\') {
						i++;
					}
					word.append(q.charAt(i));
				}
				i++;
			} else if (c == '=') {
				word.append(c);
				i++;
			} else {
				while (i < q.length() && " ='\"".indexOf(q.charAt(i)) < 0) {
					word.append(q.charAt(i++));
				}
			}
			words.add(word.toString());
		}
		return words;
	}

	/** Each term is three words (a op b) and terms are joined by "and". */
	private static boolean matches(File item, List<String> words) {
		for (int i = 0; i < words.size(); i += 4) {
			if (i + 2 >= words.size() || (i + 3 < words.size() && !words.get(i + 3).equals("and"))) {
				throw new IllegalArgumentException();
			}
			String a = words.get(i), op = words.get(i + 1), b = words.get(i + 2);
			String value = a.equals("title") ? item.getTitle() : a.equals("mimeType") ? item.getMimeType()
					: a.equals("trashed") ? "false" : null;
			boolean match;
			if (op.equals("in") && b.equals("parents")) {
				match = item.getParents().get(0).getId().equals(a);
			} else if (op.equals("contains")) {
				match = value != null && value.contains(b);
			} else if (op.equals("=")) {
				match = b.equals(value);
			} else {
				throw new IllegalArgumentException();
			}
			if (!match) {
				return false;
			}
		}
		return true;
	}

	private String idOf(java.io.File f) {
		if (f.equals(root)) {
			return "root";
		}
		String relative = root.toPath().relativize(f.toPath()).toString();
		return Base64.getUrlEncoder().withoutPadding().encodeToString(relative.getBytes(StandardCharsets.UTF_8));
	}

	private java.io.File file(String id) throws FileNotFoundException {
		java.io.File f = id.equals("root") ? root
				: new java.io.File(root, new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8));
		if (!f.exists()) {
			throw new FileNotFoundException(id);
		}
		return f;
	}

	private File describe(java.io.File f) {
		File item = new File().setKind("drive#file").setId(idOf(f)).setTitle(f.getName())
				.setParents(Collections.singletonList(new ParentReference().setId(idOf(f.getParentFile()))));
		if (f.isDirectory()) {
			return item.setMimeType(FOLDER_TYPE);
		}
		// Every file is reported as application/octet-stream whatever mimeType was given at
		// insert, unlike Drive, which keeps the type the client set.
		return item.setMimeType("application/octet-stream").setFileSize(f.length())
				.setDownloadUrl(FILES_URL + "/" + item.getId() + "?alt=media");
	}

	private MockLowLevelHttpResponse ok(Object result) throws IOException {
		return new MockLowLevelHttpResponse().setContentType(Json.MEDIA_TYPE).setContent(json.toByteArray(result));
	}

	private MockLowLevelHttpResponse error(int code, String message) {
		String body = "{\"error\":{\"code\":" + code + ",\"message\":\"" + message + "\"}}";
		return new MockLowLevelHttpResponse().setStatusCode(code).setContentType(Json.MEDIA_TYPE).setContent(body);
	}
}
