package kd.bos.open.v3.core.util.rest;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.misc.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.open.v3.common.exception.InvalidRequestException;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.core.util.ContextUtil;

public class HttpUtil {
	public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;
	public static final String UTF8 = "UTF-8";
	private static final String CHARSET_TAG = "charset=";
	/**
	 * 5242880 bytes is 5 × 1024 × 1024; getMaxPayloadSize falls back to it.
	 */
	private static final long DEFAULT_MAX_PAYLOAD_SIZE = 5242880L;
	private static Log logger = LogFactory.getLog(HttpUtil.class);

	public static final char SEPARATOR = '/';

	public static boolean isSeparator(char c) {
		return c == '/';
	}

	/**
	 * The substring tests run in order, so "application/json; charset=UTF-8" gives JSON.
	 * "text/xml" hits the xml test before the text test and is rejected with 415. A null header
	 * defaults to JSON.
	 */
	public static FormatType parseFormatType(String contentType) {
		if (contentType == null) {
			return FormatType.JSON;
		}
		if (contentType.contains("json")) {
			return FormatType.JSON;
		}
		if (contentType.contains("x-www-form-urlencoded")) {
			return FormatType.URLENCODE;
		}
		if (contentType.contains("xml")) {
			throw new RestApiException("Unsupported Media Type :" + contentType, HttpStatusCode.UNSUPPORTED_MEDIA_TYPE);
		}
		if (contentType.contains("text")) {
			return FormatType.TEXT;
		}
		throw new RestApiException("Unsupported Media Type :" + contentType, HttpStatusCode.UNSUPPORTED_MEDIA_TYPE);
	}

	/**
	 * Segments are split on ";" and the tag match is case-sensitive, so "Charset=GBK" is not
	 * recognized. Any header without a matching segment falls back to "UTF-8".
	 */
	public static String parseCharset(String contentType) {
		if (contentType == null) {
			return "UTF-8";
		}
		String[] split = contentType.split(";");
		for (int i = 0; i < split.length; i++) {
			String s = D.s(split[i]);
			if ((s != null) && (s.startsWith("charset="))) {
				return D.s(s.substring("charset=".length()));
			}
		}
		return "UTF-8";
	}

	public static Charset getCharsetByName(String charsetName) {
		if (charsetName == null) {
			return DEFAULT_CHARSET;
		}
		if (isCharsetSupported(charsetName)) {
			return Charset.forName(charsetName);
		}
		throw new RestApiException("Unsupported charset :" + charsetName, HttpStatusCode.NOT_ACCEPTABLE);
	}

	/**
	 * Entries are tried in header order and the part after ";" is cut off, so q-values never
	 * affect ranking. Example: "foo, ISO-8859-1;q=0.5, utf-8" returns "ISO-8859-1". A null header
	 * returns null, leaving the choice to the caller.
	 */
	public static String determineCharsetByAcceptCharset(String acceptCharset) {
		if (acceptCharset == null) {
			return null;
		}
		String[] charsets = acceptCharset.split(",");
		for (String charset : charsets) {
			charset = charset.trim().split(";")[0];
			if (isCharsetSupported(charset)) {
				return charset;
			}
		}
		throw new RestApiException("Unsupported charsets :" + acceptCharset, HttpStatusCode.NOT_ACCEPTABLE);
	}

	/**
	 * Charset.isSupported throws on null or illegal names. Catching that turns it into false, so
	 * callers raise their own 406 instead.
	 */
	public static boolean isCharsetSupported(String charset) {
		try {
			return Charset.isSupported(charset);
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * A non-empty Accept header wins outright; the request Content-Type is consulted only when
	 * Accept is empty.
	 */
	public static String determineContentType(String acceptHeader, String requestContentType) {
		if (!StringUtil.isEmpty(acceptHeader)) {
			return findMediaType(acceptHeader);
		}
		return findMediaType(requestContentType);
	}

	private static String findMediaType(String content) {
		if (content == null) {
			return "application/json";
		}
		if (content.contains("application/json")) {
			return "application/json";
		}
		if (content.contains("*/*")) {
			return "application/json";
		}
		if ((content.contains("application/xml")) || (content.contains("text/xml"))) {
			throw new RestApiException("Unsupported Media Type :" + content, HttpStatusCode.UNSUPPORTED_MEDIA_TYPE);
		}
		if (content.contains("application/x-www-form-urlencoded")) {
			return "application/x-www-form-urlencoded";
		}
		if (content.contains("text/plain")) {
			return "text/plain";
		}
		throw new RestApiException("Unsupported Media Type :" + content, HttpStatusCode.UNSUPPORTED_MEDIA_TYPE);
	}

	/**
	 * Example: ("text/plain", null) gives "text/plain; charset=UTF-8".
	 */
	public static String buildContentType(String contentType, String charset) {
		if (contentType == null) {
			contentType = "application/json";
		}
		if (charset == null) {
			charset = "UTF-8";
		}
		return String.format("%s; charset=%s", contentType, charset);
	}

	public static String buildJsonAndUtf8ContentType() {
		return "application/json; charset=UTF-8";
	}

	/**
	 * Close failures are logged, not thrown, so this can run in a finally block without masking an
	 * earlier exception.
	 */
	public static void close(InputStream in) {
		if (in != null)
			try {
				in.close();
			} catch (Throwable t) {
				logger.error("kd.bos.open.v3.core.util.rest.HttpUtil.close(InputStream)", t);
			}
	}

	public static void close(OutputStream out) {
		if (out != null)
			try {
				out.close();
			} catch (Throwable t) {
				logger.error("kd.bos.open.v3.core.util.rest.HttpUtil.close(OutputStream)", t);
			}
	}

	@SuppressWarnings("unchecked")
	public static String encode(String key, Object value) {
		if ((value instanceof List)) {
			return encodeListValue(key, (List<Object>) value);
		}
		return encodeSingleValue(key, value);
	}

	private static String encodeListValue(String key, List<Object> listValue) {
		StringBuilder s = new StringBuilder();
		for (Object v : listValue) {
			if (s.length() > 0) {
				s.append('&');
			}
			s.append(encodeSingleValue(key, v));
		}
		return s.toString();
	}

	/**
	 * Key and value are both URL-encoded as UTF-8, so a space becomes "+" and "&" or "=" inside
	 * them cannot split the pair.
	 */
	private static String encodeSingleValue(String key, Object v) {
		StringBuilder s = new StringBuilder();
		s.append(encode(key));
		s.append('=');
		String value = v == null ? "" : v.toString();
		s.append(encode(value));
		return s.toString();
	}

	/**
	 * Pairs are joined with "&" in the map's iteration order. FormatType.URLENCODE uses this for
	 * Map bodies.
	 */
	public static String encode(Map<String, Object> data) {
		StringBuilder s = new StringBuilder();
		for (Map.Entry<String, Object> e : data.entrySet()) {
			if (s.length() > 0) {
				s.append('&');
			}
			String key = e.getKey();
			Object v = e.getValue();
			s.append(encode(key, v));
		}
		return s.toString();
	}

	public static long getMaxPayloadSize() {
		String property = ContextUtil.getTenantProperty("open_rest_max_payload_size");
		// A tenant-level "open_rest_max_payload_size" property overrides the 5 MB default.
		return property == null ? DEFAULT_MAX_PAYLOAD_SIZE : D.l(property);
	}

	private static String encode(String value) {
		try {
			// UTF-8 is a charset every Java platform must support, so the catch below is not
			// expected to run in practice.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new InvalidRequestException(e);
		}
	}

	public static String decode(String value) {
		try {
			// Decodes "+" to a space and %XX escapes as UTF-8. A malformed escape raises
			// IllegalArgumentException from URLDecoder, which is not wrapped here.
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new InvalidRequestException(e);
		}
	}
}
