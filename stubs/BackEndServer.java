// Stand-in for the real back end, for runs and tests on this machine: a minimal XMPP server that
// logs a client in with DIGEST-MD5, prints each stanza it then receives as one line and answers
// each <iq type='set'>, and the HTTP disco answering from an apps file. Loopback only, JDK only.
// Run: java stubs/BackEndServer.java [xmppPort] [discoPort] [password] [appsFile]

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a loopback-only XMPP listener and an HTTP /disco endpoint. Each accepted socket gets a
 * thread whose serve loop cuts the character stream into top-level stanzas by tracking tag depth.
 * serve answers the stream opening with DIGEST-MD5 as the only offered mechanism. The connection's
 * Session then sends a random nonce challenge on auth, compares the client's digest with one
 * computed from the configured password, and after success prints each stanza on one line and
 * answers each iq set with a result carrying its id. The disco handler looks up the package
 * parameter in the apps file and returns JSON with appId and disabled flags, or 404 when the
 * package is absent.
 */
public final class BackEndServer {

	private static final String SASL = " xmlns='urn:ietf:params:xml:ns:xmpp-sasl'";
	private static final Pattern PAIR = Pattern.compile("([\\w-]+)=(?:\"([^\"]*)\"|([^,]*))");

	private static String password;

	public static void main(String[] args) throws Exception {
		int xmppPort = Integer.parseInt(args.length > 0 ? args[0] : "5222");
		int discoPort = Integer.parseInt(args.length > 1 ? args[1] : "5280");
		password = args.length > 2 ? args[2] : "secret";
		Properties apps = new Properties();
		try (Reader in = new FileReader(args.length > 3 ? args[3] : "stubs/apps.properties")) {
			apps.load(in);
		}
		InetAddress loopback = InetAddress.getLoopbackAddress();
		HttpServer disco = HttpServer.create(new InetSocketAddress(loopback, discoPort), 0);
		disco.createContext("/disco", exchange -> {
			Map<String, String> query = new HashMap<>();
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				String[] split = pair.split("=", 2);
				query.put(split[0], URLDecoder.decode(split[1], UTF_8));
			}
			String app = apps.getProperty(query.get("package"));
			byte[] body = app == null ? new byte[0] : ("{\"appId\":\"" + app.split(" ")[0]
					+ "\",\"disabled\":" + app.endsWith(" disabled")
					+ ",\"hardDisabled\":" + app.endsWith(" hardDisabled") + "}").getBytes(UTF_8);
			exchange.sendResponseHeaders(app == null ? 404 : 200, app == null ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		disco.start();
		ServerSocket server = new ServerSocket(xmppPort, 50, loopback);
		System.out.println("Listening: XMPP on " + xmppPort + ", disco on " + discoPort);
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	/** Cuts the client's stream into its top-level stanzas. */
	private static void serve(Socket socket) {
		try (socket) {
			Reader in = new InputStreamReader(socket.getInputStream(), UTF_8);
			Session session = new Session(new OutputStreamWriter(socket.getOutputStream(), UTF_8));
			StringBuilder stanza = new StringBuilder();
			int depth = 0;
			for (int c = in.read(); c >= 0; c = in.read()) {
				if (c != '<') {
					if (depth > 1) {
						stanza.append((char) c);
					}
					continue;
				}
				StringBuilder tag = new StringBuilder("<");
				for (char quote = 0; c != '>' || quote != 0; tag.append((char) c)) {
					if ((c = in.read()) < 0) {
						return;
					}
					if (quote == 0 && (c == '\'' || c == '"')) {
						quote = (char) c;
					} else if (c == quote) {
						quote = 0;
					}
				}
				String text = tag.toString();
				boolean end = text.startsWith("</");
				if (text.startsWith("<?")) {
					continue;
				} else if (depth == 0) {
					depth = 1;
					session.send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' "
							+ "xmlns:stream='http://etherx.jabber.org/streams' from='backend' version='1.0'>"
							+ "<stream:features><mechanisms" + SASL + "><mechanism>DIGEST-MD5</mechanism>"
							+ "</mechanisms></stream:features>");
					continue;
				} else if (depth == 1 && end) {
					return;
				}
				stanza.append(text);
				depth += end ? -1 : text.endsWith("/>") ? 0 : 1;
				if (depth == 1) {
					if (!session.handle(stanza.toString())) {
						return;
					}
					stanza.setLength(0);
				}
			}
		} catch (Exception e) {
			System.out.println("Connection ended: " + e);
		}
	}

	private static final class Session {

		private final Writer out;
		private String nonce;
		private boolean authenticated;

		Session(Writer out) {
			this.out = out;
		}

		void send(String xml) throws Exception {
			out.write(xml);
			out.flush();
		}

		/** Answers one stanza; false closes the connection. */
		boolean handle(String xml) throws Exception {
			String head = xml.substring(0, xml.indexOf('>'));
			if (authenticated) {
				System.out.println(xml.replace("\n", ""));
				if (head.startsWith("<iq") && "set".equals(attribute(head, "type"))) {
					send("<iq type='result' id='" + attribute(head, "id") + "'/>");
				}
			} else if (head.startsWith("<auth")) {
				byte[] random = new byte[12];
				new SecureRandom().nextBytes(random);
				nonce = HexFormat.of().formatHex(random);
				String challenge = "realm=\"backend\",nonce=\"" + nonce
						+ "\",qop=\"auth\",charset=utf-8,algorithm=md5-sess";
				send("<challenge" + SASL + ">" + Base64.getEncoder().encodeToString(challenge.getBytes(UTF_8))
						+ "</challenge>");
			} else if (head.startsWith("<response") && nonce != null) {
				String body = xml.substring(head.length() + 1, xml.lastIndexOf('<')).trim();
				Map<String, String> values = new HashMap<>();
				Matcher matcher = PAIR.matcher(new String(Base64.getDecoder().decode(body), UTF_8));
				while (matcher.find()) {
					values.put(matcher.group(1), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
				}
				authenticated = expectedResponse(values).equals(values.get("response"));
				send(authenticated ? "<success" + SASL + "/>" : "<failure" + SASL + "><not-authorized/></failure>");
				return authenticated;
			}
			return true;
		}

		/** RFC 2831's response for these values, this session's nonce and the password. */
		private String expectedResponse(Map<String, String> values) throws Exception {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(md5.digest((values.get("username") + ":" + values.getOrDefault("realm", "") + ":"
					+ password).getBytes(UTF_8)));
			String cnonce = values.get("cnonce");
			String a1 = md5(md5, ":" + nonce + ":" + cnonce);
			String a2 = md5(md5, "AUTHENTICATE:" + values.get("digest-uri"));
			return md5(md5, a1 + ":" + nonce + ":" + values.get("nc") + ":" + cnonce + ":" + values.get("qop") + ":" + a2);
		}
	}

	private static String md5(MessageDigest md5, String text) {
		return HexFormat.of().formatHex(md5.digest(text.getBytes(UTF_8)));
	}

	private static String attribute(String head, String name) {
		Matcher matcher = Pattern.compile("\\s" + name + "=['\"]([^'\"]*)").matcher(head);
		return matcher.find() ? matcher.group(1) : null;
	}
}
