import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

public class DBConnect {
    
    private Connection con; //Verbindung zur Datenbank mittels JDBC

    public DBConnect(){
       
       try{
            Class.forName("com.mysql.jdbc.Driver"); //Laden des MySQL-JDBC-Treibers
            
            con = DriverManager.getConnection("jdbc:mysql://localhost:3306/passwort+zeit", "", ""); //Pfad der Datenbank, Benutzername und Passwort
           
        }
        catch(Exception ex)
        {

            System.out.println("Error:"+ ex);
            throw new RuntimeException(ex); //ohne Datenbank kein Login
        }
        }//Ende Konstruktor
    
  /******************************************************************** 
 *Um Benutzername und Passwort mit der Datenbank[User] abzugleichen
 ******************************************************************/
public boolean abgleich(String user, String password){
    int usrID = 0;
    String passwort = "";
    boolean back = false;
    try { 
        String query = "select Nutzernummer from benutzer where Benutzername = ?";
        PreparedStatement pt = con.prepareStatement(query);
        pt.setString(1, user);
        ResultSet rs = pt.executeQuery();
             while (rs.next()) {
                 usrID = (Integer) rs.getObject(1);
                }
            pt.close();
            if(usrID > 0){//Nutzername mit eingegebenem Namen erhalten
                //Abgleich ob Passwort richtig ist
                String query2 = "select Passwort from benutzer where Benutzername = ?";
                PreparedStatement pt2 = con.prepareStatement(query2);
                pt2.setString(1, user);
                rs = pt2.executeQuery();
                while (rs.next()) {
                    passwort = (String) rs.getObject(1);
                }
                pt2.close();
                if(BCrypt.checkpw(password, passwort))
                {
                   back = true;
                }
                else
                {
                   back = false;
                }
            }
        }catch (Exception ex) {
            System.out.println(ex);
        }
    return back;
        }

   
    /********************************************************************** 
     *Um einen Benutzer zur Datenbank[User] hinzuzufuegen
     *********************************************************************/
    public synchronized boolean register(String user, String password){

        try{
            int usrID = maxusrID() + 1; //Erhaelt die jetzige groesste UserID und Addiert 1
            String query = "insert into benutzer values (?,?,?,?,?,?,?)"; //SQL QUERY um den Benutzer zur Datenbank hinzuzufuegen
            PreparedStatement pt = con.prepareStatement(query); //Nutzt PreparedStatement um auf ?'s die Informationen hinzuzufuegen
            pt.setInt(1,usrID);
            pt.setString(2,user);
            pt.setString(3,password);
            pt.setInt(4,1);
            pt.setString(5,"");
            pt.setInt(6,0);
            pt.setString(7,"");
            pt.executeUpdate(); //in Datenbank eintragen
            pt.close();
            return true;
        }
        catch(Exception ex)
        {
            System.out.println(ex);
            return false;
        }
    }//Ende Methode register(User)

    /********************************************************************** 
     *um groeste UserID zu erhalten
     *********************************************************************/
    public int maxusrID()
    {
        int maxID = 0;
        try
        {
            String query = "select max(Nutzernummer) from benutzer";//erhaelt groeste UserID
            PreparedStatement pt = con.prepareStatement(query);
            ResultSet rs = pt.executeQuery();//erhaelt datenbank informationen
            while(rs.next())
            {
                maxID = (Integer) rs.getObject(1);
            }
            pt.close();
        }
        catch(Exception ex)
        {
            System.out.println(ex);
        }
        return maxID;
    }//Ende Methode maxID

    /********************************************************************** 
     *Um ueber den Namen die UserID zu erhalten
     *********************************************************************/
    public int username_request(String username){
        int usrID = 0;
        try {
            String query = "select Nutzernummer from benutzer where Benutzername = ?";
            PreparedStatement pt = con.prepareStatement(query);
            pt.setString(1, username);
            ResultSet rs = pt.executeQuery();
            while (rs.next()) {
                usrID = (Integer) rs.getObject(1);
            }
            pt.close();
        } 
        catch (Exception ex) {
            System.out.println(ex);
        }
        return usrID;
    }//Ende Methode username_request
    
    /********************************************************************** 
     *Alle User anzeigen
     *********************************************************************/
    public ArrayList<String> all_user(){
        ArrayList<String> users = new ArrayList<String>();
        try
        {
            String query = "select Benutzername from benutzer";//erhaelt alle User
            PreparedStatement pt = con.prepareStatement(query);
            ResultSet rs = pt.executeQuery();//erhaelt datenbank informationen
            while(rs.next())
            {
                users.add(rs.getString("Benutzername"));//Fuegt Benutzer zur liste hinzu
            }
            pt.close();
        }
        catch(Exception ex)
        {
            System.out.println(ex);
        }
        return users;
    }//Ende Methode all_user
    
    /********************************************************************** 
     *Abgleich ob Nutzer gesperrt
     *********************************************************************/
    public boolean username_blocked(String username){
        boolean blocked = false;
        int binary = 0;
        try {
            String query = "select permissionlvl from benutzer where Benutzername= ?";
            PreparedStatement pt = con.prepareStatement(query);
            pt.setString(1, username);
            ResultSet rs = pt.executeQuery();
            while (rs.next()) {
                binary = (Integer) rs.getObject(1);
            }
            pt.close();
            if (binary != 0) {//Wenn Null dann ist der Benutzer gesperrt
                blocked = false;
            } 
            else
            {
                blocked = true;
            }
        } 
        catch (Exception ex) {
            System.out.println(ex);
        }
        return blocked;
    }//Ende Methode username_blocked
    
    /********************************************************************** 
     *Nutzer bannen
     *********************************************************************/
    public void bann_user(String username)
    {
        try {
            String query = "update benutzer set permissionlvl = ? where Benutzername = ?";//setzt permissionlvl des Users
            PreparedStatement pt = con.prepareStatement(query);
            pt.setInt(1,0);//0=gebannt
            pt.setString(2,username);
            pt.executeUpdate();
            pt.close();
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }//Ende Methode bann_user
    
    /********************************************************************** 
     *Nutzer entbannen
     *********************************************************************/
    public void unbann_user(String username)
    {
        try {
            String query = "update benutzer set permissionlvl = ? where Benutzername = ?";//setzt permissionlvl des Users
            PreparedStatement pt = con.prepareStatement(query);
            pt.setInt(1,1);//1=nicht gebannt
            pt.setString(2,username);
            pt.executeUpdate();
            pt.close();
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }//Ende Methode unban_user
    
    /********************************************************************** 
     *Alle gesperten User anzeigen
     *********************************************************************/
    public ArrayList<String> banned_user(){
        ArrayList<String> banned = new ArrayList<String>();
         try
        {
            String query = "select Benutzername from benutzer where permissionlvl = ?";//erhaelt alle gesperrten User
            PreparedStatement pt = con.prepareStatement(query);
            pt.setInt(1,0);//0=gebannt
            ResultSet rs = pt.executeQuery();//erhaelt datenbank informationen
            while(rs.next())
            {
                banned.add(rs.getString("Benutzername"));//Fuegt Benutzer zur liste hinzu
            }
            pt.close();
        }
        catch(Exception ex)
        {
            System.out.println(ex);
        }
        return banned;
    }//Ende Methode banned_user
    
    /********************************************************************** 
     *Um den EintrittsCode eines Benutzers zu erhalten
     *********************************************************************/
    public String einCode(String user){
        String EinCode = "";
        try
        {
            String query = "SELECT EinCode FROM benutzer where Benutzername = ?";//erhaelt den EinCode
            PreparedStatement pt = con.prepareStatement(query);
            pt.setString(1,user);
            ResultSet rs = pt.executeQuery();
            while(rs.next())
            {
                EinCode = (String) rs.getObject(1);
            }
            pt.close();
        }
        catch(Exception ex)
        {
            System.out.println(ex);
        }
        return EinCode;
    }//Ende Methode einCode
}
