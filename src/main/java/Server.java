/*
 * Runs a chat server with logins. It keeps two append-mode log files, accepts TCP clients, and
 * gives each client its own ClientHandler thread. That thread reads line commands ("/l" login,
 * "/n" chat message, "/r" register, "/e" entry code) and answers them through the database-backed
 * Jolas_Login_Register. A separate console thread reads admin commands from standard input. Client
 * writers are shared in list_clientWriter so any thread can broadcast. main must call runServer
 * before listenToClients, because runServer creates the socket, the writer list and the console
 * thread.
 */
import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

public class Server {

    /**
     * Created in runServer on port 5555. It is null until then, so listenToClients must not run
     * before a successful runServer.
     */
    private ServerSocket server;
    /**
     * Holds one writer per connected client, added in listenToClients and removed when that
     * client's handler ends. It is a CopyOnWriteArrayList, so sendToAllClients can iterate while
     * handler threads remove entries, without a ConcurrentModificationException.
     */
    private List<PrintWriter> list_clientWriter;

    private PrintWriter chatlog;//Chat Verlauf Datei
    private PrintWriter serverlog;//Server Log
    /**
     * Formatted once in the constructor, so every later chat log entry carries the server's start
     * date, not the current date.
     */
    private String dateString;
    /**
     * Shared time stamp for log lines. The constructor, each client thread and the console thread
     * all overwrite it, so a log line can show a time set by another thread.
     */
    private String uhrzeit;
    private SimpleDateFormat dateFormatter;
    private SimpleDateFormat timeFormatter;
    private Date date;

    /**
     * One instance shared by all client threads and the console thread. Its DBConnect constructor
     * throws a RuntimeException when the database cannot be reached, and this constructor does not
     * catch that.
     */
    private Jolas_Login_Register jolas;

    /**
     * Passed to appendTextToConsole and also printed as a digit at the end of the start and
     * failure lines in the server log.
     */
    final int LEVEL_ERROR = 1;
    final int LEVEL_NORMAL = 0;

    /**
     * Opens both log files in append mode (the true argument), so a restart adds to the old logs.
     * It then writes a date header to the server log and sets uhrzeit for runServer's first log
     * line. Only an IOException is caught here, and it ends the process with exit code 1.
     */
    public Server() {
        try {
            serverlog = new PrintWriter(new FileWriter("/home/chatadmin/Desktop/Server_Mit_Login/Server_Log.txt", true));
            chatlog = new PrintWriter(new FileWriter("/home/chatadmin/Desktop/Server_Mit_Login/Chat_Log.txt", true));
            jolas = new Jolas_Login_Register();

            date = Calendar.getInstance().getTime();
            dateFormatter = new SimpleDateFormat("dd.MM.yyyy");
            dateString = dateFormatter.format(date);

            serverlog.print("<" + dateString + ">:");
            serverlog.println("\n\r\r\r");
            serverlog.flush();

            timeFormatter = new SimpleDateFormat("HH:mm");
            uhrzeit = timeFormatter.format(new Date());
        } catch (IOException e) {
            System.out.println("Datei nicht gefunden!");
            System.exit(1);
        }
    } //Ende Konstruktor

    /**
     * runServer returns false when the port cannot be bound. In that case the accept loop is
     * skipped and main returns.
     */
    public static void main(String[] args) {
        Server s = new Server();
        if (s.runServer()) {
            s.listenToClients();
        }
    }

    /**
     * Serves one socket on its own thread. It is an inner class so it can use the server's logs,
     * jolas and the shared writer list directly.
     */
    public class ClientHandler implements Runnable {

        private Socket client;
        private BufferedReader reader;
        private PrintWriter clientWriter; //Writer des Clients in list_clientWriter
        private String angemeldet; //Benutzer, der sich ueber diesen Client angemeldet hat

        /**
         * If opening the input stream fails, the exception is only printed and reader stays null,
         * so run will then fail on its first readLine.
         */
        public ClientHandler(Socket client, PrintWriter clientWriter) {
            try {
                this.client = client;
                this.clientWriter = clientWriter;
                this.reader = new BufferedReader(new InputStreamReader(client.getInputStream()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            String nachricht;

            // Set once when the connection starts. The "<time>:" header below therefore marks when
            // this client connected, not when each later message came in.
            uhrzeit = timeFormatter.format(new Date());
            try {
                
                 chatlog.println("<"+uhrzeit+">:");
                
                while ((nachricht = reader.readLine()) != null) {
                    // A fresh writer on the same socket stream is made for every incoming line and
                    // used only for direct replies. It is left open, since closing it would close
                    // the client's socket as clientWriter.close() does.
                    PrintWriter writer = new PrintWriter(client.getOutputStream());

                    //LOGIN Abfrage
                    if (nachricht.startsWith("/l")) {
                        // Expects "/l name:password" with one separator character at index 2. The
                        // name runs from index 3 up to the first ':' and the password is
                        // everything after it, so a password may itself contain ':'. Example: "/l
                        // anna:ge:heim" gives name "anna" and password "ge:heim". A line with no
                        // ':' makes indexOf return -1 and substring throw.
                        String username = nachricht.substring(3, nachricht.indexOf(":"));
                        String password = nachricht.substring(nachricht.indexOf(":") + 1);

                        // Succeeds only when the BCrypt check passes and the user's permission
                        // level is not 0.
                        if (jolas.login(username, password)) {
                            chatlog.println("[" + dateString+ "]:");
                            chatlog.println("Benutzer: " + username + " wurde Zugriff gewaehrt! IP-Adresse [" + client.getInetAddress() + "]");
                            chatlog.println("\n\r\r\r");
                            chatlog.flush();
                            
                            //console Anzeige
                            System.out.println("Benutzer: " + username + " wurde Zugriff gewaehrt! IP-Adresse [" + client.getInetAddress() + "]");
                            // Remembered only on success and never cleared by this handler. The
                            // "/e" branch compares against it to decide who may fetch an entry
                            // code.
                            angemeldet = username;
                            writer.println("/l:true" + "\n");
                            writer.flush();
                        } else {
                           chatlog.println("[" + dateString+ "]:");
                           chatlog.println("Benutzer: " + username + " wurde kein Zugriff gewaehrt oder Nutzer gesperrt! IP-Adresse [" + client.getInetAddress() + "]");
                           chatlog.println("\n\r\r\r");
                           chatlog.flush();
                           
                            System.out.println("Benutzer: " + username + " wurde kein Zugriff gewaehrt oder Nutzer gesperrt! IP-Adresse [" + client.getInetAddress() + "]");
                            writer.println("/l:false" + "\n");
                            writer.flush();
                        }
                    }

                    //Nachricht
                    if (nachricht.startsWith("/n")) {
                        // Math.min keeps a bare "/n" from throwing. It yields an empty text for
                        // the log and console.
                        String ausgabe = nachricht.substring(Math.min(3, nachricht.length()), nachricht.length());

                        chatlog.println("Vom Client:" + ausgabe + " IP-Adresse [" + client.getInetAddress() + "]");
                        chatlog.println("\n\r\r\r");
                        chatlog.flush();
                        appendTextToConsole("Vom Client:" + ausgabe, LEVEL_NORMAL);
                        // Forwards the whole original line, with its "/n " prefix, to every
                        // connected client, including the sender.
                        sendToAllClients(nachricht);
                    }

                    //Regestrierung
                    if (nachricht.startsWith("/r")) {
                        // Uses the same "/r name:password" layout as the login branch. The
                        // plain-text password is hashed by jolas.register before storing.
                        String username = nachricht.substring(3, nachricht.indexOf(":"));
                        String password = nachricht.substring(nachricht.indexOf(":") + 1);

                        // user_request is true when a row with this name exists. The reply is a
                        // bare "false", without the "/l:" style prefix used for logins.
                        if (jolas.user_request(username)) {
                            
                            chatlog.println("Benutzer " + username + " konnte nicht erneut regestriert werden! IP-Adresse [" + client.getInetAddress() + "]");
                            chatlog.println("\n\r\r\r");
                            chatlog.flush();
                            
                            //console Ausgabe
                            System.out.println("Benutzer " + username + " konnte nicht erneut regestriert werden! IP-Adresse [" + client.getInetAddress() + "]");

                            writer.write("false" + "\n");
                            writer.flush();
                        }

                        // Asks the database a second time instead of using an else. Nothing on
                        // this thread changes the table between the two calls, so exactly one of
                        // the two branches runs.
                        if (!jolas.user_request(username)) {
                            chatlog.println("Benutzer " + username + " konnte regestriert werden IP-Adresse [" + client.getInetAddress() + "]");
                            chatlog.println("\n\r\r\r");
                            chatlog.flush();
                            
                            System.out.println("Benutzer " + username + " konnte regestriert werden! IP-Adresse [" + client.getInetAddress() + "]");
                            // Replies "true" or "false" from the insert. register in DBConnect is
                            // synchronized, so two concurrent registrations cannot compute the
                            // same next user ID from maxusrID.
                            writer.write(jolas.register(username, password) + "\n");
                            writer.flush();
                        }
                    }//Ende Regestrierung

                    //Ein Code für den Chat
                    if (nachricht.startsWith("/e")) {
                        // Needs "/e name:". Without the trailing ':' the substring call throws.
                        String user = nachricht.substring(3, nachricht.indexOf(":"));
                        chatlog.println("Benutzer " + user + " hat den Code angefordert, IP-Adresse [" + client.getInetAddress() + "]");
                        chatlog.println("\n\r\r\r");
                        System.out.println("Benutzer " + user + " hat den Code angefordert, IP-Adresse [" + client.getInetAddress() + "]");
                        
                        chatlog.flush();
                        writer.write((user.equals(angemeldet) ? jolas.code(user) : "") + "\n"); //Code nur fuer den angemeldeten Benutzer
                        writer.flush();
                    }
                }
            } catch (IOException e) {
                System.out.println("Client " + client.getInetAddress() + " disconnected!");
            } finally {
                // Runs on normal end of stream and after an IOException alike, so later broadcasts
                // skip this client.
                list_clientWriter.remove(clientWriter);
                clientWriter.close(); //schliesst auch den Socket des Clients
            }
        }
    }

    //Server Befehle
    public void commands() {
        // Reads admin commands on a separate thread, so the main thread can stay in the accept
        // loop.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                Scanner einlesen = new Scanner(System.in);
                String command = "";

                while (true) {
                    System.err.print("Command [cmd for commandlist]: ");
                    // Wraps the input in angle brackets, so the admin types "ban" and it matches
                    // "<ban>".
                    command = "<" + einlesen.nextLine() + ">";
                    uhrzeit = timeFormatter.format(new Date());

                    if (command.equals("<cmd>")) {
                        System.out.println("<stop> to stop the server");
                        System.out.println("<write> to to write a Server message");
                        System.out.println("<ban> to ban a certain user");
                        System.out.println("<unban> to unban a certain user");
                        System.out.println("<ban-list> to view all banned users");
                        System.out.println("<user-list> to view all users");
                    }
                    if (command.equals("<stop>")) {
                        System.err.println("Server wird nun Heruntergefahren!");
                        serverlog.println("<" + uhrzeit + "> Server wurde heruntergefahren!");
                        serverlog.println("\n\r\r\r");
                        serverlog.flush();
                        // Ends the whole JVM, including all client threads, without closing
                        // sockets or the chat log writer.
                        System.exit(0);
                    }

                    if (command.equals("<write>")) {
                        System.err.println("Geben Sie nun ihre gewuenschte Nachricht ein!");
                        // Uses the same "/n " prefix that client chat lines carry, so clients
                        // receive server messages in the format of ordinary broadcasts.
                        String nachricht = "/n <Server>: " + einlesen.nextLine() + "\n";
                        sendToAllClients(nachricht);
                        System.out.println("Nachricht: <" + nachricht + "> wurde erfolgreich gesendet");
                        serverlog.println("<" + uhrzeit + "> Nachricht: <" + nachricht + "> wurde erfolgreich gesendet");
                        serverlog.println("\n\r\r\r");
                        serverlog.flush();
                    }

                    if (command.equals("<ban>")) {
                        System.err.println("Geben sie den zu bannenden Nutzer ein!");
                        String banuser = einlesen.nextLine();
                        // For a name with no row, username_blocked reports true, because the level
                        // it reads stays 0. So the !blocked test alone already rejects unknown
                        // names, and the else branch covers both unknown and already banned users.
                        if (!(jolas.username_blocked(banuser)) && (jolas.user_request(banuser))) {
                            jolas.bann_user(banuser);
                            // Reads the level again, so the success message appears only if the
                            // update really set it to 0.
                            if (jolas.username_blocked(banuser)) {
                                System.err.println("Nutzer <" + banuser + "> wurde erfolgreich gebannt!");
                                serverlog.println("<" + uhrzeit + "> Nutzer <" + banuser + "> wurde erfolgreich gebannt!");
                                serverlog.println("\n\r\r\r");
                                serverlog.flush();
                            }
                        } else {
                            System.err.println("Fehler <" + banuser + "> nicht gefunden oder gebannt!");
                            serverlog.println("<" + uhrzeit + "> Fehler <" + banuser + ">  nicht gefunden oder schon gebannt!");
                            serverlog.println("\n\r\r\r");
                            serverlog.flush();
                        }

                    }

                    if (command.equals("<unban>")) {
                        System.err.println("Geben Sie nun ein welchen Benutzer sie entbannen moechten!");
                        String unbanuser = einlesen.nextLine();
                        // Here user_request is needed, because username_blocked is also true for
                        // names that do not exist.
                        if ((jolas.username_blocked(unbanuser)) && (jolas.user_request(unbanuser))) {
                            jolas.unbann_user(unbanuser);
                            if (!jolas.username_blocked(unbanuser)) {
                                System.err.println("Nutzer <" + unbanuser + "> wurde erfolgreich entgebannt!");
                                serverlog.println("<" + uhrzeit + "> Nutzer <" + unbanuser + "> wurde erfolgreich entgebannt!");
                                serverlog.println("\n\r\r\r");
                                serverlog.flush();
                            }
                        } else {
                            System.err.println("Fehler <" + unbanuser + "> nicht gefunden oder  nicht gebannt!");
                            serverlog.println("<" + uhrzeit + "> Fehler <" + unbanuser + "> nicht gefunden oder  nicht gebannt!");
                            serverlog.println("\n\r\r\r");
                            serverlog.flush();
                        }
                    }

                    if (command.equals("<ban-list>")) {
                        ArrayList<String> bannedList = jolas.banned_user();
                        int i = 1;

                        // Numbers entries from 1 on the console and in the server log. Example:
                        // two banned names print as "[1. a]" and "[2. b]".
                        if (bannedList.size() != 0) {
                            System.out.println("Banned users: ");
                            serverlog.print("<" + uhrzeit + "> Banned user: ");
                            serverlog.println("\n\r\r\r");
                            serverlog.flush();
                            for (String username : bannedList) {
                                System.out.println("[" + i + ". " + username + "]");
                                serverlog.println("[" + i + ". " + username + "]");
                                serverlog.println("\n\r\r\r");
                                serverlog.flush();
                                i++;
                            }
                        } else {
                            System.out.println("No banned user!");
                            serverlog.println("<" + uhrzeit + "> Fehler: No banned user!");
                            serverlog.println("\n\r\r\r");
                            serverlog.flush();
                        }
                    }//ENDE ban-list

                    if (command.equals("<user-list>")) {
                        ArrayList<String> userList = jolas.all_user();
                        int i = 1;

                        if (userList.size() != 0) {
                            System.out.println("Users: ");
                            serverlog.print("<" + uhrzeit + "> Users: ");
                            serverlog.println("\n\r\r\r");
                            serverlog.flush();
                                    
                            for (String username : userList) {
                                System.out.println("[" + i + ". " + username + "]");
                                serverlog.println("[" + i + ". " + username + "]");
                                serverlog.println("\n\r\r\r");
                                serverlog.flush();
                                i++;
                            }
                        } else {
                            System.out.println("No user!");
                            serverlog.println("<" + uhrzeit + "> Fehler: No user!");
                            serverlog.println("\n\r\r\r");
                            serverlog.flush();
                        }
                    }

                    // Runs only when none of the seven known commands matched, including an empty
                    // input line, which becomes "<>".
                    if (!command.equals("<cmd>") && !command.equals("<stop>") && !command.equals("<write>") && !command.equals("<ban>") && !command.equals("<unban>") && !command.equals("<ban-list>") && !command.equals("<user-list>")) {
                        System.out.println("Command: " + command + " not found! Use <cmd> to show all available commands!");
                        serverlog.println("<" + uhrzeit + "> Fehler: Command: " + command + " not found! Use <cmd> to show all available commands!");
                        serverlog.println("\n\r\r\r");
                        serverlog.flush();
                    }

                }
            }
        });

        thread.start();
    }

    /**
     * Blocks forever in accept. An IOException from one accept is printed and the loop carries on
     * with the next client.
     */
    public void listenToClients() {
        Socket client;
        PrintWriter writer;

        while (true) {
            try {
                client = server.accept();
                writer = new PrintWriter(client.getOutputStream());
                // The writer is registered before the handler thread starts, so the new client
                // already receives broadcasts sent while its thread is starting.
                list_clientWriter.add(writer);
                Thread clientThread = new Thread(new ClientHandler(client, writer));
                clientThread.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //Server starten
    public boolean runServer() {
        try {
            server = new ServerSocket(5555);

            appendTextToConsole("Server wurde gestartet ", LEVEL_ERROR);

            // LEVEL_NORMAL is appended as the digit 0 right after the message text.
            serverlog.print("<" + uhrzeit + ">: Server wurde gestartet " + LEVEL_NORMAL);//Wann Server gestartet wurde
            serverlog.println("\n\r\r\r");
            serverlog.flush();

            // Created only after the socket is bound. listenToClients and sendToAllClients depend
            // on it being set.
            list_clientWriter = new CopyOnWriteArrayList<>();
            // Starts the console thread only on a successful bind.
            commands();
            return true;
        } catch (IOException e) {

            appendTextToConsole("Server konnte nicht gestartet werden ", LEVEL_ERROR);

            serverlog.print("<" + uhrzeit + ">: Server konnte nicht gestartet werden " + LEVEL_ERROR);
            serverlog.println("\n\r\r\r");
            serverlog.flush();
            return false;
        }
    }

    /**
     * Both branches print to System.err, so the level does not change the output at present.
     */
    public void appendTextToConsole(String message, int level) {
        if (level == LEVEL_ERROR) {
            System.err.println(message + "\n");
        } else {
            System.err.println(message + "\n");
        }
    }

    /**
     * Writes to every registered client writer in turn. PrintWriter does not throw IOException, so
     * a broken client connection does not stop delivery to the others.
     */
    public void sendToAllClients(String message) {
        PrintWriter writer;

        for (Iterator<PrintWriter> it = list_clientWriter.iterator(); it.hasNext();) {
            writer = it.next();
            // println after a message that already ends in "\n" gives a blank line after each
            // broadcast. Server messages from "<write>" carry their own extra "\n" as well.
            writer.println(message + "\n");
            writer.flush();
        }
    }
}
