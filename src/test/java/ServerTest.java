/*
 * Runs the chat server end to end as a separate JVM that uses the test's own class path, and
 * checks its replies over TCP and through its console. A daemon thread copies the server's merged
 * stdout and stderr into a shared buffer. warte() polls that buffer from the offset that befehl()
 * records, so console checks only see output written after the command. Tests set and read
 * database rows directly with sql() and wert(). The benutzer table is emptied before and after
 * every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

//Startet Server als eigenen Prozess, spricht mit ihm ueber 127.0.0.1:5555 und seine Konsole.
//Jeder Test beginnt mit leerer Tabelle benutzer und leert sie danach wieder.
public class ServerTest {

    /**
     * Uses the java launcher of the JVM running the tests, so the server runs on the same runtime.
     */
    private static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    private static final Path SERVER_LOG = Paths.get("/home/chatadmin/Desktop/Server_Mit_Login/Server_Log.txt");

    private Process server;
    private PrintWriter konsole;
    /**
     * StringBuffer is synchronized, so the reader thread can append while test code calls length
     * and indexOf at the same time.
     */
    private final StringBuffer ausgabe = new StringBuffer();
    private int ab; //ab hier sucht warte() in der Ausgabe
    /**
     * Each Client adds its socket here, so stop() closes them even after a failed assertion.
     */
    private final List<Socket> clients = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // Clears rows left over from an aborted earlier run before the server starts.
        sql("delete from benutzer");
        // Merging stderr into stdout lets stack traces show up in ausgabe too.
        server = new ProcessBuilder(JAVA, "-cp", System.getProperty("java.class.path"), "Server").redirectErrorStream(true).start();
        // Autoflush sends each console line to the server immediately.
        konsole = new PrintWriter(server.getOutputStream(), true);
        Thread leser = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
                // Reading single chars puts text that has no newline yet into the buffer right
                // away, where readLine would block until the line ends.
                for (int c; (c = r.read()) != -1;) {
                    ausgabe.append((char) c);
                }
            } catch (Exception e) {
            }
        });
        // As a daemon, a reader still blocked on the stream cannot keep the test JVM alive.
        leser.setDaemon(true);
        leser.start();
        // ab is 0 here, so the whole output is searched; tests must not connect before the server
        // reports it has started.
        warte("Server wurde gestartet");
    }

    @After
    public void stop() throws Exception {
        for (Socket c : clients) {
            c.close();
        }
        // Waiting for the process to end keeps the next test's server from starting while this one
        // still runs.
        server.destroy();
        server.waitFor();
        sql("delete from benutzer");
    }

    @Test
    public void registerAnswersTrueOnceAndStoresBcryptHash() throws Exception {
        Client c = new Client();
        assertEquals("true", c.sende("/r anna:geheim"));
        // Registering an existing name again must answer false.
        assertEquals("false", c.sende("/r anna:anders"));
        String hash = wert("select Passwort from benutzer where Benutzername = ?", "anna");
        assertTrue(hash, hash.startsWith("$2a$"));
        assertNotEquals("geheim", hash);
        // The trigger makes every insert into benutzer fail with SQLSTATE 45000, which tests the
        // server's reply when storing fails; finally drops it so later tests can insert again.
        sql("create trigger voll before insert on benutzer for each row signal sqlstate '45000'");
        try {
            assertEquals("false", c.sende("/r bert:geheim")); //Eintragen scheitert
        } finally {
            sql("drop trigger voll");
        }
    }

    @Test
    public void loginNeedsRightPasswordAndNoBan() throws Exception {
        Client c = registriert("anna");
        assertEquals("/l:true", c.sende("/l anna:geheim"));
        assertEquals("/l:false", c.sende("/l anna:falsch"));
        // Setting permissionlvl to 0 makes the server refuse even the correct password.
        sql("update benutzer set permissionlvl = 0 where Benutzername = ?", "anna");
        assertEquals("/l:false", c.sende("/l anna:geheim"));
    }

    @Test
    public void chatReachesEveryClient() throws Exception {
        Client a = registriert("anna");
        Client b = registriert("bert");
        a.schreibe("/n hallo");
        assertEquals("/n hallo", a.lies());
        assertEquals("/n hallo", b.lies());
        // Half-closing b's output makes the server read end of stream for b; a must still get
        // messages afterwards.
        b.socket.shutdownOutput();
        assertNull(b.lies()); //Server schliesst die Verbindung
        a.schreibe("/n noch da");
        assertEquals("/n noch da", a.lies());
    }

    @Test
    public void entryCodeIsTheStoredEinCode() throws Exception {
        Client c = registriert("anna");
        sql("update benutzer set EinCode = ? where Benutzername = ?", "K7x2", "anna");
        // Before login the server answers only with an empty line, which lies() skips, so the next
        // sende() gets the login reply.
        c.schreibe("/e anna:"); //vor dem Login nur eine Leerzeile
        assertEquals("/l:true", c.sende("/l anna:geheim"));
        assertEquals("K7x2", c.sende("/e anna:"));
    }

    @Test
    public void consoleWriteReachesEveryClient() throws Exception {
        Client a = registriert("anna");
        Client b = registriert("bert");
        befehl("write", "Wartung um acht");
        assertEquals("/n <Server>: Wartung um acht", a.lies());
        assertEquals("/n <Server>: Wartung um acht", b.lies());
    }

    @Test
    public void consoleBanAndUnbanChangeLogin() throws Exception {
        Client c = registriert("anna");
        befehl("ban", "anna");
        warte("Nutzer <anna> wurde erfolgreich gebannt!");
        assertEquals("/l:false", c.sende("/l anna:geheim"));
        befehl("unban", "anna");
        warte("Nutzer <anna> wurde erfolgreich entgebannt!");
        assertEquals("/l:true", c.sende("/l anna:geheim"));
        befehl("ban", "niemand");
        warte("Fehler <niemand> nicht gefunden");
    }

    @Test
    public void consoleListsBannedAndAllUsers() throws Exception {
        registriert("anna");
        registriert("bert");
        befehl("ban-list");
        warte("No banned user!");
        sql("update benutzer set permissionlvl = 0 where Benutzername = ?", "anna");
        befehl("ban-list");
        // The expected text runs on to the next "Command" prompt, so a list with extra entries
        // does not match.
        warte("Banned users: \n[1. anna]\nCommand");
        befehl("user-list");
        warte("Users: \n[1. anna]\n[2. bert]\nCommand");
    }

    @Test
    public void consoleCmdListsCommandsAndRejectsUnknown() throws Exception {
        befehl("cmd");
        warte("<user-list> to view all users");
        befehl("tanzen");
        warte("Command: <tanzen> not found!");
    }

    @Test
    public void consoleStopExitsAndLogs() throws Exception {
        // The old size marks where this run's log text begins; only what follows it is searched.
        long logLaenge = Files.size(SERVER_LOG);
        befehl("stop");
        assertTrue(server.waitFor(10, TimeUnit.SECONDS));
        assertEquals(0, server.exitValue());
        String neu = new String(Files.readAllBytes(SERVER_LOG), "UTF-8").substring((int) logLaenge);
        assertTrue(neu, neu.contains("Server wurde heruntergefahren!"));
    }

    @Test
    public void serverDoesNotStartWithoutDatabaseDriver() throws Exception {
        // Removes every class path entry containing mysql-connector, so the server starts without
        // the JDBC driver and must exit on its own with a nonzero code.
        Process ohne = new ProcessBuilder(JAVA, "-cp", System.getProperty("java.class.path").replaceAll("[^:]*mysql-connector[^:]*", ""), "Server").start();
        try {
            assertTrue(ohne.waitFor(10, TimeUnit.SECONDS));
            assertNotEquals(0, ohne.exitValue());
        } finally {
            ohne.destroy();
        }
    }

    //neuer Client, der den Nutzer name mit Passwort geheim registriert hat
    private Client registriert(String name) throws Exception {
        Client c = new Client();
        assertEquals("true", c.sende("/r " + name + ":geheim"));
        return c;
    }

    private void befehl(String... zeilen) {
        // Sets the search start to the current buffer end before writing, so warte() ignores
        // earlier output.
        ab = ausgabe.length();
        for (String zeile : zeilen) {
            konsole.println(zeile);
        }
    }

    private void warte(String text) throws InterruptedException {
        // Polls up to 100 times every 100 ms, about 10 seconds, then fails and shows the output
        // since ab.
        for (int i = 0; i < 100 && ausgabe.indexOf(text, ab) < 0; i++) {
            Thread.sleep(100);
        }
        assertTrue("fehlt: " + text + " in:\n" + ausgabe.substring(ab), ausgabe.indexOf(text, ab) >= 0);
    }

    private static Connection db() throws Exception {
        // Opens a new connection to the local MySQL database passwort+zeit on every call.
        return DriverManager.getConnection("jdbc:mysql://localhost:3306/passwort+zeit", "", "");
    }

    /**
     * Binds werte in order to placeholders 1 to n as strings; executeUpdate also runs DDL such as
     * the trigger statements.
     */
    private static void sql(String query, String... werte) throws Exception {
        try (Connection con = db(); PreparedStatement pt = con.prepareStatement(query)) {
            for (int i = 0; i < werte.length; i++) {
                pt.setString(i + 1, werte[i]);
            }
            pt.executeUpdate();
        }
    }

    /**
     * Binds the single placeholder and returns the first column of the first row.
     */
    private static String wert(String query, String wert) throws Exception {
        try (Connection con = db(); PreparedStatement pt = con.prepareStatement(query)) {
            pt.setString(1, wert);
            ResultSet rs = pt.executeQuery();
            rs.next();
            return rs.getString(1);
        }
    }

    private class Client {
        /**
         * Field initializers run before the constructor body, so the connection is open before the
         * socket is registered.
         */
        private final Socket socket = new Socket("127.0.0.1", 5555);
        private final BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        private final PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);

        Client() throws Exception {
            // A 10 second read timeout turns a missing reply into an exception instead of a
            // hanging test.
            socket.setSoTimeout(10000);
            clients.add(socket);
        }

        void schreibe(String zeile) {
            writer.println(zeile);
        }

        //naechste nicht leere Zeile, null am Ende; der Server haengt an jede Antwort eine Leerzeile
        String lies() throws Exception {
            String zeile;
            while ((zeile = reader.readLine()) != null && zeile.isEmpty()) {
            }
            return zeile;
        }

        /**
         * Writes one line and returns the next non-empty reply line, or null if the server closed
         * the connection.
         */
        String sende(String zeile) throws Exception {
            schreibe(zeile);
            return lies();
        }
    }
}
