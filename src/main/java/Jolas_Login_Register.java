import java.util.ArrayList;

public class Jolas_Login_Register {

    private DBConnect connect = new DBConnect();

    //Login abfrage 
    public boolean login(String user, String pass) {
        boolean logAnswer;

        if (connect.abgleich(user, pass) && !connect.username_blocked(user)) {
            logAnswer = true; //Wenn nutzername-passwort richtig und nicht geblockt
        } else {
            logAnswer = false; // Wenn nutzername-passwort falsch oder geblockt
        }

        return logAnswer;
    } //Ende login

    //Register einspielen
    public boolean register(String username, String password) {
        password = BCrypt.hashpw(password); // PW wird gehasht
        return connect.register(username, password); //Benutzer wird hinzugefügt, true bei Erfolg
    }//Ende register

    //Eintritts-Code erhalten
    public String code(String User) {
        return connect.einCode(User);
    }

    //Beantragen ob Nutzer vom Server erstellt
    public boolean user_request(String username) {
        int usrID = connect.username_request(username);
        boolean request = false;
        if (usrID != 0) {
            request = true;
        } else {
            request = false;
        }
        return request;
    }//Ende user_request

    //Alle Nutzer anzeigen lassen
    public ArrayList<String> all_user() {
        return connect.all_user();
    }//Ende all_user

    //Nutzer bannen
    public void bann_user(String username) {
        connect.bann_user(username);
    }//Ende bann_user

    //Nutzer entbannen
    public void unbann_user(String username) {
        connect.unbann_user(username);
    }//Ende unbann_user

    //Beantragen ob Nutzer gebannt
    public boolean username_blocked(String username) {
        return connect.username_blocked(username);
    }

    //Alle gesperrten Nutzer anzeigen lassen
    public ArrayList<String> banned_user() {
        return connect.banned_user();
    }
}
