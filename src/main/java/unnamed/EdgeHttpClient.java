/*
 * Sends small HTTPS requests to edge servers, each described by an endpoint's host, port and
 * literal address, over the Network that the provider returns. fetchManifest and requestWithDigest
 * check their inputs against fixed allow-lists and then call requestViaNetwork. requestViaNetwork
 * parses the address, calls sendHttpsRequest, and retries once on another address that the network
 * resolves for the host. sendHttpsRequest opens a TLS socket that checks the host name, writes one
 * HTTP/1.1 request and passes the socket to readHttpResponse, which accepts only a 200 reply with
 * strict headers and a body framed by Content-Length. probeEndpoints races probe tasks on the
 * shared executor and moves the endpoint of the first useful result to the front of a list.
 */
package unnamed;

import android.net.Network;
import android.system.Os;
import android.system.OsConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class EdgeHttpClient {
    /**
     * All instances share this pool, and probeEndpoints runs its probes here, so at most six
     * probes run at once and the rest wait in the queue.
     */
    public static final ExecutorService executor =
            Executors.newFixedThreadPool(6,new NumberedThreadFactory(0));

    public final NetworkProvider networkProvider;

    public EdgeHttpClient(NetworkProvider networkProvider) {
        this.networkProvider = networkProvider;
    }

    /**
     * Only the three fixed authority paths are allowed. The request goes out as a GET with no
     * access key, no content type and an empty body, and max bounds the size of the response.
     */
    public final byte[] fetchManifest(EdgeEndpoint endpoint,String path,int max) throws IOException {
        if (CollectionsKt.listOf("/nvt/authority/manifest.cbor", "/nvt/authority/manifest.sig",
                "/nvt/authority/publishers.v1").contains(path)) {
            return requestViaNetwork(endpoint,path,null,null,new byte[0],null,max);
        } else {
            EdgeLog.failRequirement("Failed requirement.");
            return null;
        }
    }

    public final byte[] requestWithDigest(EdgeEndpoint endpoint,String path,
                                          String digest,String responseType,
                                          byte[] content,String requestType,
                                          int maxResponseBytes) throws IOException {
        // The digest must be exactly 64 lowercase hex characters. The check is case-sensitive, so
        // an uppercase A fails it.
        if (digest.length() != 64) {
            EdgeLog.failRequirement("Failed requirement.");
            return null;
        }
        for (int i = 0; i < digest.length(); i++) {
            if (!StringsKt.contains("0123456789abcdef", digest.charAt(i), false)) {
                EdgeLog.failRequirement("Failed requirement.");
                return null;
            }
        }
        // Bodies over 4096 bytes are refused before the path and endpoint are checked; a body of
        // exactly 4096 bytes passes.
        if (content.length > 4096) {
            EdgeLog.failRequirement("Failed requirement.");
            return null;
        } else if (path.equals("/nvt/android/v2/generation") || path.equals("/nvt/android/v1/session-credential")
                || path.equals("/nvt/android/v1/carrier-bundle")) {
            // The endpoint must match a default mirror on both host and port; its address is not
            // compared, and an empty mirror list rejects every request.
            List<EdgeEndpoint> defaults = ManifestUpdater.defaultMirrors;
            if (defaults == null || !defaults.isEmpty()) {
                for (EdgeEndpoint mirror : defaults) {
                    if (Intrinsics.areEqual(mirror.host,endpoint.host) && mirror.port == endpoint.port) {
                        return requestViaNetwork(endpoint,path,digest,responseType,content,requestType,maxResponseBytes);
                    }
                }
            }
            EdgeLog.failRequirement("Failed requirement.");
            return null;
        } else {
            EdgeLog.failRequirement("Failed requirement.");
            return null;
        }
    }

    /**
     * Returns the list reordered so that the endpoint from the first probe to finish with a
     * non-null result comes first. If no such result arrives within six seconds, the input list is
     * returned unchanged.
     */
    public final List<EdgeEndpoint> probeEndpoints(List<EdgeEndpoint> endpoints) {
        // With zero or one endpoint there is nothing to reorder, so no tasks are started.
        if (endpoints.size() <= 1) return endpoints;
        ExecutorCompletionService<EdgeEndpoint> service = new ExecutorCompletionService<>(executor);
        List<Future<EdgeEndpoint>> futures = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(endpoints, 10));
        int index = 0;
        for (EdgeEndpoint endpoint : endpoints) {
            // Guards the int index against wrapping past Integer.MAX_VALUE.
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            // Each probe gets its position in the input list, this client and its endpoint.
            futures.add(service.submit(new EdgeProbeTask(index++,this,endpoint)));
        }
        try {
            // A single six-second budget covers all the waits together, not each poll on its own.
            long deadline = System.nanoTime() + 6000000000L;
            for (int i = 0; i < futures.size(); i++) {
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) return endpoints;
                // Futures come back in the order they complete, so the fastest probe is examined
                // first, whatever its place in the list.
                Future<EdgeEndpoint> future = service.poll(remaining,TimeUnit.NANOSECONDS);
                if (future == null) return endpoints;
                EdgeEndpoint selected = future.get();
                // A null result is skipped and the loop waits for the next probe. For [A, B, C],
                // if C finishes first with null and B's probe then returns B, the result is [B, A,
                // C].
                if (selected != null) {
                    List<EdgeEndpoint> others = new ArrayList<>();
                    for (EdgeEndpoint other : endpoints) {
                        // Every entry equal to the selected one is dropped, so duplicates of it do
                        // not appear again further down.
                        if (!Intrinsics.areEqual(other, selected)) {
                            others.add(other);
                        }
                    }
                    return CollectionsKt.plus(CollectionsKt.listOf(selected), others);
                }
            }
        } catch (InterruptedException | ExecutionException ex) {
            // The InterruptedException or ExecutionException itself is rethrown without wrapping,
            // even though the method declares no checked exceptions.
            throw rethrowUnchecked(ex);
        } finally {
            // Runs on every exit path and interrupts any probe still running; cancelling a probe
            // that has already finished has no effect.
            for (Future<EdgeEndpoint> future : futures) future.cancel(true);
        }
        return endpoints;
    }

    /**
     * Returns the response body, or null when there is no network, when the address does not
     * parse, or when the reply is rejected.
     */
    public final byte[] requestViaNetwork(EdgeEndpoint endpoint,String path,
                                          String digest,String responseType,
                                          byte[] content,String requestType,
                                          int maxBytes) throws IOException {
        // The provider is asked on every call, so a change of network takes effect on the next
        // request.
        Network network = (Network) networkProvider.get();
        if (network == null) {
            EdgeLog.warn("no physical Network");
            return null;
        }
        // endpoint.address must be a numeric literal. A colon selects IPv6 and anything else IPv4,
        // and no DNS lookup happens at this step.
        InetAddress address = Os.inet_pton(
                StringsKt.contains(endpoint.address, ':', false) ? OsConstants.AF_INET6 : OsConstants.AF_INET,
                endpoint.address
        );
        if (address == null) {
            EdgeLog.warn("invalid signed Edge address");
            return null;
        }
        try {
            return sendHttpsRequest(network, address, endpoint, path, digest, responseType, content, requestType, maxBytes);
        } catch (SubscriptionDeniedException ex) {
            // This exception is caught before IOException, so a subscription denial is passed on
            // at once and never retried.
            throw ex;
        } catch (IOException ex) {
            // Retry once with another address the network resolves for the host
            InetAddress[] all = network.getAllByName(endpoint.host);
            // Takes the first resolved address that differs from the one just tried. If every
            // result equals it, the original failure is rethrown. Only one retry is made, and a
            // failure on the retry propagates as it is.
            InetAddress fallback = null;
            for (InetAddress resolved : all) {
                if (!Intrinsics.areEqual(resolved,address)) {
                    fallback = resolved;
                    break;
                }
            }
            if (fallback == null) throw ex;
            return sendHttpsRequest(network,fallback,endpoint,path,digest,responseType,content,requestType,maxBytes);
        }
    }

    /**
     * Reads one HTTP/1.1 response and returns its body, or null on any framing problem. A non-null
     * responseType is both the required Content-Type and the trigger for the 401/403 check.
     */
    public static byte[] readHttpResponse(SSLSocket socket,String responseType,int max)
            throws IOException {
        // max must lie between 1 and 2097152 bytes, and the Content-Length must fall within that
        // range.
        if (!(max >= 1 && max < 2097153)) {
            EdgeLog.failRequirement("Failed requirement.");
            return null;
        }
        InputStream in = socket.getInputStream();
        // Bytes are read one at a time so that no part of the body is taken from the stream while
        // the end of the header is being found.
        ByteArrayOutputStream headerBytes = new ByteArrayOutputStream();
        byte[] ending = new byte[]{'\r','\n','\r','\n'};
        int endingIndex = 0;
        // Read byte by byte until the blank line that ends the header block
        while (endingIndex < ending.length) {
            int value = in.read();
            if (value < 0) {
                EdgeLog.warn("truncated HTTP header");
                return null;
            } else if (headerBytes.size() >= 8192) {
                EdgeLog.warn("oversized HTTP header");
                return null;
            } else {
                headerBytes.write(value);
                if ((byte)value == ending[endingIndex]) {
                    endingIndex++;
                } else {
                    // A mismatched byte restarts the match, but a CR counts as the first byte of
                    // the terminator. For example, CR LF CR CR LF CR LF is accepted: the fourth
                    // byte resets the count to 1.
                    endingIndex = (value == '\r' ? 1 : 0);
                }
            }
        }
        // Decoding as US-ASCII and splitting on CRLF leaves two empty strings after the last
        // header; the header loop skips them.
        String headerText = headerBytes.toString("US-ASCII");
        String[] delimiters = {"\r\n"};
        String delimiter = delimiters[0];
        List<String> lines;
        if (delimiter.length() <= 0) {
            // Range-based split, only used for an empty delimiter
            List<String> delimiterList = Arrays.asList(delimiters);
            DelimiterRangeSequence ranges = new DelimiterRangeSequence(headerText, new DelimiterMatcher(2, delimiterList));
            RangeIterable rangeIterable = new RangeIterable(ranges);
            ArrayList<String> parts = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(rangeIterable, 10));
            Iterator<?> iterator = rangeIterable.iterator();
            while (iterator.hasNext()) {
                IndexRange range = (IndexRange) iterator.next();
                parts.add(headerText.subSequence(range.first, range.last + 1).toString());
            }
            lines = parts;
        } else {
            lines = StringsKt.split(headerText, delimiters, false, 0);
        }
        // The status code is the second space-separated token of the status line. For HTTP/1.1 403
        // Forbidden it is 403, which throws rather than returning null. Requests without a
        // responseType skip this check.
        if (responseType !=  null) {
            String code = null;
            String statusLine = CollectionsKt.firstOrNull(lines);
            if (statusLine != null) {
                List<String> parts = StringsKt.split(statusLine, new char[]{' '}, false, 0);
                code = 1 < parts.size() ? parts.get(1) : null;
            }
            if (CollectionsKt.contains(CollectionsKt.listOf("401", "403"), code)) {
                throw new SubscriptionDeniedException("subscription authorization denied");
            }
        }
        // The status line must match this text exactly, so HTTP/1.0 or a different reason phrase
        // is rejected even when the code is 200.
        if (!Intrinsics.areEqual(CollectionsKt.firstOrNull(lines),"HTTP/1.1 200 OK")) {
            EdgeLog.warn("Edge rejected request");
            return null;
        }
        Map<String,String> values = new LinkedHashMap<>();
        for (String line : CollectionsKt.drop(lines, 1)) {
            if (line.length() <= 0) continue;
            int separator = StringsKt.indexOf(line, ':', 0, false);
            // A line with no colon, or one that starts with a colon, has no header name and fails
            // the whole response.
            if (separator <= 0) {
                EdgeLog.warn("invalid HTTP header");
                return null;
            }
            // Names are lower-cased with Locale.ROOT, so the lookups below ignore case and do not
            // depend on the device locale.
            String name = line.substring(0,separator).toLowerCase(Locale.ROOT);
            String value = line.substring(separator + 1);
            // Trim whitespace from both ends
            int first = 0;
            boolean startFound = false;
            int last = value.length() - 1;
            while (first <= last) {
                int index = startFound ? last : first;
                boolean whitespace = CharUtil.isWhitespace(value.charAt(index));
                if (!startFound) {
                    if (!whitespace) {
                        startFound = true;
                    } else {
                        first++;
                    }
                } else {
                    if (!whitespace) {
                        break;
                    }
                    last--;
                }
            }
            value = value.subSequence(first,last + 1).toString();
            // A repeated header replaces the earlier value. A repeat of content-type,
            // content-length or transfer-encoding instead rejects the response, so the framing
            // cannot be ambiguous.
            String previous = values.put(name,value);
            if (previous != null && CollectionsKt.listOf("content-type","content-length","transfer-encoding")
                            .contains(name)) {
                EdgeLog.warn("duplicate HTTP header");
                return null;
            }
        }
        // The Content-Type match is exact, parameters included. Any Transfer-Encoding header is
        // refused, because the body is read only by Content-Length.
        if ((responseType != null && !Intrinsics.areEqual(values.get("content-type"),responseType))
                || values.containsKey("transfer-encoding")) {
            EdgeLog.warn("unexpected response type");
            return null;
        }
        String lengthText = values.get("content-length");
        if (lengthText != null) {
            CharUtil.checkRadix(10);
            // Parses a signed decimal int, accumulating negatively to detect overflow; null if malformed
            Integer length = null;
            int textLength = lengthText.length();
            parse:
            {
                if (textLength == 0) break parse;
                char firstChar = lengthText.charAt(0);
                // limit is the most negative accumulated value allowed: minus Integer.MAX_VALUE
                // for a positive number and Integer.MIN_VALUE for a negative one.
                int limit = -Integer.MAX_VALUE;
                boolean negative;
                int position;
                if (firstChar < '0') {
                    // A lone + or - has no digits, so it yields null.
                    if (textLength == 1) break parse;
                    if (firstChar == '+') {
                        negative = false;
                    } else if (firstChar == '-') {
                        limit = Integer.MIN_VALUE;
                        negative = true;
                    } else {
                        break parse;
                    }
                    position = 1;
                } else {
                    negative = false;
                    position = 0;
                }
                int result = 0;
                int multiplyLimit = -59652323;
                for (; position < textLength; position++) {
                    int digit = Character.digit((int) lengthText.charAt(position), 10);
                    if (digit < 0) break parse;
                    // Once the running value drops below multiplyLimit, the bound is recomputed
                    // once as limit / 10. If the value is still below it, multiplying by 10 would
                    // overflow, so parsing fails.
                    if (result < multiplyLimit) {
                        if (multiplyLimit != -59652323) break parse;
                        multiplyLimit = limit / 10;
                        if (result < multiplyLimit) break parse;
                    }
                    int scaled = result * 10;
                    // Checks that subtracting the digit keeps the value at or above limit. For 512
                    // the value goes 0, -5, -51, -512 and is then negated to 512.
                    if (scaled < limit + digit) break parse;
                    result = scaled - digit;
                }
                length = negative ? result : -result;
            }
            // A null length means the value was malformed or overflowed. It falls through to the
            // missing length warning, just as an absent header does.
            if (length != null) {
                int contentLength = length;
                // Zero and negative lengths are rejected, as is any length above max.
                if (!(1 <= contentLength && contentLength <= max)) {
                    EdgeLog.warn("invalid response length");
                    return null;
                }
                byte[] body = new byte[contentLength];
                int bodyIndex = 0;
                // read may return fewer bytes than asked for, so reading loops until exactly
                // contentLength bytes are in. Anything after them is left unread.
                while (bodyIndex < contentLength) {
                    int count = in.read(body,bodyIndex,contentLength - bodyIndex);
                    if (count < 0) {
                        EdgeLog.warn("truncated response");
                        return null;
                    }
                    bodyIndex += count;
                }
                return body;
            }
        }
        EdgeLog.warn("missing length");
        return null;
    }

    /**
     * Connects to the given address but runs TLS under endpoint.host, so SNI and the certificate
     * check use the host name while routing uses the address. The socket comes from the network's
     * own factory, which ties the connection to that network.
     */
    public static byte[] sendHttpsRequest(Network network,
                                          InetAddress address,
                                          EdgeEndpoint endpoint,
                                          String path,
                                          String digest,
                                          String accept,
                                          byte[] body,
                                          String contentType,
                                          int max) throws IOException {
        Socket raw = network.getSocketFactory().createSocket();
        byte[] response;
        try {
            String host = endpoint.host;
            int port = endpoint.port;
            // Setting up the connection may take at most 5 seconds.
            raw.connect(
                    new InetSocketAddress(address,port),
                    5000
            );
            // Each later blocking read on this connection, including those made by the handshake
            // and the response read, may wait at most 8 seconds.
            raw.setSoTimeout(8000);
            // Passing autoClose as true makes closing the TLS socket close raw as well.
            SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(raw, host, port, true);
            try {
                SSLParameters parameters = sslSocket.getSSLParameters();
                // The HTTPS identification algorithm makes the handshake fail when the certificate
                // does not match host.
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                parameters.setServerNames(CollectionsKt.listOf(new SNIHostName(host)));
                sslSocket.setSSLParameters(parameters);
                sslSocket.startHandshake();
                StringBuilder headers = new StringBuilder();
                headers.append((digest == null ? "GET " : "POST ")).append(path)
                        .append(" HTTP/1.1\r\nHost: ").append(host).append(':')
                        .append(port).append("\r\nAccept: ")
                        .append(accept == null ? "*/*" : accept)
                        .append("\r\n");
                if (digest != null) {
                    headers.append("X-NVT-Access-Key-SHA256: ").append(digest).append("\r\n");
                }
                if (contentType != null) {
                    headers.append("Content-Type: ").append(contentType).append("\r\n");
                }
                // Content-Length is sent even for an empty body, as 0. Connection: close asks the
                // server to end the connection after one reply.
                headers.append("Content-Length: ").append(body.length)
                        .append("\r\nConnection: close\r\n\r\n");
                byte[] headerBytes = headers.toString().getBytes(StandardCharsets.US_ASCII);
                sslSocket.getOutputStream().write(headerBytes);
                sslSocket.getOutputStream().write(body);
                sslSocket.getOutputStream().flush();
                // Passing accept as responseType means the reply's Content-Type must equal the
                // Accept value that was sent.
                response = readHttpResponse(sslSocket, accept, max);
            } catch (Throwable t) {
                // closeFinally closes the TLS socket and attaches any close failure to t as
                // suppressed, so t remains the reported error.
                CloseableKt.closeFinally(sslSocket, t);
                throw t;
            }
            // On success the TLS socket is closed first and raw after it, and the body is returned
            // only once both are closed.
            sslSocket.close();
        } catch (Throwable t) {
            // Close the plain socket quietly and report the original failure
            try {
                raw.close();
            } catch (Throwable ignored) {
            }
            throw t;
        }
        raw.close();
        return response;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased, so the original exception object reaches the caller unchanged.
        // The RuntimeException return type only lets callers write throw, so the compiler sees
        // that path end.
        throw (T) thrown;
    }
}
