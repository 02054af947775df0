/*
 * Stand-in for an LNI translation server: no translation engine is rebuilt. A TCP server with one
 * account that serves one connection after another in the LNI framing (little-endian size, type,
 * header item, item count, items; an item is a little-endian length and its bytes). A translation
 * is the text with the target part of the direction in brackets in front ("[KO-KR] hi").
 *
 * Usage: java -cp target/classes standin.LniServer PORT USER PASSWORD
 */
package standin;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class LniServer {
    private final String user;
    private final String pass;

    public LniServer(String user, String pass) {
        this.user = user;
        this.pass = pass;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("Usage: standin.LniServer PORT USER PASSWORD");
            System.exit(2);
        }
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 5, InetAddress.getLoopbackAddress());
        System.out.println("LNI stand-in listening on port " + args[0]);
        LniServer lni = new LniServer(args[1], args[2]);
        while (true) {
            try (Socket s = server.accept()) {
                lni.serve(new DataInputStream(s.getInputStream()), s.getOutputStream());
            } catch (IOException e) {
                System.err.println("Connection ended: " + e);
            }
        }
    }

    /** Answers the messages of one connection until it is closed. */
    void serve(DataInputStream in, OutputStream out) throws IOException {
        String session = null;
        while (true) {
            try {
                readInt(in); // the message size; the fields that follow give their own lengths
            } catch (EOFException e) {
                return;
            }
            int type = readInt(in);
            byte[] header = readItem(in);
            List items = new ArrayList();
            for (int count = readInt(in), i = 0; i < count; i++) {
                items.add(readItem(in));
            }
            if (type == 30) {
                // header and first item are the user and password, in either order
                String one = text(header), two = items.isEmpty() ? "" : text((byte[]) items.get(0));
                if ((one.equals(user) && two.equals(pass)) || (one.equals(pass) && two.equals(user))) {
                    session = "SESSION-" + System.currentTimeMillis();
                    write(out, 31, session.getBytes("UTF-8"));
                } else {
                    write(out, 1, "login refused".getBytes("UTF-8"));
                    return;
                }
            } else if (session == null) {
                write(out, 1, "not authenticated".getBytes("UTF-8"));
                return;
            } else if (type == 32) {
                write(out, 33, null);
            } else if (type == 37) {
                write(out, 38, "LNI stand-in".getBytes("UTF-8"));
            } else if (type == 34) {
                write(out, 35, null);
            } else if (type == 4) {
                write(out, 5, null);
            } else if (type == 16) {
                String direction = text(header);
                String target = direction.substring(direction.indexOf('/') + 1);
                byte[] text = items.size() > 2 ? (byte[]) items.get(2) : new byte[0];
                byte[] prefix = ("[" + target + "] ").getBytes("UTF-8");
                byte[] translation = new byte[prefix.length + text.length];
                System.arraycopy(prefix, 0, translation, 0, prefix.length);
                System.arraycopy(text, 0, translation, prefix.length, text.length);
                write(out, 20, translation);
            } else if (type == 2) {
                write(out, 1, null);
                return;
            } else if (type == 1) {
                return;
            }
        }
    }

    private static String text(byte[] b) throws IOException {
        // a header may be padded with zero bytes
        int end = b.length;
        while (end > 0 && b[end - 1] == 0) {
            end--;
        }
        return new String(b, 0, end, "UTF-8");
    }

    private static int readInt(DataInputStream in) throws IOException {
        byte[] b = new byte[4];
        in.readFully(b);
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private static byte[] readItem(DataInputStream in) throws IOException {
        int length = readInt(in);
        if (length < 0) {
            throw new IOException("invalid item length " + length);
        }
        byte[] b = new byte[length];
        in.readFully(b);
        return b;
    }

    private static void write(OutputStream out, int type, byte[] header) throws IOException {
        int headerLength = header == null ? 0 : header.length;
        ByteBuffer b = ByteBuffer.allocate(16 + headerLength).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(16 + headerLength).putInt(type).putInt(headerLength);
        if (header != null) {
            b.put(header);
        }
        b.putInt(0);
        out.write(b.array());
        out.flush();
    }
}
