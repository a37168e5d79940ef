/*
 * Stand-in for the OMP membership server (a sign-in service, not rebuilt): HTTP on 127.0.0.1.
 * Bytes 0-1 of a request are the command, 2-13 the phone field. A join request (0x0100) answers
 * the member status at bytes 95-102; a device registration (0x1300) records the phone field.
 * Bytes 2-3 of an answer are the error code, 4-5 the result. Starting it points the system
 * property omp.server.url at it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public class OmpServer {
	private static final int JOIN = 0x0100;
	private static final int REGISTER = 0x1300;
	private static final String MEMBER = "US000501";
	private static final String NOT_MEMBER = "US000500";
	private static final int REGISTERED = 1000;
	private static final int ALREADY_REGISTERED = 2100;

	private final HttpServer server;
	private final Set<String> members = new HashSet<String>();
	/** The error code that every answer carries; 0 for none. */
	public volatile int errorCode;

	public OmpServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		System.setProperty("omp.server.url",
				"http://127.0.0.1:" + server.getAddress().getPort() + "/shop_client/scproxy.omp");
	}

	/** Makes the phone with this line 1 number a member, as a registration would. */
	public synchronized void addMember(String number) {
		members.add(phoneField(number));
	}

	/** The phone field as the connectors write it: 12 characters, zero-padded, the last one a zero byte. */
	private static String phoneField(String number) {
		return (number + "000000000000").substring(0, 11) + "\0";
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		byte[] request = exchange.getRequestBody().readAllBytes();
		int command = ((request[0] & 0xff) << 8) | (request[1] & 0xff);
		String phone = new String(request, 2, 12, StandardCharsets.ISO_8859_1);
		byte[] answer = new byte[128];
		int result = 0;
		if (command == JOIN) {
			byte[] status = (members.contains(phone) ? MEMBER : NOT_MEMBER).getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy(status, 0, answer, 95, status.length);
		} else if (command == REGISTER && errorCode == 0) {
			result = members.add(phone) ? REGISTERED : ALREADY_REGISTERED;
		}
		answer[0] = (byte) ((command + 1) >> 8);
		answer[1] = (byte) (command + 1);
		answer[2] = (byte) (errorCode >> 8);
		answer[3] = (byte) errorCode;
		answer[4] = (byte) (result >> 8);
		answer[5] = (byte) result;
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	public void stop() {
		server.stop(0);
	}
}
