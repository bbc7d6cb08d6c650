-- Datenbank, Tabelle und Konto, die DBConnect erwartet (als root der Datenbank laden: mariadb < schema.sql)
CREATE DATABASE IF NOT EXISTS `passwort+zeit`;

CREATE TABLE IF NOT EXISTS `passwort+zeit`.benutzer (
    Nutzernummer INT,
    Benutzername TEXT,
    Passwort TEXT,
    permissionlvl INT, -- 1 = erlaubt, 0 = gebannt
    EinCode TEXT,
    Zeit INT,
    Datum TEXT
);

-- DBConnect meldet sich mit leerem Benutzernamen und Passwort an, ueber TCP auf localhost;
-- mit skip-name-resolve sieht der Server diese Verbindung als 127.0.0.1
CREATE USER IF NOT EXISTS ''@'localhost';
CREATE USER IF NOT EXISTS ''@'127.0.0.1';
GRANT ALL PRIVILEGES ON `passwort+zeit`.* TO ''@'localhost';
GRANT ALL PRIVILEGES ON `passwort+zeit`.* TO ''@'127.0.0.1';
