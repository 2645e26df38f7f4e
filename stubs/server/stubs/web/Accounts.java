package stubs.web;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the site's web server: its member accounts, read from
 * stubs/data/web/accounts.properties ({@code uid=password,nick,level,levelRange,privilege}).
 * The chat stand-in reads the same accounts.
 */
public final class Accounts {

    /** One member account. */
    public static final class Account {
        public final int uid;
        public final String password;
        public final String nick;
        public final int level;
        public final int levelRange;
        public final String privilege;

        Account(int uid, String line) {
            String[] f = line.split(",");
            this.uid = uid;
            this.password = f[0].trim();
            this.nick = f[1].trim();
            this.level = Integer.parseInt(f[2].trim());
            this.levelRange = Integer.parseInt(f[3].trim());
            this.privilege = f[4].trim();
        }
    }

    private static Map<Integer, Account> accounts;

    private Accounts() {
    }

    /** The account with this uid, or null if unknown. */
    public static Account get(int uid) {
        return load().get(uid);
    }

    /** The account whose nick equals this one (ignoring case), or null. */
    static Account byNick(String nick) {
        for (Account a : load().values()) {
            if (a.nick.equalsIgnoreCase(nick)) {
                return a;
            }
        }
        return null;
    }

    private static synchronized Map<Integer, Account> load() {
        if (accounts == null) {
            Properties p = new Properties();
            try (Reader r = Files.newBufferedReader(dataFile("accounts.properties").toPath(), StandardCharsets.UTF_8)) {
                p.load(r);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read accounts", e);
            }
            Map<Integer, Account> m = new HashMap<>();
            for (String uid : p.stringPropertyNames()) {
                m.put(Integer.parseInt(uid), new Account(Integer.parseInt(uid), p.getProperty(uid)));
            }
            accounts = m;
        }
        return accounts;
    }

    /** A file of stubs/data/web, relative to the working directory (the project root under Maven). */
    static File dataFile(String name) {
        return new File(System.getProperty("user.dir"), "stubs/data/web/" + name);
    }
}
