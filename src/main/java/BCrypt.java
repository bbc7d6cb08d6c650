//Haengt Jolas_Login_Register und DBConnect an die bcrypt-Bibliothek org.mindrot.jbcrypt
public class BCrypt {

    //Passwort mit neuem Salt hashen
    public static String hashpw(String password) {
        return org.mindrot.jbcrypt.BCrypt.hashpw(password, org.mindrot.jbcrypt.BCrypt.gensalt());
    }

    //Passwort mit gespeichertem Hash abgleichen
    public static boolean checkpw(String password, String hash) {
        return org.mindrot.jbcrypt.BCrypt.checkpw(password, hash);
    }
}
