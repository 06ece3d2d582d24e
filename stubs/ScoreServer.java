/*
 * Stand-in for the game's online score server, which is not part of this project. It is a plain
 * local replacement so the online high-score screens can be used and tested: it keeps one table
 * per score group for as long as it runs and answers in the layout GameScreen.onServerResponse
 * reads. Start: java stubs/ScoreServer.java [port]   (default 8765, the port of the JAD's URL)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
    /** The key ScoreSubmitter XORs the request parameters with. */
    static final byte[] KEY = "SCORE_SECRET_PLACEHOLDER".getBytes();
    static final String[] GROUPS = {"arcade", "versus", "battle", "survival", "classic"};

    /** Entries of each group, best first: {name, score}. */
    final Map<String, List<String[]>> tables = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        ScoreServer scores = new ScoreServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", scores::handle);
        server.start();
        System.out.println("score server on port " + port);
    }

    ScoreServer() {
        for (String group : GROUPS) {
            tables.put(group, new ArrayList<>());
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] answer = answer(body);
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    /** Reads a request: type, game id and key in the clear, then XOR-ed name/value pairs. */
    byte[] answer(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(body));
        int type = in.readInt();
        in.readUTF();
        in.readUTF();
        int header = body.length - in.available();
        for (int i = header; i < body.length; i++) {
            body[i] ^= KEY[i % KEY.length];
        }
        Map<String, String> params = new HashMap<>();
        try {
            while (true) {
                params.put(in.readUTF(), in.readUTF());
            }
        } catch (EOFException end) {
        }
        boolean detailed = "yes".equals(params.get("ap-detailedResponse"));
        int shown = Integer.parseInt(params.getOrDefault("ap-numReturnedScores", "10"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(System.currentTimeMillis());
        synchronized (tables) {
            if (type == 1 || type == 101) {
                String group = params.get("scoreGroup");
                List<String[]> table = tables.computeIfAbsent(group, g -> new ArrayList<>());
                int score = Integer.parseInt(params.get("score"));
                int rank = 0;
                while (rank < table.size() && Integer.parseInt(table.get(rank)[1]) >= score) {
                    rank++;
                }
                table.add(rank, new String[] {params.get("playerName"), "" + score});
                out.writeInt(detailed ? 2 : 1);
                out.writeInt(rank + 1);
                writeGroup(out, group, table, shown, detailed);
            } else if (type == 2) {
                out.writeInt(detailed ? 4 : 3);
                out.writeInt(0);
                out.writeInt(tables.size());
                for (Map.Entry<String, List<String[]>> group : tables.entrySet()) {
                    writeGroup(out, group.getKey(), group.getValue(), shown, detailed);
                }
            } else {
                out.writeInt(-1);
            }
        }
        return bytes.toByteArray();
    }

    static void writeGroup(DataOutputStream out, String group, List<String[]> table, int shown, boolean detailed) throws IOException {
        out.writeUTF(group);
        int count = Math.min(Math.min(shown, 10), table.size());
        out.writeInt(count);
        for (int i = 0; i < count; i++) {
            out.writeUTF(table.get(i)[0]);
            out.writeUTF(table.get(i)[1]);
            if (detailed) {
                out.writeInt(0);
            }
        }
    }
}
