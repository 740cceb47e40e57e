/*
 * Fetches a stream's status in the background. doInBackground builds the page address and fetches
 * it, read collects the body as text, and parse turns it into a ShoutcastInfo. onPostExecute then
 * hands the result and any error to the Callback on the main thread. streamUrl and error are
 * written on the worker thread and read after it finishes; error starts at 0 and is only ever set
 * to a failure code.
 */
package id.pritafen.laguakustikoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast status page, "/7.html" on the stream's server. Its text, in
 * an html body or bare, is "current listeners,stream status,peak listeners,max listeners,unique
 * listeners,bitrate,song title"; the song title may itself hold commas.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
    /** The server gave no status page, or one that is not a status line. */
    public static final int ERROR_NO_PAGE = -1;
    /** The connection or the read failed. */
    public static final int ERROR_IO = -3;

    /**
     * Receives the result on the main thread. After a failure, onError comes first, then
     * onShoutcastInfo with ShoutcastInfo.empty().
     */
    public interface Callback {
        void onShoutcastInfo(ShoutcastInfo info);

        /**
         * @param streamUrl the stream address given to execute
         * @param code ERROR_NO_PAGE or ERROR_IO
         */
        void onError(String streamUrl, int code);
    }

    private final Callback callback;
    private String streamUrl;
    /**
     * 0 means success, otherwise ERROR_NO_PAGE or ERROR_IO.
     */
    private int error;

    public ShoutcastInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        // Only the first address is used; any further arguments are ignored.
        streamUrl = urls[0];
        HttpURLConnection connection = null;

        try {
            // The page sits at the root of the server, whatever path the stream itself has.
            connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
            // Shoutcast answers anything but a browser with the audio stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            // A status other than 200, or a 200 whose body parse rejects, falls through to
            // ERROR_NO_PAGE.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                ShoutcastInfo info = parse(read(connection.getInputStream()));

                if (info != null) {
                    return info;
                }
            }
            error = ERROR_NO_PAGE;
        } catch (IOException e) {
            e.printStackTrace();
            error = ERROR_IO;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return ShoutcastInfo.empty();
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // Whenever error is set, info is ShoutcastInfo.empty(), so the callback always receives a
        // non-null status.
        if (error != 0) {
            callback.onError(streamUrl, error);
        }
        callback.onShoutcastInfo(info);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;

            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * For example, "<html><body>12,1,30,100,9,128,Artist - Song, Live</body></html>" gives 12 of
     * 100 listeners, on air, peak 30, 128 kbit/s, "Artist - Song, Live". Returns null for text
     * that is not a status line.
     */
    private static ShoutcastInfo parse(String page) {
        // Tags are stripped before splitting, and the limit of 7 keeps every comma after the sixth
        // inside the title. Text with fewer fields, such as "12,1,30", is not a status line.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);

        if (fields.length < 7) {
            return null;
        }
        try {
            // fields[4], unique listeners, is skipped. Any non-numeric count, including an empty
            // one, throws and gives null.
            return new ShoutcastInfo(Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
