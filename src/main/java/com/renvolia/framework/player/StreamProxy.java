/*
 * Runs a small HTTP relay on the loopback interface: a media player asks it for "/<url>" and
 * receives that upstream stream, with any in-band ICY metadata text also handed to observers. init
 * binds the server socket, start runs the accept loop on a new thread, and stop clears the running
 * flag, interrupts that thread and closes the socket. For each client, readRequest pulls the
 * upstream URL from the request line, download fetches it with the Apache client, and
 * processRequest writes the response head back, then copies the body. The client is built from
 * nested manager, operator, connection and parser classes so that status lines starting with "ICY"
 * parse as HTTP/1.0. Clients are served one at a time on the accept thread, so a second client
 * waits until the current stream ends.
 */
package com.renvolia.framework.player;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.Observable;
import java.util.StringTokenizer;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseFactory;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.ProtocolVersion;
import org.apache.http.RequestLine;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.DefaultClientConnection;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;
import org.apache.http.impl.conn.DefaultResponseParser;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.io.HttpMessageParser;
import org.apache.http.io.SessionInputBuffer;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicLineParser;
import org.apache.http.message.ParserCursor;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.CharArrayBuffer;

/**
 * Local proxy for audio streams. Passes the stream on to the client and
 * notifies observers of the ICY metadata found in it.
 */
public class StreamProxy extends Observable implements Runnable {

    private static final String TAG = "StreamProxy";

    /**
     * Zero asks the system for any free port; init replaces it with the port actually bound, and
     * it stays 0 if binding fails.
     */
    private int port = 0;
    /**
     * Checked by the accept loop and by both body relay loops; only stop sets it to false.
     */
    private boolean isRunning = true;

    /**
     * Stays null until init succeeds, and start refuses to run without it.
     */
    private ServerSocket socket;

    private Thread thread;

    /**
     * Extra request headers added to every upstream GET; null means none.
     */
    private Map<String, String> headers;

    private String userAgent = null;

    /**
     * @return the port the proxy is running on
     */
    public int getPort() {
        return port;
    }

    public void init() {

        try {

            socket = new ServerSocket(port, 0, InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
            // Makes accept give up after 5 seconds so the run loop can re-check isRunning and
            // notice stop.
            socket.setSoTimeout(5000);
            // Needed because port 0 was requested; callers read the real value through getPort.
            port = socket.getLocalPort();

            Log.d(TAG, "PROXY Port " + port + " obtained");

        } catch (Exception e) {
            Log.e(TAG, "Error initializing server: " + e.getMessage());
        }
    }

    public void setUserAgent(String val) {
        this.userAgent = val;
    }

    public void start() {
        // init must have succeeded first, otherwise there is no socket to accept on.
        if (socket == null) {
            throw new IllegalStateException("Cannot start proxy; it has not been initialized.");
        }

        thread = new Thread(this);
        thread.start();
    }

    public void stop() {

        // Cleared before the thread check, so a stop without start still marks the proxy as not
        // running before it throws.
        isRunning = false;

        if (thread == null) {
            throw new IllegalStateException("Cannot stop proxy; it has not been started.");
        }
        // The interrupt ends the ICY relay loop, which tests the thread's interrupted flag; join
        // then waits at most 5 seconds before the server socket is closed.
        thread.interrupt();

        try {
            thread.join(5000);
            socket.close();
        } catch (InterruptedException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Accept new socket connect and process them
     */
    public void run() {

        Log.d(TAG, "PROXY running");
        Socket client;
        while (isRunning) {
            try {

                // Blocks for at most 5 seconds; the SocketTimeoutException is caught and ignored
                // so the loop goes round and re-checks isRunning.
                client = socket.accept();
                if (client == null) continue;

                Log.d(TAG, "PROXY client connected");

                HttpRequest request = readRequest(client);
                // Handles the whole stream on this thread; processRequest closes the client socket
                // in every path that returns normally.
                processRequest(request, client);
            } catch (SocketTimeoutException e) {
                // Do nothing
            } catch (IOException e) {
                Log.e(TAG, "Error connecting to client: " + e.getMessage());
            }
        }

        Log.d(TAG, "PROXY Proxy interrupted. Shutting down.");
    }

    /**
     * Read the request line sent by the client.
     *
     * @param client the connected client socket
     * @return the request, or null if none could be read
     */
    private HttpRequest readRequest(Socket client) {

        HttpRequest request = null;
        InputStream is;
        String firstLine;
        try {
            is = client.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            // Only the first line is read and any client headers are ignored; nothing else reads
            // this input, so the reader buffering ahead does no harm.
            firstLine = reader.readLine();
        } catch (IOException e) {
            Log.e(TAG, "Error parsing request", e);
            return request;
        }
        if (firstLine == null) {
            Log.d(TAG, "Proxy client closed connection without a request.");
            return request;
        }
        StringTokenizer st = new StringTokenizer(firstLine);
        String method = st.nextToken();
        String uri = st.nextToken();
        String realUri = uri.substring(1);
        request = new BasicHttpRequest(method, realUri);
        return request;
    }

    /**
     * Download an audio stream from a URL, optionally sending along HTTP request
     * headers.
     *
     * @param url    the URL to download from.
     * @return an HTTP response, or null if the download failed.
     */
    private HttpResponse download(String url) {

        // This first client is used only to supply default parameters for the real one below.
        DefaultHttpClient seed = new DefaultHttpClient();
        SchemeRegistry registry = new SchemeRegistry();
        // Only the http scheme is registered, so a URL with any other scheme fails in execute and
        // download returns null.
        registry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        // Installing this manager is what puts IcyLineParser into the connections the client
        // opens.
        SingleClientConnManager mgr = new MyClientConnManager(seed.getParams(),
                registry);
        DefaultHttpClient http = new DefaultHttpClient(mgr, seed.getParams());
        // Requests go out as HTTP/1.0.
        http.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
                HttpVersion.HTTP_1_0);

        HttpGet method = new HttpGet(url);
        // Asks the server to interleave metadata in the body and to announce the interval in an
        // icy-metaint header, which processRequest depends on.
        method.addHeader("icy-metadata", "1");
        method.addHeader("Connection", "close");

        if (userAgent != null) {
            Log.d(TAG, "User-Agent: " + userAgent);
            method.addHeader("User-Agent", userAgent);
        }

        if (headers != null) {
            for (String key : headers.keySet()) {
                // Added after User-Agent, so a "User-Agent" key in the map becomes a second header
                // rather than replacing it.
                method.addHeader(key, headers.get(key));
            }
        }

        HttpResponse result = null;

        try {

            Log.d(TAG, "PROXY starting download");
            // Returns once the status line and headers are parsed; the body is still unread in the
            // entity for processRequest to stream.
            result = http.execute(method);
            Log.d(TAG, "PROXY downloaded");
        } catch (Exception e) {
            // Any failure is logged and leaves result null, which processRequest treats as "close
            // the client with no reply".
            Log.e(TAG, "PROXY Error downloading", e);
        }

        return result;
    }

    /**
     * Private, inner class to enable the custom IcyLineParser.
     */
    class MyClientConnManager extends SingleClientConnManager {

        private MyClientConnManager(HttpParams params, SchemeRegistry schreg) {
            super(params, schreg);
        }

        /**
         * Called by the superclass during construction to obtain the operator used for all
         * connections.
         */
        protected ClientConnectionOperator createConnectionOperator(
                final SchemeRegistry sr) {
            return new MyClientConnectionOperator(sr);
        }

    }

    /**
     * Private, inner class to enable the custom IcyLineParser.
     */
    class MyClientConnectionOperator extends DefaultClientConnectionOperator {

        public MyClientConnectionOperator(final SchemeRegistry sr) {
            super(sr);
        }

        /**
         * Every connection this operator opens is a MyClientConnection.
         */
        public OperatedClientConnection createConnection() {
            return new MyClientConnection();
        }

    }

    /**
     * Private, inner class that replaces the default ResponseParser with one
     * using the custom Icy parser.
     */
    class MyClientConnection extends DefaultClientConnection {

        /**
         * Keeps the default response parser and swaps only the line parser used for the status
         * line and headers.
         */
        protected HttpMessageParser createResponseParser(
                final SessionInputBuffer buffer,
                final HttpResponseFactory responseFactory, final HttpParams params) {
            return new DefaultResponseParser(buffer, new IcyLineParser(),
                    responseFactory, params);
        }

    }

    /**
     * Line parser based on org.apache.http.message.BasicLineParser which
     * tolerates the "ICY" protocol identifier.
     */
    private class IcyLineParser extends BasicLineParser {
        /**
         * A String for matching against the shoutcast protocol identifier.
         */
        private static final String ICY_PROTOCOL_NAME = "ICY";

        /*
         * (non-Javadoc)
         *
         * @see
         * org.apache.http.message.BasicLineParser#hasProtocolVersion(org.apache
         * .http.util.CharArrayBuffer,
         * org.apache.http.message.ParserCursor)
         */
        @Override
        public boolean hasProtocolVersion(final CharArrayBuffer buffer,
                                          final ParserCursor cursor) {
            // Standard "HTTP/x.y" lines are accepted first; the ICY checks below run only when
            // that fails.
            if (super.hasProtocolVersion(buffer, cursor)) {
                return true;
            }

            int index = cursor.getPos();
            final int protolength = ICY_PROTOCOL_NAME.length();

            if (buffer.length() < protolength) {
                return false; // not long enough for "ICY"
            }

            // Three cases by cursor position: negative checks the last three characters, zero
            // skips leading whitespace first, anything else compares exactly at the cursor.
            // Example: "  ICY 200 OK" with cursor 0 moves index to 2, and substring(2, 5) is
            // "ICY", so the result is true.
            if (index < 0) {
                // end of line, no tolerance for trailing whitespace
                index = buffer.length() - protolength;
            } else if (index == 0) {
                // beginning of line, tolerate leading whitespace
                while ((index < buffer.length())
                        && HTTP.isWhitespace(buffer.charAt(index))) {
                    index++;
                }
            } // else within line, don't tolerate whitespace

            // Guards the substring below, since skipped whitespace or a late cursor can leave
            // fewer than three characters.
            int endRange = index + protolength;
            if (endRange > buffer.length()) {
                return false;
            }
            return buffer.substring(index, endRange).equals(ICY_PROTOCOL_NAME);
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * org.apache.http.message.BasicLineParser#parseHeader(org.apache.http
         * .util.CharArrayBuffer)
         */
        @Override
        public Header parseHeader(final CharArrayBuffer buffer)
                throws ParseException {
            // Header lines are parsed exactly as the base parser does.
            return super.parseHeader(buffer);
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * org.apache.http.message.BasicLineParser#parseProtocolVersion(org.
         * apache.http.util.CharArrayBuffer,
         * org.apache.http.message.ParserCursor)
         */
        @Override
        public ProtocolVersion parseProtocolVersion(
                final CharArrayBuffer buffer, final ParserCursor cursor)
                throws ParseException {

            if (buffer == null) {
                throw new IllegalArgumentException("Char array buffer may not be null");
            }
            if (cursor == null) {
                throw new IllegalArgumentException("Parser cursor may not be null");
            }

            final String protodname = ICY_PROTOCOL_NAME;
            final int protolength = protodname.length();

            int indexFrom = cursor.getPos();
            int indexTo = cursor.getUpperBound();

            // Advances the cursor past leading whitespace, so index is where the protocol name
            // must start.
            skipWhitespace(buffer, cursor);

            int index = cursor.getPos();

            // long enough for a protocol version?
            if (index + protolength + 4 > indexTo) {
                throw new ParseException("Not a valid protocol version: "
                        + buffer.substring(indexFrom, indexTo));
            }

            // check the protocol name
            if (!buffer.substring(index, index + protolength)
                    .equals(protodname)) {
                // Any other protocol name is left to the standard parser, with the cursor already
                // past the whitespace.
                return super.parseProtocolVersion(buffer, cursor);
            }

            // Leaves the cursor just after "ICY", where the status code is parsed next.
            cursor.updatePos(index + protolength);

            // ICY is reported as version 1.0, so the status line later relayed to the client is
            // written as HTTP/1.0 rather than ICY.
            return createProtocolVersion(1, 0);
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * org.apache.http.message.BasicLineParser#parseRequestLine(org.apache
         * .http.util.CharArrayBuffer,
         * org.apache.http.message.ParserCursor)
         */
        @Override
        public RequestLine parseRequestLine(final CharArrayBuffer buffer,
                                            final ParserCursor cursor) throws ParseException {
            return super.parseRequestLine(buffer, cursor);
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * org.apache.http.message.BasicLineParser#parseStatusLine(org.apache
         * .http.util.CharArrayBuffer,
         * org.apache.http.message.ParserCursor)
         */
        @Override
        public StatusLine parseStatusLine(final CharArrayBuffer buffer,
                                          final ParserCursor cursor) throws ParseException {
            return super.parseStatusLine(buffer, cursor);
        }

    }

    /**
     * Transfers data from an http response, to the socket that is connected to
     * the local media player
     *
     * @param request the client's request
     * @param client  the connected client socket
     */
    private void processRequest(HttpRequest request, Socket client)
            throws IllegalStateException, IOException {

        // readRequest returns null on a read error or an empty connection; the client is simply
        // closed.
        if (request == null) {
            client.close();
            return;
        }

        Log.d(TAG, "PROXY Processing");

        String url = request.getRequestLine().getUri();
        BufferedOutputStream clientOut = new BufferedOutputStream(
                client.getOutputStream());
        // On failure the client is closed without any response being written.
        HttpResponse realResponse = download(url);
        if (realResponse == null) {
            client.close();
            return;
        }

        Log.d(TAG, "PROXY Downloading...");
        InputStream data = new BufferedInputStream(realResponse.getEntity()
                .getContent());

        StatusLine line = realResponse.getStatusLine();
        // Copies the upstream status line and every header, so the client receives icy-metaint
        // unchanged and expects metadata at the same interval.
        HttpResponse response = new BasicHttpResponse(line);
        response.setHeaders(realResponse.getAllHeaders());

        Log.d(TAG, "PROXY Reading headers");
        StringBuilder httpString = new StringBuilder();
        // Rebuilds the response head as CRLF-terminated text, with a blank line ending the
        // headers.
        httpString.append(response.getStatusLine().toString());
        httpString.append("\r\n");

        for (Header h : response.getAllHeaders()) {
            Log.d(TAG, "PROXY header: " + h.getName() + ": " + h.getValue());
            httpString.append(h.getName()).append(": ").append(h.getValue())
                    .append("\r\n");
        }
        httpString.append("\r\n");

        try {
            // Encoded with the platform default charset.
            byte[] buffer = httpString.toString().getBytes();
            int readBytes;
            Log.d(TAG, "PROXY Writing headers to client");
            clientOut.write(buffer, 0, buffer.length);

			/*
			 * We need to know how often the mp3 stream delivers the ICY metadata, so
			 * that we don't send it to the client in the wrong place
			 */
            int icyMetaInt = 0;
            // The value is the number of audio bytes between metadata blocks; a missing or
            // non-numeric header leaves 0 and selects plain copying.
            Header metaIntHeader = realResponse.getFirstHeader("icy-metaint");
            if (metaIntHeader != null) {
                try {
                    icyMetaInt = Integer.parseInt(metaIntHeader.getValue());
                } catch (NumberFormatException e) {
                    icyMetaInt = 0;
                }
            }

            // If there is no ICY metadata, just send the data directly on
            if (icyMetaInt == 0) {
                Log.e(TAG, "PROXY No icy-metaint header");
                // Copies in 50 KiB chunks until end of stream or stop; an interrupt alone does not
                // end this loop.
                buffer = new byte[51200];
                while (isRunning && (readBytes = data.read(buffer, 0, buffer.length)) != -1) {
                    clientOut.write(buffer, 0, readBytes);
                }
            } else {

                Log.d(TAG, "PROXY icyMetaInt: " + icyMetaInt);

                // We have ICY data - do exciting ICY stuff
                buffer = new byte[icyMetaInt];
                // The first read may be short; sent counts the bytes of the current block filled
                // so far.
                readBytes = data.read(buffer, 0, icyMetaInt);
                int sent = readBytes;
                do {
                    // Returning here still runs the finally block.
                    if (!isRunning || (readBytes == -1)) {
                        // streams are closed in the finally block
                        return;
                    }
                    // Fills the rest of the block. Example: with icy-metaint 16000 and a first
                    // read of 4096, the next read starts at offset 4096 and asks for up to 11904
                    // bytes.
                    if (sent < icyMetaInt) {
                        readBytes = data.read(buffer, sent, icyMetaInt - sent);
                        sent += readBytes;
                    } else {
                        // A full audio block is written first, and then the single length byte
                        // that follows it in the stream is read.
                        clientOut.write(buffer, 0, icyMetaInt);

                        byte[] metadata = new byte[1];
                        data.read(metadata, 0, 1);
                        // The length byte counts 16-byte units. Example: a byte of 2 means 32
                        // metadata bytes; 0 means no metadata this time, and only that one byte is
                        // forwarded.
                        int metadataSize = metadata[0] * 16;
                        if (metadataSize > 0) {
                            // The length byte is kept at index 0 so the block reaches the client
                            // byte for byte, exactly as received.
                            byte[] metadataBuffer = new byte[metadataSize + 1];
                            metadataBuffer[0] = metadata[0];
                            int bytesDownloaded = 0;
                            int toDownload = metadataSize;
                            readBytes = data.read(metadataBuffer, 1, toDownload);
                            bytesDownloaded += readBytes;
                            // Repeats partial reads until all metadataSize bytes have arrived or
                            // the stream ends.
                            while (bytesDownloaded < metadataSize
                                    && readBytes != -1) {
                                toDownload = metadataSize - bytesDownloaded;
                                readBytes = data.read(metadataBuffer,
                                        1 + bytesDownloaded, toDownload);
                                bytesDownloaded += readBytes;
                            }
                            // Parsing skips the length byte at index 0.
                            parseMetaData(metadataBuffer, 1, metadataSize);
                            clientOut.write(metadataBuffer, 0,
                                    metadataBuffer.length);
                        } else {
                            clientOut.write(metadata, 0, 1);
                        }
                        // Starts counting the next audio block from zero.
                        sent = 0;
                    }
                    // Continues until this thread is interrupted, which stop does to the proxy
                    // thread running this loop.
                    Thread.yield();
                } while (!Thread.currentThread().isInterrupted());

                Log.d(TAG, "PROXY Interrupted");
            }
        } catch (Exception exc) {
            Log.e(TAG, "PROXY Exception: " + exc.getMessage());
        } finally {
            // Reached on every path after the body stream is opened, including the early return
            // and any caught exception.
            data.close();
            clientOut.close();
            client.close();
        }
    }

    /**
     * Stores the map itself; each later download reads it.
     */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    /**
     * Parse the metadata text up to the first null character and pass it
     * on to the observers.
     *
     * @param metadata Buffer to parse
     * @param start    Offset to start parsing at
     * @param length   Number of bytes to parse
     */
    protected void parseMetaData(byte[] metadata, int start, int length) {

        // Decoded with the platform default charset. Example: a 32-byte block holding 20 bytes of
        // text followed by 12 NUL bytes passes the 20-character string to observers.
        byte[] temp = new byte[length];
        System.arraycopy(metadata, start, temp, 0, length);
        String metadataText = new String(temp);

        int current = metadataText.indexOf("\0");
        // A block with no NUL at all notifies no one.
        if (current != -1) {
            metadataText = metadataText.substring(0, current);
            Log.d(TAG, "PROXY metadataText: " + metadataText);

            // Without setChanged, Observable's notifyObservers does nothing.
            setChanged();
            notifyObservers(metadataText);
        }
    }

    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Writes each byte as two uppercase hex digits, high nibble first, covering only the first
     * length bytes, which must not exceed the array size. Example: byte -1 masks to 255 and
     * becomes "FF", and 0x1F becomes "1F".
     */
    public static String bytesToHex(byte[] bytes, int length) {
        char[] hexChars = new char[length * 2];
        for (int j = 0; j < length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

}
