// Stand-in for the mail servers that the app probes: SMTP, POP3 and IMAP on 127.0.0.1, plain on
// 25/110/143 and implicit TLS on 465/995/993, speaking just what the detection scripts send. SMTP
// is as strict as standard servers: EHLO needs a domain, and a command ended by a bare LF is refused.
// Mail taken by SMTP goes into one mailbox, which POP3 lists and returns.
package speedtest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Runs six listener threads, one per port, and each starts a daemon thread per accepted connection
 * that speaks SMTP, POP3 or IMAP according to the listener's index (0, 1 or 2). SMTP sessions must
 * pass AUTH LOGIN before MAIL, RCPT or DATA. Each DATA body is appended to the shared mailbox,
 * which POP3 sessions read by 1-based number. close shuts the listeners first and then the open
 * sessions.
 */
public class MailServer implements AutoCloseable {
    private final String account, password;
    private final List<String> mailbox = new CopyOnWriteArrayList<>();
    private final List<ServerSocket> listeners = new ArrayList<>();
    private final List<Socket> sessions = new CopyOnWriteArrayList<>();

    /** Accepts {@code account} with {@code password} on every protocol. */
    public MailServer(String account, String password) throws Exception {
        this.account = account;
        this.password = password;
        InetAddress local = InetAddress.getByName("127.0.0.1");
        SSLServerSocketFactory tls = ApiServer.sslContext().getServerSocketFactory();
        int[] plain = {25, 110, 143}, secure = {465, 995, 993};
        for (int i = 0; i < 3; i++) {
            listen(new ServerSocket(plain[i], 50, local), i);
            listen(tls.createServerSocket(secure[i], 50, local), i);
        }
    }

    /** The mails taken by SMTP, in order. */
    public List<String> mailbox() {
        return mailbox;
    }

    private void listen(ServerSocket listener, int protocol) {
        listeners.add(listener);
        Thread t = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket s = listener.accept();
                    sessions.add(s);
                    Thread session = new Thread(() -> serve(s, protocol));
                    session.setDaemon(true);
                    session.start();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private void serve(Socket s, int protocol) {
        try (Socket socket = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            if (protocol == 0) smtp(in, out);
            else if (protocol == 1) pop(in, out);
            else imap(in, out);
        } catch (Exception ended) {
            // the client went away
        }
    }

    private static void reply(OutputStream out, String text) throws IOException {
        out.write((text + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static String decode(String base64) {
        try {
            return new String(Base64.getDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /** One SMTP line without its CRLF, or null at the end of the stream; a bare LF ends it as "\n". */
    private static String crlfLine(BufferedReader in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != -1; line.append((char) c)) {
            if (c == '\n') {
                int end = line.length() - 1;
                return end >= 0 && line.charAt(end) == '\r' ? line.substring(0, end) : "\n";
            }
        }
        return null;
    }

    private void smtp(BufferedReader in, OutputStream out) throws IOException {
        reply(out, "220 localhost ESMTP stand-in");
        boolean authenticated = false;
        String line;
        while ((line = crlfLine(in)) != null) {
            String command = line.toUpperCase();
            if (command.equals("\n")) {
                reply(out, "500 5.5.2 Bare LF received, lines end in CRLF");
                return;
            } else if (command.isEmpty()) {
                continue;
            } else if (command.matches("(EHLO|HELO)\\s*")) {
                reply(out, "501 5.5.4 EHLO needs a domain");
            } else if (command.startsWith("EHLO ") || command.startsWith("HELO ")) {
                // longer than one read of 256 chars, as many servers' lists of extensions are
                reply(out, "250-localhost Hello, pleased to meet you\r\n250-SIZE 35882577\r\n250-8BITMIME\r\n"
                        + "250-BINARYMIME\r\n250-CHUNKING\r\n250-PIPELINING\r\n250-DSN\r\n250-ETRN\r\n250-VRFY\r\n"
                        + "250-ENHANCEDSTATUSCODES\r\n250-SMTPUTF8\r\n250-DELIVERBY\r\n250-AUTH LOGIN\r\n"
                        + "250-AUTH=LOGIN\r\n250-X-EXPS LOGIN\r\n250-X-LINK2STATE\r\n250 HELP");
            } else if (command.equals("AUTH LOGIN")) {
                reply(out, "334 VXNlcm5hbWU6");
                String user = decode(String.valueOf(crlfLine(in)));
                reply(out, "334 UGFzc3dvcmQ6");
                authenticated = user.equals(account) && decode(String.valueOf(crlfLine(in))).equals(password);
                reply(out, authenticated ? "235 2.7.0 Authentication successful" : "535 5.7.8 Authentication failed");
            } else if (!authenticated) {
                reply(out, "530 5.7.0 Authentication required");
            } else if (command.startsWith("MAIL FROM:") || command.startsWith("RCPT TO:")) {
                // Unlike a standard SMTP server, this accepts MAIL FROM and RCPT TO with 250
                // whatever address follows, and nothing is relayed.
                reply(out, "250 OK");
            } else if (command.equals("DATA")) {
                reply(out, "354 End data with <CR><LF>.<CR><LF>");
                StringBuilder mail = new StringBuilder();
                while ((line = in.readLine()) != null && !line.equals(".")) {
                    mail.append(line.startsWith("..") ? line.substring(1) : line).append("\r\n");
                }
                mailbox.add(mail.toString());
                reply(out, "250 OK queued as " + mailbox.size());
            } else if (command.equals("QUIT")) {
                reply(out, "221 Bye");
                return;
            } else {
                reply(out, "500 Command not recognized");
            }
        }
    }

    private void pop(BufferedReader in, OutputStream out) throws IOException {
        reply(out, "+OK POP3 stand-in ready");
        String user = null;
        boolean authenticated = false;
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+", 2);
            String command = words[0].toUpperCase(), argument = words.length > 1 ? words[1] : "";
            if (command.isEmpty()) {
                continue;
            } else if (command.equals("USER")) {
                user = argument;
                reply(out, "+OK");
            } else if (command.equals("PASS")) {
                authenticated = account.equals(user) && password.equals(argument);
                reply(out, authenticated ? "+OK logged in" : "-ERR authentication failed");
            } else if (!authenticated) {
                reply(out, "-ERR not logged in");
            } else if (command.equals("UIDL")) {
                // Unlike a real POP3 server, whose UIDL ids stay tied to a message, these ids come
                // from the position, so message 2 is always mail-2.
                StringBuilder list = new StringBuilder("+OK");
                for (int i = 0; i < mailbox.size(); i++) {
                    list.append("\r\n").append(i + 1).append(" mail-").append(i + 1);
                }
                reply(out, list.append("\r\n.").toString());
            } else if (command.equals("RETR")) {
                int n;
                try {
                    n = Integer.parseInt(argument);
                } catch (NumberFormatException e) {
                    n = 0;
                }
                if (n < 1 || n > mailbox.size()) {
                    reply(out, "-ERR no such message");
                } else {
                    String mail = mailbox.get(n - 1).replaceAll("(?m)^\\.", "..");
                    reply(out, "+OK " + mail.length() + " octets\r\n" + mail + ".");
                }
            } else if (command.equals("QUIT")) {
                reply(out, "+OK Bye");
                return;
            } else {
                reply(out, "-ERR unknown command");
            }
        }
    }

    private void imap(BufferedReader in, OutputStream out) throws IOException, InterruptedException {
        reply(out, "* OK IMAP4rev1 stand-in ready");
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            // LOGIN is the only command understood, with the name and password as bare words.
            // Quoted strings, which real IMAP servers accept, are compared with their quotes, and
            // any other tagged command gets BAD.
            if (words.length >= 2 && words[1].equalsIgnoreCase("LOGIN")) {
                boolean ok = words.length == 4 && words[2].equals(account) && words[3].equals(password);
                reply(out, "* CAPABILITY IMAP4rev1");
                Thread.sleep(300); // the tagged answer comes in a read of its own
                reply(out, words[0] + (ok ? " OK LOGIN completed" : " NO LOGIN failed"));
            } else if (words.length >= 2) {
                reply(out, words[0] + " BAD command unknown");
            }
        }
    }

    @Override
    public void close() throws IOException {
        for (ServerSocket listener : listeners) listener.close();
        for (Socket s : sessions) s.close();
    }
}
