/*
 * Checks network reachability with a HEAD request to a fixed endpoint, and with a GET when the
 * server answers 405 or 501. Any 2xx or 3xx status counts as online. Every outcome, exceptions
 * included, comes back as a Result holding the online flag, status code, round-trip time and error
 * text, so callers never see an exception.
 */
package se.telsatia.breeze.common.util;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

public final class InternetProbe {

	public static final URI ENDPOINT =
			URI.create("https://licensing.example/api/log/iprequest");

	/**
	 * On an exception, statusCode is 0, rtt is zero and error holds the exception's class and
	 * message.
	 */
	public record Result(boolean online, int statusCode, Duration rtt, String error) {
		public boolean offline() { return !online; }
	}

	public static Result checkOnline() {
		return checkOnline(Duration.ofSeconds(3));
	}

	public static Result checkOnline(Duration timeout) {
		// The same timeout bounds both connecting and each request; followed redirects mean a 3xx
		// is seldom the final status.
		try (HttpClient client = HttpClient.newBuilder()
				.version(HttpClient.Version.HTTP_2)
				.followRedirects(HttpClient.Redirect.NORMAL)
				.connectTimeout(timeout)
				.build()) {

			HttpRequest head = HttpRequest.newBuilder(ENDPOINT)
					.timeout(timeout)
					.method("HEAD", HttpRequest.BodyPublishers.noBody())
					.build();
			// Only the send is timed, not building the client.
			long t0 = System.nanoTime();
			HttpResponse<Void> headResp = client.send(head, HttpResponse.BodyHandlers.discarding());
			Duration headRtt = Duration.ofNanos(System.nanoTime() - t0);

			// For example, 204 means online and 404 offline.
			if (headResp.statusCode() >= 200 && headResp.statusCode() < 400) {
				return new Result(true, headResp.statusCode(), headRtt, null);
			}

			// Some servers reject HEAD; retry with GET
			if (headResp.statusCode() == 405 || headResp.statusCode() == 501) {
				HttpRequest get = HttpRequest.newBuilder(ENDPOINT).timeout(timeout).GET().build();
				long t1 = System.nanoTime();
				HttpResponse<Void> getResp = client.send(get, HttpResponse.BodyHandlers.discarding());
				Duration getRtt = Duration.ofNanos(System.nanoTime() - t1);
				boolean ok = getResp.statusCode() >= 200 && getResp.statusCode() < 400;
				return new Result(ok, getResp.statusCode(), getRtt, ok ? null : "GET probe failed");
			}

			return new Result(false, headResp.statusCode(), headRtt, "HEAD probe failed");

		} catch (Exception e) {
			return new Result(false, 0, Duration.ZERO, e.getClass().getSimpleName() + ": " + e.getMessage());
		}
	}

	public static void main(String[] args) {
		Result r = checkOnline();
		String msg = r.online()
				? ("Online, status=" + r.statusCode() + ", rtt=" + r.rtt().toMillis() + " ms")
				: ("Offline, status=" + r.statusCode() + ", error=" + r.error());
		System.out.println(msg);
	}
}
