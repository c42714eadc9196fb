/*
 * A plain stand-in for the game's server (the host at the JAD's pg_url), not the real one. It keeps
 * in memory what clients post to /pg/miext (accounts, results, ghosts, usage counts) and answers
 * from it, in the protocol of game.NetRequest. Run: java -cp target/classes server.GameServer [PORT]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GameServer implements HttpHandler {
    static final int ROWS = 5;
    static final String CS = "ISO-8859-1"; // one byte per char, as the client's prefixed strings

    static final class Player {
        String name, code = "   ";
        long score = -1, ghostTime;
        long[] times = new long[3]; // best (lowest) non-zero cup times
        short[] ghost;
        Player(String name) { this.name = name; }
        long value(int tab) {
            if (tab == 0) return score;
            if (tab < 4) return times[tab - 1];
            return times[0] > 0 && times[1] > 0 && times[2] > 0 ? times[0] + times[1] + times[2] : 0;
        }
    }

    final Map<String, String> accounts = new HashMap<String, String>(); // key -> client id
    final Map<String, String> lastAccount = new HashMap<String, String>(); // client id -> key
    final Map<String, Player> players = new LinkedHashMap<String, Player>();
    final Map<String, long[]> usage = new HashMap<String, long[]>(); // client id -> time, 3 counts

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8123);
        System.out.println("GameServer stand-in on 127.0.0.1");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/pg/miext", new GameServer());
        http.start(); // default executor: one thread, so requests never overlap
        return http;
    }

    public void handle(HttpExchange ex) throws IOException {
        InputStream body = ex.getRequestBody();
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        for (int n; (n = body.read(chunk)) > 0; ) all.write(chunk, 0, n);
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(answer);
        int type = -1;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(all.toByteArray()));
            type = in.readByte();
            String name = str(in), client = str(in);
            answer(type, name, client, in, out);
        } catch (Exception e) { // body cut short or not as the type says
            answer.reset();
            out.writeByte(6);
            out.writeByte(2);
        }
        System.out.println("type " + type + " -> result " + (answer.size() > 0 ? answer.toByteArray()[0] : -1));
        byte[] data = answer.toByteArray();
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, data.length);
        OutputStream os = ex.getResponseBody();
        os.write(data);
        os.close();
    }

    void answer(int type, String name, String client, DataInputStream in, DataOutputStream out) throws IOException {
        switch (type) {
        case 3: { // connect: the name this client registered, or 0 to ask for a key
            String key = lastAccount.get(client);
            if (key != null) { out.writeByte(4); str(out, key); } else out.writeByte(0);
            return;
        }
        case 2: { // register the account key (the rest of the body)
            byte[] raw = new byte[in.available()];
            in.readFully(raw);
            String typed = new String(raw, CS), key = typed.trim().toUpperCase();
            boolean valid = key.length() >= 3 && key.length() <= 12;
            for (int i = 0; i < key.length(); i++) valid &= Character.isLetterOrDigit(key.charAt(i));
            String owner = accounts.get(key);
            if (!valid) out.writeByte(5);
            else if (owner != null && !owner.equals(client)) out.writeByte(2); // taken
            else if (!key.equals(typed)) { out.writeByte(3); str(out, key); } // offer the cleaned key
            else {
                accounts.put(key, client);
                lastAccount.put(client, key);
                out.writeByte(0);
            }
            return;
        }
        case 0: { // results: kind, header, tab count, pw_cu, score, 3 cup times
            in.readByte(); // kind 1 or 2: filed alike
            String who = str(in);
            str(in);
            int tabs = in.readByte();
            String cu = str(in) + "   ";
            int score = in.readInt();
            long[] t = { in.readLong(), in.readLong(), in.readLong() };
            if (who.length() == 0) { out.writeByte(5); return; }
            Player p = player(who);
            p.code = cu.substring(0, 3);
            p.score = Math.max(p.score, score);
            for (int i = 0; i < 3; i++) if (t[i] > 0 && (p.times[i] == 0 || t[i] < p.times[i])) p.times[i] = t[i];
            out.writeByte(0);
            for (int tab = 0; tab < tabs; tab++) table(tab, p, out);
            return;
        }
        case 4: { // a ghost: 110, lap time, sample count, samples
            if (in.readByte() != 110) throw new IOException();
            long time = in.readLong();
            short[] s = new short[in.readShort()];
            for (int i = 0; i < s.length; i++) s[i] = in.readShort();
            if (name.length() == 0) { out.writeByte(5); return; }
            Player p = player(name);
            if (time > 0 && (p.ghost == null || time < p.ghostTime)) { p.ghost = s; p.ghostTime = time; }
            out.writeByte(0);
            ghostInfo(name, out);
            return;
        }
        case 5: // top and rival ghost names and times
            if (in.readByte() != 111) throw new IOException();
            out.writeByte(0);
            ghostInfo(name, out);
            return;
        case 6: { // download: 112 the fastest ghost (slot 1), 113 the rival's (slot 2)
            int which = in.readByte() - 112;
            if (which != 0 && which != 1) throw new IOException();
            Player g = ghosts(name)[which];
            out.writeByte(0);
            str(out, g == null ? "" : g.name);
            if (g == null) return;
            out.writeLong(g.ghostTime);
            out.writeByte(which);
            out.writeShort(g.ghost.length);
            for (int i = 0; i < g.ghost.length; i++) out.writeShort(g.ghost[i]);
            return;
        }
        case 7: { // usage counts: play time, results, new games, spare
            long[] u = usage.get(client);
            if (u == null) usage.put(client, u = new long[4]);
            u[0] += in.readLong();
            for (int i = 1; i < 4; i++) u[i] += in.readInt();
            out.writeByte(0);
            return;
        }
        default:
            out.writeByte(6);
            out.writeByte(1);
        }
    }

    Player player(String name) {
        Player p = players.get(name);
        if (p == null) players.put(name, p = new Player(name));
        return p;
    }

    /** One records tab: count, the asker's rank (0 when not in it), rows of name, code, value. */
    void table(final int tab, Player me, DataOutputStream out) throws IOException {
        List<Player> list = new ArrayList<Player>();
        for (Player p : players.values()) if (tab == 0 ? p.score >= 0 : p.value(tab) > 0) list.add(p);
        Collections.sort(list, new Comparator<Player>() {
            public int compare(Player a, Player b) {
                long d = tab == 0 ? b.value(0) - a.value(0) : a.value(tab) - b.value(tab);
                return d < 0 ? -1 : d > 0 ? 1 : 0;
            }
        });
        int rank = list.indexOf(me) + 1, count = Math.min(list.size(), ROWS);
        out.writeByte(count);
        if (count == 0) return;
        out.writeInt(rank);
        if (rank > count) list.set(count - 1, me); // outside the top: the asker's row comes last
        for (int i = 0; i < count; i++) {
            Player p = list.get(i);
            str(out, p.name);
            out.write((p.code + "   ").substring(0, 3).getBytes(CS));
            out.writeLong(p.value(tab));
        }
    }

    /** The fastest ghost, and the rival's: the one just ahead of the asker's own, else the slowest. */
    Player[] ghosts(String name) {
        List<Player> list = new ArrayList<Player>();
        for (Player p : players.values()) if (p.ghost != null) list.add(p);
        Collections.sort(list, new Comparator<Player>() {
            public int compare(Player a, Player b) { return a.ghostTime < b.ghostTime ? -1 : a.ghostTime > b.ghostTime ? 1 : 0; }
        });
        if (list.isEmpty()) return new Player[2];
        int mine = list.indexOf(players.get(name));
        Player rival = mine < 0 ? list.get(list.size() - 1) : mine > 0 ? list.get(mine - 1) : null;
        return new Player[] { list.get(0), rival };
    }

    void ghostInfo(String name, DataOutputStream out) throws IOException {
        Player[] g = ghosts(name);
        for (int i = 0; i < 2; i++) {
            str(out, g[i] == null ? "" : g[i].name);
            out.writeLong(g[i] == null ? 0 : g[i].ghostTime);
        }
    }

    static String str(DataInputStream in) throws IOException {
        byte[] b = new byte[Math.max(in.readByte(), 0)];
        in.readFully(b);
        return new String(b, CS);
    }

    static void str(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(CS);
        out.writeByte(b.length);
        out.write(b);
    }
}
