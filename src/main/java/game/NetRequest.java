package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import zm.GameMIDlet;

/**
 * One request to the game's server: POST to GameMIDlet.miextUrl of the type byte, the header and
 * the request bytes. The answer is a result byte (0 = done) followed by the type's data, which
 * is left in response. A request that gets no answer ends with resultCode -1, and one answered
 * with an HTTP status other than 200 with -2; handleResponse asks to retry both.
 */
public final class NetRequest implements Runnable {

    public ByteArrayOutputStream request;
    public ByteArrayInputStream response;
    public HttpConnection connection;
    /**
     * Stays -1 unless an answer is read; set to -1 again on any exception.
     */
    public int resultCode = -1;
    private final int type;

    // usage counts (play time, results, new games, spare) not yet taken by the server
    private static long usageTime;
    /**
     * usageTime and usageCounts are read and changed only while holding this array's lock.
     */
    private static final int[] usageCounts = new int[3];

    public NetRequest(int type, ByteArrayOutputStream body) {
        this.type = type;
        this.request = body;
    }

    /** Client header: the player's name ("" before signing in) and the distribution id. */
    public static void writeHeader(DataOutputStream out) throws IOException {
        // The name goes first, then the id; a null zedId is sent as "".
        out.write(GameMIDlet.toPrefixedBytes(GameMIDlet.userName));
        out.write(GameMIDlet.toPrefixedBytes(GameMIDlet.zedId == null ? "" : GameMIDlet.zedId));
    }

    public void run() {
        long time = 0L;
        int[] counts = new int[3];
        try {
            // Type 7 appends the usage snapshot to its request: one long and three ints, 20 bytes.
            if (type == 7) {
                synchronized (usageCounts) {
                    // Snapshot taken under the lock; counts added while the post runs stay for the
                    // next post.
                    time = usageTime;
                    System.arraycopy(usageCounts, 0, counts, 0, 3);
                }
                DataOutputStream fields = new DataOutputStream(request);
                fields.writeLong(time);
                for (int i = 0; i < 3; ++i) {
                    fields.writeInt(counts[i]);
                }
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(body);
            // Body: type byte, header, then the request bytes.
            out.writeByte(type);
            writeHeader(out);
            out.write(request.toByteArray());
            byte[] data = body.toByteArray();

            connection = (HttpConnection) Connector.open(GameMIDlet.miextUrl, Connector.READ_WRITE);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream os = connection.openOutputStream();
            os.write(data);
            os.close();
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                resultCode = -2;
                return;
            }
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] chunk = new byte[256];
            int n;
            // Reads until the stream ends.
            while ((n = in.read(chunk)) > 0) {
                answer.write(chunk, 0, n);
            }
            in.close();
            response = new ByteArrayInputStream(answer.toByteArray());
            // The byte cast makes an empty answer (-1) and a first byte 0xFF both -1.
            resultCode = (byte) response.read();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, the request's own writing included, counts as no answer.
            resultCode = -1;
        }
        if (type == 7) {
            synchronized (usageCounts) {
                // Only the snapshot that was sent is taken off, so counts added meanwhile survive.
                if (resultCode == 0) {
                    usageTime -= time;
                    for (int i = 0; i < 3; ++i) {
                        usageCounts[i] -= counts[i];
                    }
                }
            }
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Posts the usage counts not yet taken by the server on a thread of its own. */
    public static void start() {
        // Runs on a new thread; send() below posts on the caller's thread and blocks until done.
        if (pending()) {
            new Thread(new NetRequest(7, new ByteArrayOutputStream())).start();
        }
    }

    /** Adds to the usage counts and posts them; what fails to go stays for the next post. */
    public static void send(long time, int results, int newGames, int spare) {
        synchronized (usageCounts) {
            usageTime += time;
            usageCounts[0] += results;
            usageCounts[1] += newGames;
            usageCounts[2] += spare;
        }
        if (pending()) {
            new NetRequest(7, new ByteArrayOutputStream()).run();
        }
    }

    private static boolean pending() {
        synchronized (usageCounts) {
            // Nothing is posted while pgUrl is null; the counts keep adding up.
            return GameMIDlet.pgUrl != null
                    && (usageTime != 0L || usageCounts[0] != 0 || usageCounts[1] != 0 || usageCounts[2] != 0);
        }
    }
}
