/*
 * Runs off the main thread to turn a stream address into a ShoutcastInfo. It derives the server's
 * status page address, fetches it with a browser user agent, reads the whole body and hands it to
 * ShoutcastInfo.parse. A bad address, a failed connection or a non-200 answer all end in
 * ShoutcastInfo.empty(), so the caller always gets a value instead of an exception.
 */
package com.elrerex.cleanbanditsongs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads a live stream's status from its SHOUTcast server's /7.html page. */
final class ShoutcastMetadataTask extends MetadataFetchTask<String> {

    /** A status page read: the info found, or the failing page's address with an error code. */
    interface LoadListener {
        void onLoaded(ShoutcastInfo info);

        void onError(String errorHtml, int errorCode);
    }

    ShoutcastMetadataTask(DecoderListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            // The status page sits at the root of the stream's server, whatever path the stream has.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // A SHOUTcast v1 server answers clients that do not call themselves a browser with the
            // audio stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // An error status means there is no page to read; the dialog then has no stream
                // section.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return ShoutcastInfo.empty();
                }
                // The body is gathered in 4 KB reads until end of stream and decoded as UTF-8 only
                // once complete, so a multi-byte character split across reads stays whole.
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
                in.close();
                return ShoutcastInfo.parse(body.toString("UTF-8"));
            } finally {
                // Runs on every path out of the inner try, including the early return for a
                // non-200 answer.
                connection.disconnect();
            }
        } catch (IOException e) {
            // MalformedURLException is an IOException, so an unparseable stream address also ends
            // here.
            return ShoutcastInfo.empty();
        }
    }
}
