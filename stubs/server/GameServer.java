// Stand-in for the game's server: it serves the data pack (src/main/resources/pack.txt) laid out
// as AppLauncher stores it in the scratchpad and cut into parts of 10000 bytes, and answers the
// access check. It is a licence server: it always refuses.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

// java server.GameServer PORT: listens on loopback at PORT. Access check: GET /check; data: GET
// /pack?...&part=dataK, K from 1.
public final class GameServer
{
    static final int PART = 10000;
    // lines end with '+'
    static final String REFUSAL = "No subscription was found for this phone.+The game runs as a trial: one race.+";

    public static HttpServer start(final int port) throws IOException {
        final byte[] pack;
        try (InputStream text = GameServer.class.getResourceAsStream("/pack.txt")) {
            pack = layOut(new String(text.readAllBytes(), StandardCharsets.UTF_8));
        }
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/pack", exchange -> {
            final String query = String.valueOf(exchange.getRequestURI().getQuery());
            final int at = query.indexOf("part=data");
            final int part = at < 0 ? 0 : Integer.parseInt(query.substring(at + 9).split("&")[0]);
            if (part < 1 || (part - 1) * PART >= pack.length) {
                reply(exchange, 404, new byte[0]);
                return;
            }
            reply(exchange, 200, Arrays.copyOfRange(pack, (part - 1) * PART, Math.min(part * PART, pack.length)));
        });
        server.createContext("/check", exchange -> {
            final ByteArrayOutputStream answer = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(answer);
            out.writeByte('N');
            out.writeUTF(REFUSAL);
            reply(exchange, 200, answer.toByteArray());
        });
        server.start();
        return server;
    }

    private static void reply(final HttpExchange exchange, final int code, final byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    // The scratchpad image: int 0 (its byte 3 the number of parts), piece count, data offset, an
    // unused int, a size per piece, then the pieces.
    static byte[] layOut(final String text) throws IOException {
        final List<byte[]> pieces = new ArrayList<byte[]>();
        final List<String> words = new ArrayList<String>();
        for (final String line : text.split("\n")) {
            words.addAll(Arrays.asList(line.replaceAll("#.*", "").trim().split("\\s+")));
        }
        words.removeIf(String::isEmpty);
        for (int i = 0; i < words.size(); ) {
            final String kind = words.get(i++);
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream piece = new DataOutputStream(bytes);
            if (kind.equals("image")) {
                gif(Integer.parseInt(words.get(i)), Integer.parseInt(words.get(i + 1)), Integer.parseInt(words.get(i + 2), 16), bytes);
                i += 3;
            }
            else if (kind.equals("scores")) {
                for (int n = Integer.parseInt(words.get(i)); n > 0; --n) {
                    piece.writeInt(Integer.parseInt(words.get(i + 1)));
                    piece.writeUTF(words.get(i + 2));
                }
                i += 3;
            }
            else if (kind.equals("ints")) {
                for (; i < words.size() && words.get(i).matches("-?[0-9]+"); ++i) {
                    piece.writeInt(Integer.parseInt(words.get(i)));
                }
            }
            else {
                throw new IOException("pack.txt: unknown piece " + kind);
            }
            pieces.add(bytes.toByteArray());
        }
        final ByteArrayOutputStream image = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(image);
        out.writeInt(0);
        out.writeInt(pieces.size());
        out.writeInt(16 + 4 * pieces.size());
        out.writeInt(0);
        for (final byte[] piece : pieces) {
            out.writeInt(piece.length);
        }
        for (final byte[] piece : pieces) {
            out.write(piece);
        }
        final byte[] result = image.toByteArray();
        result[3] = (byte) ((result.length + PART - 1) / PART);
        return result;
    }

    // a blank placeholder: a GIF of one colour
    private static void gif(final int w, final int h, final int rgb, final ByteArrayOutputStream out) throws IOException {
        final byte[] r = { (byte) (rgb >> 16), 0 };
        final byte[] g = { (byte) (rgb >> 8), 0 };
        final byte[] b = { (byte) rgb, 0 };
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(1, 2, r, g, b)), "gif", out);
    }

    public static void main(final String[] args) throws IOException {
        final int port = Integer.parseInt(args.length > 0 ? args[0] : "8765");
        start(port);
        System.out.println("game server stand-in on loopback, port " + port);
    }
}
