/*
 * Tracks licensing state in a SQL table. Row 1 holds an encrypted trial expiration, and rows with
 * higher ids hold encrypted per-instrument keys. Values are AES-encrypted and Base64-encoded with
 * a key derived from a fixed secret; a decoded instrument key carries model, serial number and
 * expiration in epoch seconds. init sets the trial expiration and overall status, and load builds
 * the key list that validate and fetch read, so both must run before those calls.
 */
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Registration {

    static final int REGISTRATION_GREEN = 0;
    static final int REGISTRATION_YELLOW = 1;
    static final int REGISTRATION_ORANGE = 2;
    static final int REGISTRATION_RED = 3;

    // Trial period is 45 days; orange status within its last two weeks.
    static final long REGISTRATION_YELLOW_LIMIT = 2 * 7 * 86400;
    /**
     * Limits are in seconds to match the epoch-second clock: 45 days is 3,888,000 and two weeks is
     * 1,209,600.
     */
    static final long REGISTRATION_TRIAL_LIMIT = 45 * 86400;
    static final long REGISTRATION_NO_LIMIT = 4102387200L;

    // Instrument Information
    static class InstrumentKey {
        String model;
        String serial_number;
        long expiration_time;
        int status;
        
        public InstrumentKey() {
            model = "";
            serial_number = "";
            expiration_time = 0;
        }
    }

    static String SecretKey = "SECRET_KEY_PLACEHOLDER";
    
    private static long trialExpiration;
    private static int registrationStatus;
    private static ArrayList<InstrumentKey> keyList;
    
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // SecretKeySpec object, it's used to generate an AES key.
    private static SecretKeySpec secretKey;
    
    // setKey
    // Derives the AES key from the secret.
    private static void setKey(String myKey)
    {
        // Hashes the UTF-8 bytes of the secret and keeps the first 16 bytes as a 128-bit AES key.
        // The key goes into the static secretKey field, which encrypt and decrypt each rebuild and
        // then use right away.
        MessageDigest sha = null;
        try {
            byte[] key = myKey.getBytes("UTF-8");
            sha = MessageDigest.getInstance("SHA-1");
            key = sha.digest(key);
            key = Arrays.copyOf(key, 16); 
            secretKey = new SecretKeySpec(key, "AES");
        }
        catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    
    // encrypt
    // Encrypts the string with the secret.
    public static String encrypt(String strToEncrypt, String secret) {
        try {
            setKey(secret);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            // Returns the ciphertext as Base64 text, or null if any step throws.
            return Base64.getEncoder().encodeToString(cipher.doFinal(strToEncrypt.getBytes("UTF-8")));
        }
        catch (Exception e) {
            System.out.println("Error while encrypting: " + e.toString());
        }
            return null;
    }

    // decrypt
    // Decrypts the string with the secret.
    private static String decrypt(String strToDecrypt, String secret) {
        try {
            setKey(secret);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
            // Reverses encrypt by Base64-decoding and then decrypting; bad Base64, a bad key or
            // bad padding yields null.
            return new String(cipher.doFinal(Base64.getDecoder().decode(strToDecrypt)));
        }
        catch (Exception e) {
            System.out.println("Error while decrypting: " + e.toString());
        }
            return null;
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    public static InstrumentKey decode(String key) {
        InstrumentKey info = null;

        long now = System.currentTimeMillis() / 1000;
        String dec = decrypt(key, SecretKey);
        if (dec != null) {
            // Model, Serial Number, Expiration Date
            String f[] = dec.split(",");
            // Only plaintext whose first comma field matches the fixed tag becomes a key; anything
            // else returns null. The fourth field is the expiration in epoch seconds, and the key
            // is green only while that time is still ahead.
            if (f[0].equals("QT Insite")) {
                info = new InstrumentKey();
                info.model = f[1];
                info.serial_number = f[2];
                info.expiration_time = Long.parseLong(f[3], 10);
                if (info.expiration_time > now) {
                    info.status = REGISTRATION_GREEN;
                } else {
                    info.status = REGISTRATION_RED;
                }
            }
        }
        return info;
    }

    public static void init() {
        AnySql sql = new AnySql(UserSettings.sql_hostname);
        long now = System.currentTimeMillis() / 1000;
        
        // Assume failure if cant open the database.
        registrationStatus = REGISTRATION_YELLOW;
        if (sql.open() != 0) {
            return;
        }

        // When row 1 is absent, trialExpiration keeps its prior value. That value starts at 0,
        // which falls into the red branch below.
        String row[] = sql.queryRow("select ikey from tester_keys where id = 1");
        if (row.length > 0) {
            String expiration = decrypt(row[0], SecretKey);

            // Detect first-run of program.
            if (expiration.equals("0123a7654")) {
                // Default trial period is 45 days.
                trialExpiration = now + REGISTRATION_TRIAL_LIMIT;
                // The new expiration is stored encrypted, so later runs parse it instead of
                // starting the trial again.
                String enc = encrypt(String.valueOf(trialExpiration), SecretKey);
                sql.execute("update tester_keys set ikey='" + enc + "' where id=1");
            } else {
                trialExpiration = Long.parseLong(expiration, 10);
            }
        }


        // Remaining time picks the status. For example, 10 days left is 864,000 seconds, under two
        // weeks, so orange; 30 days left gives yellow; 45 days or more leaves the default yellow.
        if (trialExpiration > now) {
            if ((trialExpiration - now) < REGISTRATION_YELLOW_LIMIT) {
                registrationStatus = REGISTRATION_ORANGE;
            } else if ((trialExpiration - now) < REGISTRATION_TRIAL_LIMIT){
                registrationStatus = REGISTRATION_YELLOW;
            }
        } else {
            registrationStatus = REGISTRATION_RED;
        }
        
        // Only orange or red look at instrument keys, and one unexpired key is enough to lift the
        // status to green.
        if (registrationStatus >= REGISTRATION_ORANGE) {
            String[] keys = sql.queryColumn("select ikey from tester_keys where id > 1");
            for (String k : keys) {
                InstrumentKey key = decode(k);
                if (key != null && key.expiration_time > now) {
                    registrationStatus = REGISTRATION_GREEN;
                    break;
                }
            }
        }

        sql.close();
    }

    public static int status() {
        return registrationStatus;
    }


    public static void load() {
        // Each call replaces the list. Keys that fail to decode are skipped, but expired keys are
        // kept, so validate checks expiry itself.
        keyList = new ArrayList<InstrumentKey>();

        AnySql sql = new AnySql(UserSettings.sql_hostname);
        String[] keys = sql.queryColumn("select ikey from tester_keys where id > 1");
        for (String k : keys) {
            InstrumentKey key = decode(k);

            if (key != null) {
                keyList.add(key);
            }
        }
    }

    public static ArrayList<InstrumentKey> fetch() {
        return keyList;
    }

    public static boolean validate(String model, String serial_number) {
        boolean v = false;

        long now = System.currentTimeMillis() / 1000;
        // While the trial runs, every instrument validates. Afterwards a key must match both model
        // and serial, each exactly or through "*", and must not have expired.
        if (trialExpiration <= now) {
            for (InstrumentKey k : keyList) {
                if ((k.model.equals(model) || k.model.equals("*"))
                        && (k.serial_number.equals(serial_number) || k.serial_number.equals("*"))
                        && (k.expiration_time > now)) {
                    v = true;
                    break;
                }
            }
        } else {
            v = true;
        }

        return v;
    }
    
    public static void add(String key, String mod, String sn) {
        AnySql sql = new AnySql(UserSettings.sql_hostname);
        
        // Escape quotes so the key cannot break out of the SQL literal.
        String safe_key = String.valueOf(key).replace("'", "''");
        String[] keys = sql.queryColumn("select ikey from tester_keys where id > 1");
        // Rows are matched by position: the nth returned key is paired with id n + 1. An existing
        // key for the same model and serial is overwritten there, and with no match a new row is
        // inserted. The new key is stored as passed, and only the existing keys are decoded for
        // the comparison.
        int row = 2;
        for (String k : keys) {
            InstrumentKey ki = decode(k);
            if (ki != null && ki.model.equals(mod) && ki.serial_number.equals(sn)) {
                sql.execute("update tester_keys set ikey='" + safe_key + "' where id='" + row + "'");
                return;
            }
            ++row;
        }

        sql.execute("insert into tester_keys (ikey) values ('" + safe_key + "')");
    }

}
