/*
 * Stand-in for the Lanladex update server (the addresses in Configuration.SERVERS), which cannot be had.
 * It serves the compilations of a folder laid out as <root>/<NAME>/<version>/<items> over protocol V2,
 * with the loader's own classes: on port 443 encrypted after the StartEncryptionPing handshake, which it
 * reads with the private half of the loader's server key (update-server.key), and plain on port 80.
 * Start it with stubs/serve.sh.
 */

import com.lanladex.loader2.copied.client.ILoader2Server;
import com.lanladex.loader2.copied.client.messages.FinishPong;
import com.lanladex.loader2.copied.client.messages.GetClassesPong;
import com.lanladex.loader2.copied.client.messages.InitPing;
import com.lanladex.loader2.copied.client.messages.InitPong;
import com.lanladex.loader2.copied.client.messages.Loader2MessageFactory;
import com.lanladex.loader2.copied.client.messages.Ping;
import com.lanladex.loader2.copied.client.messages.Pong;
import com.lanladex.loader2.copied.rmi.DeflatedMessage;
import com.lanladex.loader2.copied.rmi.Loader2RemoteException;
import com.lanladex.loader2.copied.rmi.v2.ProtocolV2;
import com.lanladex.loader2.crypto.SymmetricKey;
import com.lanladex.loader2.loader.data.ItemData;
import com.lanladex.loader2.service.ICompilation;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.stream.Stream;

import javax.crypto.Cipher;

public class UpdateServer {

    private final File root;
    private final PrivateKey privateKey;

    public UpdateServer(File root, PrivateKey privateKey) {
        this.root = root;
        this.privateKey = privateKey;
    }

    /**
     * args: address, root folder, private key file (PKCS#8)
     */
    public static void main(String[] args) throws Exception {
        byte[] key = Files.readAllBytes(new File(args[2]).toPath());
        UpdateServer server = new UpdateServer(new File(args[1]),
                KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key)));
        InetAddress address = InetAddress.getByName(args[0]);
        for (int port : new int[] { ProtocolV2.VERSION2_ENCRYPTED_PORT, ProtocolV2.VERSION2_PORT }) {
            ServerSocket socket = new ServerSocket(port, 50, address);
            new Thread(() -> server.accept(socket)).start();
        }
        System.out.println("Update server stand-in: serving " + args[1] + " at " + address.getHostAddress() + ", ports 443 and 80");
    }

    private void accept(ServerSocket socket) {
        while (true) {
            try {
                Connection connection = new Connection(socket.accept(), ProtocolV2.isEncryptedPort(socket.getLocalPort()));
                System.out.println("Connection on port " + socket.getLocalPort());
                new Thread(connection::serve).start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The versions of a compilation: the numbered folders in <root>/<NAME>.
     */
    private TreeMap<Integer, File> getVersions(byte kind) {
        if (kind < 0 || kind >= ICompilation.COUNT) {
            throw new Loader2RemoteException("Unknown compilation " + kind);
        }
        TreeMap<Integer, File> versions = new TreeMap<>();
        File[] folders = new File(root, ICompilation.NAMES[kind]).listFiles();
        for (File folder : folders == null ? new File[0] : folders) {
            if (folder.isDirectory() && folder.getName().matches("[0-9]+")) {
                versions.put(Integer.valueOf(folder.getName()), folder);
            }
        }
        if (versions.isEmpty()) {
            throw new Loader2RemoteException("Unknown compilation " + ICompilation.NAMES[kind]);
        }
        return versions;
    }

    /**
     * @return the item names of a version folder, '/'-separated
     */
    private static TreeMap<String, Path> listItems(File folder) throws IOException {
        TreeMap<String, Path> items = new TreeMap<>();
        try (Stream<Path> files = Files.walk(folder.toPath())) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(file)) {
                    items.put(folder.toPath().relativize(file).toString().replace(File.separatorChar, '/'), file);
                }
            }
        }
        return items;
    }

    private class Connection implements ILoader2Server {
        private final Socket socket;
        private final boolean encrypted;
        private OutputStream out;
        private SymmetricKey key;
        private final LinkedList<String> toSend = new LinkedList<>();
        private TreeMap<String, Path> items;
        private short seq;

        Connection(Socket socket, boolean encrypted) {
            this.socket = socket;
            this.encrypted = encrypted;
        }

        void serve() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = socket.getOutputStream();
                if (encrypted) {
                    readHandshake(in);
                }
                while (true) {
                    in.readByte();
                    seq = in.readShort();
                    byte[] body = new byte[in.readInt()];
                    in.readFully(body);
                    ByteBuffer bb = ByteBuffer.wrap(body);
                    if (key != null) {
                        bb = key.decrypt(bb, seq);
                    }
                    bb = DeflatedMessage.createFromData(bb, bb.remaining());
                    ByteBuffer raw = bb.duplicate();
                    Ping ping = (Ping) Loader2MessageFactory.createStatic(bb);
                    try {
                        if (ping instanceof InitPing) {
                            // InitPing.run is not meant for servers: read its fields from the message
                            raw.get();
                            boolean getUpdate = raw.get() != 0;
                            init(null, raw.get(), raw.getInt(), raw.getInt(), getUpdate);
                        } else {
                            send(ping.run(this), seq);
                        }
                    } catch (Loader2RemoteException e) {
                        sendException(e, seq);
                    }
                }
            } catch (EOFException e) {
                // the client is done
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                synchronized (toSend) {
                    toSend.clear();
                }
                try {
                    socket.close();
                } catch (IOException e) {
                    // closed already
                }
            }
        }

        /**
         * The handshake's body: a version byte, then RSA of two keys, a marker and the password; the second key
         * serves both directions.
         */
        private void readHandshake(DataInputStream in) throws Exception {
            in.readByte();
            in.readShort();
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, privateKey);
            ByteBuffer keys = ByteBuffer.wrap(rsa.doFinal(body, 1, body.length - 1));
            SymmetricKey.createFromData(keys);
            key = SymmetricKey.createFromData(keys);
        }

        private void send(Pong pong, short seqNum) throws IOException {
            ByteBuffer bb = ByteBuffer.allocate(1024);
            while (true) {
                try {
                    bb.clear();
                    if (key == null) {
                        ProtocolV2.writePing(bb, new DeflatedMessage(pong), seqNum);
                    } else {
                        ProtocolV2.writePing(bb, new DeflatedMessage(pong), seqNum, key);
                    }
                    break;
                } catch (BufferOverflowException e) {
                    bb = ByteBuffer.allocate(bb.capacity() * 4);
                }
            }
            write(bb.array(), bb.position());
        }

        private void sendException(Loader2RemoteException e, short seqNum) throws IOException {
            ByteArrayOutputStream serialized = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(serialized);
            oos.writeObject(e);
            oos.close();
            ByteBuffer body = ByteBuffer.wrap(serialized.toByteArray());
            if (key != null) {
                body = key.encrypt(body, seqNum);
            }
            ByteBuffer bb = ByteBuffer.allocate(ProtocolV2.HEADER_SIZE + body.remaining());
            bb.put(ProtocolV2.EXCEPTION).putShort(seqNum).putInt(body.remaining()).put(body);
            write(bb.array(), bb.position());
        }

        private void write(byte[] frame, int len) throws IOException {
            synchronized (out) {
                out.write(frame, 0, len);
                out.flush();
            }
        }

        @Override
        public void init(IInitDispatcher dispatcher, byte kind, int localVersion, int build, boolean getUpdate) {
            TreeMap<Integer, File> versions = getVersions(kind);
            int version = build != 0 ? build : versions.lastKey();
            if (!versions.containsKey(version)) {
                throw new Loader2RemoteException("Unknown version " + version + " of " + ICompilation.NAMES[kind]);
            }
            try {
                items = listItems(versions.get(version));
                ArrayList<String> changed = new ArrayList<>(items.keySet());
                String[] obsolete = null;
                if (versions.containsKey(localVersion)) {
                    TreeMap<String, Path> local = listItems(versions.get(localVersion));
                    ArrayList<String> gone = new ArrayList<>();
                    for (String name : local.keySet()) {
                        if (!items.containsKey(name)
                                || !Arrays.equals(Files.readAllBytes(local.get(name)), Files.readAllBytes(items.get(name)))) {
                            gone.add(name);
                        } else {
                            changed.remove(name);
                        }
                    }
                    obsolete = gone.toArray(new String[0]);
                }
                boolean update = getUpdate && localVersion != version;
                send(new InitPong(version, update ? changed.size() : 0, obsolete), seq);
                if (update) {
                    synchronized (toSend) {
                        toSend.addAll(changed);
                    }
                    final short initSeq = seq;
                    new Thread(() -> sendItems(initSeq)).start();
                }
            } catch (IOException e) {
                throw new Loader2RemoteException(e);
            }
        }

        /**
         * Sends the items still to send, the ones asked for by JumpToPing first, then FinishPong.
         */
        private void sendItems(short initSeq) {
            try {
                while (true) {
                    String name;
                    synchronized (toSend) {
                        name = toSend.pollFirst();
                    }
                    if (name == null) {
                        break;
                    }
                    send(new GetClassesPong(new ItemData(name, Files.readAllBytes(items.get(name)))), initSeq);
                }
                send(new FinishPong(), initSeq);
            } catch (IOException e) {
                // the client went away
            }
        }

        @Override
        public void jumpTo(IJumpToDispatcher dispatcher, String target) {
            synchronized (toSend) {
                if (toSend.remove(target)) {
                    toSend.addFirst(target);
                }
            }
            dispatcher.returnJumpTo();
        }

        @Override
        public void getVersion(IGetVersionDispatcher dispatcher, byte kind) {
            dispatcher.returnGetVersion(getVersions(kind).lastKey());
        }

        @Override
        public void finish(IFinishDispatcher dispatcher) {
            dispatcher.returnFinish();
        }

        @Override
        public void getClasses(IGetClassesDispatcher dispatcher) {
            String name;
            synchronized (toSend) {
                name = toSend.pollFirst();
            }
            try {
                dispatcher.returnGetClasses(name == null ? null : new ItemData(name, Files.readAllBytes(items.get(name))));
            } catch (IOException e) {
                throw new Loader2RemoteException(e);
            }
        }
    }
}
