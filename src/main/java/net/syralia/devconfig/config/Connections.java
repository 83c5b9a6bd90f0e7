/*
 * Holds a device's connection settings and converts them to and from small named files in a
 * KFileSystem. The settings cover a server-initiated mode with LKA URLs, a timed mode, a
 * client-initiated mode with timeouts, DCTIP serial parameters, and a DCTIP network start flag
 * with its key material. Setters check ranges and cap each URL list at MAX_URLS. addItemsToFileSys
 * writes one file per setting and readItemsFromFileSys reads them back, both branching on the
 * inherited version: version 0 stores only the client URLs in "dests", version 2 adds the
 * reconnect timeout and version 3 adds the DCTIP files. Network keys are derived in
 * setDctipNetworkMasterKey, which needs setIdentity to have been called first.
 */
package net.syralia.devconfig.config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.syralia.devconfig.fs.KFileSystem;
import net.syralia.security.KeyMgmt;
import net.syralia.security.Random;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.lang.StringUtil;
import net.syralia.util.lang.exception.OverflowException;
import net.syralia.util.security.KeyHelper;

public class Connections extends ConfigItem {
   private final boolean Debug = false;
   
   /**
    * Version numbers compared against version.get(). DESTS_VERSION selects the single-file layout;
    * each later version adds the files that readItemsFromFileSys and addItemsToFileSys gate on
    * with >=.
    */
   private static final int DESTS_VERSION = 0;
   private static final int DEFAULT_VERSION = 1;
   public static final int VERSION_WITH_RECONNECT_TIMEOUT = 2;
   public static final int VERSION_WITH_DCTIP = 3;

   /**
    * Every setting file name starts with "c-" except CONNECTIONS_FILENAME, which is used only by
    * the version 0 layout.
    */
   private static final String FILENAME_PREFIX = "c-";
   private static final String START_ON_BOOT_TIMEOUT_FILENAME = FILENAME_PREFIX +  "sob-to";

   private static final String SERVER_INIT_PREFIX = FILENAME_PREFIX +  "si-";
   private static final String SERVER_INIT_START_ON_BOOT_FILENAME = SERVER_INIT_PREFIX +  "sob";
   private static final String SERVER_INIT_LKA_ON_FILENAME = SERVER_INIT_PREFIX +  "lka-on";
   private static final String SERVER_INIT_LKA_URLS_FILENAME = SERVER_INIT_PREFIX +  "lka-urls";

   private static final String TIMED_PREFIX = FILENAME_PREFIX +  "t-";
   private static final String TIMED_START_ON_BOOT_FILENAME = TIMED_PREFIX +  "sob";
   private static final String TIMED_URLS_FILENAME = TIMED_PREFIX +  "urls";
   private static final String TIMED_PERIOD_FILENAME = TIMED_PREFIX +  "p";
   private static final String TIMED_OFFSET_FILENAME = TIMED_PREFIX +  "o";

   private static final String CLIENT_INIT_PREFIX = FILENAME_PREFIX +  "ci-";
   private static final String CLIENT_INIT_START_ON_BOOT_FILENAME = CLIENT_INIT_PREFIX +  "sob";
   private static final String CLIENT_INIT_URLS_FILENAME = CLIENT_INIT_PREFIX +  "urls";
   private static final String CLIENT_INIT_TIMEOUT_FILENAME = CLIENT_INIT_PREFIX +  "to";
   private static final String CLIENT_RECONNECT_TIMEOUT_FILENAME = CLIENT_INIT_PREFIX +  "r-to";

   private static final String CONNECTIONS_FILENAME = "dests";

   private static final String DCTIP_SERIAL_PREFIX = FILENAME_PREFIX +  "dcts-";
   private static final String DCTIP_SERIAL_START_ON_BOOT_TIMEOUT_FILENAME = DCTIP_SERIAL_PREFIX +  "to";
   private static final String DCTIP_SERIAL_PORT_FILENAME = DCTIP_SERIAL_PREFIX +  "p";
   private static final String DCTIP_SERIAL_BAUD_FILENAME = DCTIP_SERIAL_PREFIX +  "b";

   private static final String DCTIP_NETWORK_PREFIX = FILENAME_PREFIX + "dctip-";
   private static final String DCTIP_NETWORK_START_ON_BOOT_FILENAME = DCTIP_NETWORK_PREFIX + "to";
   private static final String DCTIP_NETWORK_KEY_FILENAME = DCTIP_NETWORK_PREFIX + "keys";

   /**
    * Byte widths of the stored values. A timeout and a period take two bytes each and the timed
    * offset takes one.
    */
   private static final int TIMEOUT_LENGTH = 2;
   private static final int URL_LEN_LENGTH = 2;
   private static final int TIMED_PERIOD_LENGTH = 2;
   private static final int TIMED_OFFSET_LENGTH = 1;

   /**
    * Layout of the DCTIP keys file: the KEK at offset 0, the KGK at 32 and the seed at 64, giving
    * DCTIP_NETWORK_KEYS_LENGTH = 32 + 32 + 16 = 80 bytes.
    */
   private static final int DCTIP_NETWORK_KEY_LENGTH = 32;
   private static final int DCTIP_NETWORK_SEED_LENGTH = 16;
   /**
    * Exact size an encrypted master key must have before it is handed to KeyMgmt.decryptMasterKey.
    */
   private static final int DCTIP_NETWORK_MASTER_ENCRYPT_KEY_LENGTH = 272;
   private static final int DCTIP_NETWORK_KEK_INDEX = 0;
   private static final int DCTIP_NETWORK_KGK_INDEX = DCTIP_NETWORK_KEY_LENGTH;
   private static final int DCTIP_NETWORK_SEED_INDEX = DCTIP_NETWORK_KEY_LENGTH + DCTIP_NETWORK_KEY_LENGTH;
   private static final int DCTIP_NETWORK_KEYS_LENGTH = DCTIP_NETWORK_SEED_INDEX + DCTIP_NETWORK_SEED_LENGTH;

   /**
    * The cast makes this -32768, not 32768. It therefore lies outside MIN_TIMEOUT..MAX_TIMEOUT,
    * and the timeout setters accept it as a separate case.
    */
   public static final int WAIT_FOREVER_TIMEOUT = (short) 0x8000;
   private static final int MIN_TIMEOUT = 0;
   private static final int MAX_TIMEOUT = 0x7fff;
   private static final int DEFAULT_START_ON_BOOT_TIMEOUT = WAIT_FOREVER_TIMEOUT;
   private static final int DEFAULT_CLIENT_INIT_TIMEOUT = WAIT_FOREVER_TIMEOUT;
   private static final int DEFAULT_CLIENT_RECONNECT_TIMEOUT = WAIT_FOREVER_TIMEOUT;

   /**
    * Periods are kept unsigned in two bytes, so 0..65535 is the full range.
    */
   private static final int MIN_PERIOD = 0;
   private static final int MAX_PERIOD = 0xffff;

   /**
    * The only three offsets setTimedOffset accepts.
    */
   public static final int TIMED_OFFSET_NONE = 0;
   public static final int TIMED_OFFSET_PERIOD = 1;
   public static final int TIMED_OFFSET_RANDOM = 2;

   /**
    * Per-list cap, checked in each add...Url method and reported by getMaxSize.
    */
   private static final int MAX_URLS = 10;

   private static final int NUMBER_OF_URLS_INDEX = 0;

   /**
    * Evaluates to 255, the longest URL text (url.toString()) that the add methods accept.
    */
   private static final int MAX_URL_LENGTH = 255 + (0 * URL_LEN_LENGTH);

   public static final int DCTIP_SERIAL_DEFAULT_BAUD = 9600;
   public static final int DCTIP_SERIAL_DEFAULT_PORT = 0;
   /**
    * Sentinel for "serial configuration disabled". It also decides whether addItemsToFileSys
    * writes the serial files at all.
    */
   public static final int DCTIP_SERIAL_DEFAULT_SOB_TIMEOUT_DISABLED = -1;

   /**
    * In seconds, in the range 0..MAX_TIMEOUT, or WAIT_FOREVER_TIMEOUT.
    */
   private int startOnBootTimeout;

   private boolean serverInitStartOnBoot;
   private boolean serverInitLkaOn;
   /**
    * Raw list holding java.net.URL elements only, because every add method and every reader
    * inserts URL objects.
    */
   private List serverInitLkaUrls;

   private boolean timedStartOnBoot;
   private List timedUrls;
   private int timedPeriod;
   private int timedOffset;

   private boolean clientInitStartOnBoot;
   private List clientInitUrls;
   private int clientInitTimeout;
   private int clientInitReconnectTimeout;

   private int dctipSerialStartOnBootTimeout = DCTIP_SERIAL_DEFAULT_SOB_TIMEOUT_DISABLED;
   private int dctipSerialPort = DCTIP_SERIAL_DEFAULT_PORT;
   private int dctipSerialBaud = DCTIP_SERIAL_DEFAULT_BAUD;

   /**
    * The empty arrays mean "no keys". addItemsToFileSys and toString test dctipKek.length for
    * this, while dctipKekSet mirrors it as a flag.
    */
   private boolean dctipNetworkStartOnBoot = false;
   private boolean dctipKekSet = false;
   private byte[]  dctipKek    = new byte[0];
   private byte[]  dctipKgk    = new byte[0];
   private byte[]  dctipSeed   = new byte[0];

   /**
    * Supplies the device ID that setDctipNetworkMasterKey uses for key stratification and for
    * seeding Random.
    */
   private Identity identity;

   public Connections() {
      super("Connections");
      init();
   }

   /**
    * Applies the defaults before reading, so any setting that this file system's version does not
    * store keeps its default value.
    */
   protected Connections(KFileSystem dest) throws Exception {
      super("Connections");
      init();
      readItemsFromFileSys(dest);
   }

   /**
    * Defaults: client-initiated start on boot is on, all timeouts wait forever, and the timed mode
    * uses period 5 with a random offset.
    */
   private void init() {
      startOnBootTimeout = DEFAULT_START_ON_BOOT_TIMEOUT;
      serverInitStartOnBoot = false;
      serverInitLkaOn = false;
      serverInitLkaUrls = new ArrayList();

      timedStartOnBoot = false;
      timedUrls = new ArrayList();
      timedPeriod = 5;
      timedOffset = TIMED_OFFSET_RANDOM;

      clientInitStartOnBoot = true;
      clientInitUrls = new ArrayList();
      clientInitTimeout = DEFAULT_CLIENT_INIT_TIMEOUT;
      clientInitReconnectTimeout = DEFAULT_CLIENT_RECONNECT_TIMEOUT;
   }

   /**
    * Accepts 0..32767 or -32768. For example, -1 and 32768 both throw.
    */
   public void setStartOnBootTimeout(int seconds) {
      if ((seconds < MIN_TIMEOUT || seconds > MAX_TIMEOUT) && seconds != WAIT_FOREVER_TIMEOUT) {
         throw new IllegalArgumentException("Bad timeout.");
      }

      startOnBootTimeout = seconds;
   }

   public int getStartOnBootTimeout() {
      return startOnBootTimeout;
   }

   public void setServerInitStartOnBoot(boolean flag) {
      serverInitStartOnBoot = flag;
   }

   public boolean isServerInitStartOnBoot() {
      return serverInitStartOnBoot;
   }

   public void setServerInitLkaOn(boolean flag) {
      serverInitLkaOn = flag;
   }

   public boolean isServerInitLkaOn() {
      return serverInitLkaOn;
   }

   /**
    * Checks run in order: null, then the list is already at 10 URLs, then the text is longer than
    * 255 characters. A URL whose text is exactly 255 characters is accepted.
    */
   public void addServerInitLkaUrl(URL url) {
      if (url == null) {
         throw new NullPointerException("URL must not be null.");
      } else if (serverInitLkaUrls.size() == MAX_URLS) {
         throw new OverflowException("Too many URLs.");
      } else if (url.toString().length() > MAX_URL_LENGTH) {
         throw new IllegalArgumentException("URL is too long.");
      }

      serverInitLkaUrls.add(url);
   }

   public void clearServerInitLkaUrls() {
      serverInitLkaUrls.clear();
   }

   /**
    * Throws IndexOutOfBoundsException for an index outside 0..size-1, as List.get does.
    */
   public URL getServerInitLkaUrl(int index) {
      return (URL) serverInitLkaUrls.get(index);
   }

   /**
    * The iterator is over the live list, so calling remove on it changes these settings directly.
    */
   public Iterator serverInitLkaUrlsIterator() {
      return serverInitLkaUrls.iterator();
   }

   public int getServerInitLkaUrlsSize() {
      return serverInitLkaUrls.size();
   }

   public void setTimedStartOnBoot(boolean flag) {
      timedStartOnBoot = flag;
   }

   public boolean isTimedStartOnBoot() {
      return timedStartOnBoot;
   }

   /**
    * Same checks and order as addServerInitLkaUrl, applied to the timed list.
    */
   public void addTimedUrl(URL url) {
      if (url == null) {
         throw new NullPointerException("URL must not be null.");
      } else if (timedUrls.size() == MAX_URLS) {
         throw new OverflowException("Too many URLs.");
      } else if (url.toString().length() > MAX_URL_LENGTH) {
         throw new IllegalArgumentException("URL is too long.");
      }

      timedUrls.add(url);
   }

   public void clearTimedUrls() {
      timedUrls.clear();
   }

   public URL getTimedUrl(int index) {
      return (URL) timedUrls.get(index);
   }

   public Iterator timedUrlsIterator() {
      return timedUrls.iterator();
   }

   public int getTimedUrlsSize() {
      return timedUrls.size();
   }

   /**
    * Accepts 0..65535, matching the two bytes written for TIMED_PERIOD_FILENAME.
    */
   public void setTimedPeriod(int period) {
      if (period < MIN_PERIOD || period > MAX_PERIOD) {
         throw new IllegalArgumentException("Bad period.");
      }

      timedPeriod = period;
   }

   public int getTimedPeriod() {
      return timedPeriod;
   }

   public void setTimedOffset(int offset) {
      if (offset != TIMED_OFFSET_NONE && offset != TIMED_OFFSET_PERIOD && offset != TIMED_OFFSET_RANDOM) {
         throw new IllegalArgumentException("Bad offset.");
      }

      timedOffset = offset;
   }

   public int getTimedOffset() {
      return timedOffset;
   }

   public void setClientInitStartOnBoot(boolean flag) {
      clientInitStartOnBoot = flag;
   }

   public boolean isClientInitStartOnBoot() {
      return clientInitStartOnBoot;
   }

   /**
    * Same checks and order as addServerInitLkaUrl. In the version 0 layout this list is the only
    * one that is saved.
    */
   public void addClientInitUrl(URL url) {
      if (url == null) {
         throw new NullPointerException("URL must not be null.");
      } else if (clientInitUrls.size() == MAX_URLS) {
         throw new OverflowException("Too many URLs.");
      } else if (url.toString().length() > MAX_URL_LENGTH) {
         throw new IllegalArgumentException("URL is too long.");
      }

      clientInitUrls.add(url);
   }

   public void clearClientInitUrls() {
      clientInitUrls.clear();
   }

   public URL getClientInitUrl(int index) {
      return (URL) clientInitUrls.get(index);
   }

   public Iterator clientInitUrlsIterator() {
      return clientInitUrls.iterator();
   }

   public int getClientInitUrlsSize() {
      return clientInitUrls.size();
   }

   public void setClientInitTimeout(int seconds) {
      if ((seconds < MIN_TIMEOUT || seconds > MAX_TIMEOUT) && seconds != WAIT_FOREVER_TIMEOUT) {
         throw new IllegalArgumentException("Bad timeout.");
      }

      clientInitTimeout = seconds;
   }

   public int getClientInitTimeout() {
      return clientInitTimeout;
   }

   /**
    * Same accepted range as the other timeouts: 0..32767 or WAIT_FOREVER_TIMEOUT. It is stored
    * only when the version is at least VERSION_WITH_RECONNECT_TIMEOUT.
    */
   public void setClientInitReconnectTimeout(int seconds) {
      if ((seconds < MIN_TIMEOUT || seconds > MAX_TIMEOUT) && seconds != WAIT_FOREVER_TIMEOUT) {
         throw new IllegalArgumentException("Bad reconnect timeout.");
      }

      clientInitReconnectTimeout = seconds;
   }

   public int getClientInitReconnectTimeout() {
      return clientInitReconnectTimeout;
   }

   /**
    * Rejects every negative value, including the -1 sentinel, so disabling is only possible
    * through disableDctipSerialStartOnBootTimeout.
    */
   public void setDctipSerialStartOnBootTimeout(int seconds) {
      if (seconds < 0) {
         throw new IllegalArgumentException("Bad timeout.");
      }

      dctipSerialStartOnBootTimeout = seconds;
   }

   /**
    * Setting the sentinel makes addItemsToFileSys skip all three serial files. On reading, their
    * absence restores this same state.
    */
   public void disableDctipSerialStartOnBootTimeout() {
      dctipSerialStartOnBootTimeout = DCTIP_SERIAL_DEFAULT_SOB_TIMEOUT_DISABLED;
   }

   public int getDctipSerialStartOnBootTimeout() {
      return dctipSerialStartOnBootTimeout;
   }

   /**
    * Only negatives are rejected, but addItemsToFileSys stores the port in a single byte.
    */
   public void setDctipSerialPort(int port) {
      if (port < 0) {
         throw new IllegalArgumentException("Bad port specified (" + port + ")");
      }

      dctipSerialPort = port;
   }

   public int getDctipSerialPort() {
      return dctipSerialPort;
   }

   /**
    * Only negatives are rejected. The baud rate is stored in four bytes.
    */
   public void setDctipSerialBaud(int baud) {
      if (baud < 0) {
         throw new IllegalArgumentException("Bad baud specified (" + baud + ")");
      }

      dctipSerialBaud = baud;
   }

   public int getDctipSerialBaud() {
      return dctipSerialBaud;
   }

   public void setDctipNetworkStartOnBoot(boolean flag) {
      dctipNetworkStartOnBoot = flag;
   }

   public boolean getDctipNetworkStartOnBoot() {
      return dctipNetworkStartOnBoot;
   }

   /**
    * Returns whether key material is present, not the key itself.
    */
   public boolean getDctipNetworkKek() {
      return dctipKekSet;
   }

   /**
    * A null argument clears the keys. Any other argument must be exactly 272 bytes; it is
    * decrypted by KeyMgmt and then passed to setDctipNetworkMasterKey.
    */
   public void setDctipNetworkEncryptedMasterKey(byte[] encryptedMasterKey) {
      if (encryptedMasterKey == null) {
         setDctipNetworkMasterKey(null);
         return;
      }

      if (encryptedMasterKey.length != DCTIP_NETWORK_MASTER_ENCRYPT_KEY_LENGTH) {
         throw new IllegalArgumentException("Encrypted master key is incorrect length.");
      }

      setDctipNetworkMasterKey(KeyMgmt.decryptMasterKey(encryptedMasterKey));
   }

   /**
    * A null key clears all three arrays and the flag. A non-null key needs identity to be set,
    * because the device ID is read here and a null identity throws NullPointerException.
    */
   public void setDctipNetworkMasterKey(byte[] key) {
      if (key == null) {
         dctipKekSet = false;
         dctipKek    = new byte[0];
         dctipKgk    = new byte[0];
         dctipSeed   = new byte[0];
         return;
      }
      
      // The first 32 bytes of the stratified key become the KEK, so msk must be at least
      // DCTIP_NETWORK_KEY_LENGTH long or the arraycopy throws.
      byte[] msk = KeyHelper.getStratifiedKey(key, identity.getDeviceID().getBytes());
      // If seeding fails, the method returns before any field is touched, so the previous keys and
      // dctipKekSet are left as they were.
      try { 
         Random.seedSr(Random.genKseed(identity.getDeviceID().getBytes()), null); 
      } catch (Exception x) {
         return;
      }
      dctipKek = new byte[DCTIP_NETWORK_KEY_LENGTH];
      System.arraycopy(msk, 0, dctipKek, 0, dctipKek.length);
      
      // The KGK and the seed are filled from Random after it has been seeded from the device ID in
      // the step above.
      dctipKgk = new byte[DCTIP_NETWORK_KEY_LENGTH];
      try { Random.nextBytes(dctipKgk); } catch (Exception x) { }

      dctipSeed = new byte[DCTIP_NETWORK_SEED_LENGTH];
      try { Random.nextBytes(dctipSeed); } catch (Exception x) { }
      dctipKekSet = true;
   }

   /**
    * The cap applies to each URL list separately, not to all of them together.
    */
   public int getMaxSize() {
      return MAX_URLS;
   }

   public void addItemsToFileSys(KFileSystem dest) throws Exception {
      // The version 0 layout writes only the client-initiated URL list, and it skips
      // verifySettings' later-version checks.
      if (version.get() == DESTS_VERSION) {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         writeUrlSequence(out, clientInitUrls);
         dest.putFile(CONNECTIONS_FILENAME, out.toByteArray());
      } else {
         // Runs before any file is written, so a settings error leaves dest without a partial set
         // of new files.
         verifySettings();

         // The timeout is written into two bytes. A value of -32768 is read back through a short
         // cast in readItemsFromFileSys.
         byte[] shortBytes = new byte[TIMEOUT_LENGTH];
         ByteUtil.setMultiByte(shortBytes, 0, TIMEOUT_LENGTH, startOnBootTimeout);
         dest.putFile(START_ON_BOOT_TIMEOUT_FILENAME, shortBytes);

         putBoolean(dest, SERVER_INIT_START_ON_BOOT_FILENAME, serverInitStartOnBoot);
         putBoolean(dest, SERVER_INIT_LKA_ON_FILENAME, serverInitLkaOn);
         ByteArrayOutputStream serverInitLkaUrlsOut = new ByteArrayOutputStream();
         writeUrlSequence(serverInitLkaUrlsOut, serverInitLkaUrls);
         dest.putFile(SERVER_INIT_LKA_URLS_FILENAME, serverInitLkaUrlsOut.toByteArray());

         putBoolean(dest, TIMED_START_ON_BOOT_FILENAME, timedStartOnBoot);
         ByteArrayOutputStream timedUrlsOut = new ByteArrayOutputStream();
         writeUrlSequence(timedUrlsOut, timedUrls);
         dest.putFile(TIMED_URLS_FILENAME, timedUrlsOut.toByteArray());
         shortBytes = new byte[TIMED_PERIOD_LENGTH];
         ByteUtil.setMultiByte(shortBytes, 0, TIMED_PERIOD_LENGTH, timedPeriod);
         dest.putFile(TIMED_PERIOD_FILENAME, shortBytes);
         byte[] offset = new byte[TIMED_OFFSET_LENGTH];
         ByteUtil.setMultiByte(offset, 0, TIMED_OFFSET_LENGTH, timedOffset);
         dest.putFile(TIMED_OFFSET_FILENAME, offset);

         putBoolean(dest, CLIENT_INIT_START_ON_BOOT_FILENAME, clientInitStartOnBoot);
         ByteArrayOutputStream clientInitUrlsOut = new ByteArrayOutputStream();
         writeUrlSequence(clientInitUrlsOut, clientInitUrls);
         dest.putFile(CLIENT_INIT_URLS_FILENAME, clientInitUrlsOut.toByteArray());
         shortBytes = new byte[TIMEOUT_LENGTH];
         ByteUtil.setMultiByte(shortBytes, 0, TIMEOUT_LENGTH, clientInitTimeout);
         dest.putFile(CLIENT_INIT_TIMEOUT_FILENAME, shortBytes);
         // Older versions get no reconnect file. readItemsFromFileSys then falls back to
         // DEFAULT_CLIENT_RECONNECT_TIMEOUT.
         if (version.get() >= VERSION_WITH_RECONNECT_TIMEOUT) {
            shortBytes = new byte[TIMEOUT_LENGTH];
            ByteUtil.setMultiByte(shortBytes, 0, TIMEOUT_LENGTH, clientInitReconnectTimeout);
            dest.putFile(CLIENT_RECONNECT_TIMEOUT_FILENAME, shortBytes);
         }
         if (version.get() >= VERSION_WITH_DCTIP) {
            // The serial files are written only when the serial timeout is enabled. When they are
            // missing, readItemsFromFileSys restores the disabled sentinel and the default port
            // and baud.
            if (dctipSerialStartOnBootTimeout != DCTIP_SERIAL_DEFAULT_SOB_TIMEOUT_DISABLED) {
               shortBytes = new byte[TIMEOUT_LENGTH];
               ByteUtil.setMultiByte(shortBytes, 0, TIMEOUT_LENGTH, dctipSerialStartOnBootTimeout);
               dest.putFile(DCTIP_SERIAL_START_ON_BOOT_TIMEOUT_FILENAME, shortBytes);

               // The port takes one byte and the baud four, and the reader uses the same widths.
               offset = new byte[1];
               ByteUtil.setMultiByte(offset, 0, 1, dctipSerialPort);
               dest.putFile(DCTIP_SERIAL_PORT_FILENAME, offset);

               offset = new byte[4];
               ByteUtil.setMultiByte(offset, 0, 4, dctipSerialBaud);
               dest.putFile(DCTIP_SERIAL_BAUD_FILENAME, offset);
            }
            // The network flag file is written only when the flag is true. A missing file is read
            // back as false through the catch in readItemsFromFileSys.
            if (dctipNetworkStartOnBoot) {
               putBoolean(dest, DCTIP_NETWORK_START_ON_BOOT_FILENAME, dctipNetworkStartOnBoot);
               // Packs KEK, KGK and seed into one 80-byte file using the offsets declared above.
               // It is skipped when no keys are set.
               if (dctipKek.length != 0) {
                  byte[] dctipKeys = new byte[DCTIP_NETWORK_KEYS_LENGTH];
                  System.arraycopy(dctipKek,  0, dctipKeys, DCTIP_NETWORK_KEK_INDEX,  DCTIP_NETWORK_KEY_LENGTH);
                  System.arraycopy(dctipKgk,  0, dctipKeys, DCTIP_NETWORK_KGK_INDEX,  DCTIP_NETWORK_KEY_LENGTH);
                  System.arraycopy(dctipSeed, 0, dctipKeys, DCTIP_NETWORK_SEED_INDEX, DCTIP_NETWORK_SEED_LENGTH);
                  dest.putFile(DCTIP_NETWORK_KEY_FILENAME, dctipKeys);
               }
            }
         }
      }

   }

   /**
    * Reads back exactly what addItemsToFileSys writes for the same version. For version 0 only
    * clientInitUrls is replaced, and all other fields keep their current values.
    */
   public void readItemsFromFileSys(KFileSystem source) throws Exception {
      if (version.get() == DESTS_VERSION) {
         clientInitUrls = getUrlSequence(source.getFile(CONNECTIONS_FILENAME));
      } else {
         byte[] timeoutBytes = source.getFile(START_ON_BOOT_TIMEOUT_FILENAME);
         if (timeoutBytes == null) {
            throw new Exception("Start on boot timeout file is missing.");
         }
         // The short cast sign-extends the two-byte value. A stored 0x8000 comes back as -32768,
         // which is WAIT_FOREVER_TIMEOUT, while 0..0x7fff stay positive.
         startOnBootTimeout = (short) ByteUtil.getMultiByte(timeoutBytes, 0, TIMEOUT_LENGTH);

         // getBoolean throws if the file is missing, is not one byte long, or holds anything other
         // than 0 or 1.
         serverInitStartOnBoot = getBoolean(source, SERVER_INIT_START_ON_BOOT_FILENAME);
         serverInitLkaOn = getBoolean(source, SERVER_INIT_LKA_ON_FILENAME);
         byte[] bytes = source.getFile(SERVER_INIT_LKA_URLS_FILENAME);
         if (bytes == null) {
            throw new Exception(START_ON_BOOT_TIMEOUT_FILENAME + " file is missing. Unsupported configuration file.");
         }
         serverInitLkaUrls = getUrlSequence(bytes);

         timedStartOnBoot = getBoolean(source, TIMED_START_ON_BOOT_FILENAME);
         // Unlike the LKA list, these files are not checked for null here, so their presence is
         // assumed.
         timedUrls = getUrlSequence(source.getFile(TIMED_URLS_FILENAME));
         // No short cast here, because a period goes up to 0xffff and must stay non-negative.
         timedPeriod = ByteUtil.getMultiByte(source.getFile(TIMED_PERIOD_FILENAME), 0, TIMED_PERIOD_LENGTH);
         timedOffset = ByteUtil.getMultiByte(source.getFile(TIMED_OFFSET_FILENAME), 0, TIMED_OFFSET_LENGTH);

         clientInitStartOnBoot = getBoolean(source, CLIENT_INIT_START_ON_BOOT_FILENAME);
         clientInitUrls = getUrlSequence(source.getFile(CLIENT_INIT_URLS_FILENAME));
         clientInitTimeout = (short) ByteUtil.getMultiByte(source.getFile(CLIENT_INIT_TIMEOUT_FILENAME), 0, TIMEOUT_LENGTH);

         if (version.get() >= VERSION_WITH_RECONNECT_TIMEOUT) {
            // Same sign-extending cast as the other timeouts, so the wait-forever value survives
            // the round trip.
            clientInitReconnectTimeout = (short) ByteUtil.getMultiByte(source.getFile(CLIENT_RECONNECT_TIMEOUT_FILENAME), 0, TIMEOUT_LENGTH);
         } else {
            clientInitReconnectTimeout = DEFAULT_CLIENT_RECONNECT_TIMEOUT;
         }

         if (version.get() >= VERSION_WITH_DCTIP) {
            // Each DCTIP file is optional. A missing file sets the same default that
            // addItemsToFileSys implies by not writing it.
            bytes = source.getFile(DCTIP_SERIAL_START_ON_BOOT_TIMEOUT_FILENAME);
            if (bytes == null) {
               dctipSerialStartOnBootTimeout = DCTIP_SERIAL_DEFAULT_SOB_TIMEOUT_DISABLED;
            } else {
               dctipSerialStartOnBootTimeout = (short) ByteUtil.getMultiByte(bytes, 0, TIMEOUT_LENGTH);
            }

            bytes = source.getFile(DCTIP_SERIAL_PORT_FILENAME);
            if (bytes == null) {
               dctipSerialPort = DCTIP_SERIAL_DEFAULT_PORT;
            } else {
               dctipSerialPort= ByteUtil.getMultiByte(bytes, 0, 1);
            }

            bytes = source.getFile(DCTIP_SERIAL_BAUD_FILENAME);
            if (bytes == null) {
               dctipSerialBaud = DCTIP_SERIAL_DEFAULT_BAUD;
            } else {
               dctipSerialBaud= ByteUtil.getMultiByte(bytes, 0, 4);
            }

            // The network flag file exists only when the flag was true, so a missing or unreadable
            // file is treated as false.
            try {
               dctipNetworkStartOnBoot = getBoolean(source, DCTIP_NETWORK_START_ON_BOOT_FILENAME);
            } catch (Exception x) { 
               dctipNetworkStartOnBoot = false;
            }

            bytes = source.getFile(DCTIP_NETWORK_KEY_FILENAME);
            if (bytes != null) {
               // Only an exact 80-byte file is accepted. Its length is printed to standard output
               // before the exception is thrown.
               if (bytes.length != DCTIP_NETWORK_KEYS_LENGTH) {
                  System.out.println("Security keys file length: " + bytes.length);
                  throw new Exception("Configuration connections security keys file is incorrect length.");
               }
               dctipKek = new byte[DCTIP_NETWORK_KEY_LENGTH];
               System.arraycopy(bytes, DCTIP_NETWORK_KEK_INDEX,  dctipKek, 0, DCTIP_NETWORK_KEY_LENGTH);
               dctipKgk = new byte[DCTIP_NETWORK_KEY_LENGTH];
               System.arraycopy(bytes, DCTIP_NETWORK_KGK_INDEX,  dctipKgk, 0, DCTIP_NETWORK_KEY_LENGTH);
               dctipSeed = new byte[DCTIP_NETWORK_SEED_LENGTH];
               System.arraycopy(bytes, DCTIP_NETWORK_SEED_INDEX, dctipSeed, 0, DCTIP_NETWORK_SEED_LENGTH);
               dctipKekSet = true;
           } else {
               dctipKek    = new byte[0];
               dctipKgk    = new byte[0];
               dctipSeed   = new byte[0];
               dctipKekSet = false;
           }
         }
      }

   }

   /**
    * Refuses to store a mode that is set to start on boot but has no URLs. In later versions the
    * server-initiated check applies only when both its start-on-boot flag and LKA are on.
    */
   void verifySettings() throws Exception {
      if (version.get() == DESTS_VERSION) {
         if (clientInitStartOnBoot && clientInitUrls.isEmpty()) {
            throw new Exception("No client-initiated URLs are defined.");
         }
      } else {
         if (serverInitStartOnBoot && serverInitLkaOn && serverInitLkaUrls.isEmpty()) {
            throw new Exception("No server-initiated LKA URLs are defined.");
         }

         if (timedStartOnBoot && timedUrls.isEmpty()) {
            throw new Exception("No timed URLs are defined.");
         }

         if (clientInitStartOnBoot && clientInitUrls.isEmpty()) {
            throw new Exception("No client-initiated URLs are defined.");
         }
      }

   }

   /**
    * Produces a readable dump with a note for each coded value. A timeout of 0 means don't wait, a
    * positive value means seconds, -32768 means wait forever, and any other negative value is
    * marked illegal.
    */
   public String toString() {
      StringBuffer text = new StringBuffer();
      text.append("Start on boot - timeout: ");
      text.append(startOnBootTimeout);
      if (startOnBootTimeout == 0) {
         text.append(" // Don't wait");
      } else if (startOnBootTimeout > 0) {
         text.append(" // Wait for X seconds");
      } else if (startOnBootTimeout == WAIT_FOREVER_TIMEOUT) {
         text.append(" // Wait forever");
      } else {
         text.append(" // Illegal value");
      }

      text.append("\n");
      text.append("\n");
      text.append("Server-initiated...\n");
      text.append("Start on boot:           ");
      text.append(serverInitStartOnBoot);
      text.append("\n");
      text.append("LKA on:                  ");
      text.append(serverInitLkaOn);
      text.append("\n");
      text.append("LKA URLs:\n");
      appendUrlSequence(text, serverInitLkaUrls);
      text.append("\n");
      text.append("Timed...\n");
      text.append("Start on boot:           ");
      text.append(timedStartOnBoot);
      text.append("\n");
      text.append("URLs:\n");
      appendUrlSequence(text, timedUrls);
      text.append("Period:                  ");
      text.append(timedPeriod);
      text.append("\n");
      text.append("Offset:                  ");
      text.append(timedOffset);
      if (timedOffset == TIMED_OFFSET_NONE) {
         text.append(" // Connect right away");
      } else if (timedOffset == TIMED_OFFSET_PERIOD) {
         text.append(" // Wait for one period to pass");
      } else if (timedOffset == TIMED_OFFSET_RANDOM) {
         text.append(" // Wait for a random amount of time (0 - period)");
      } else {
         text.append(" // Illegal value");
      }

      text.append("\n");
      text.append("\n");
      text.append("Client-initiated...\n");
      text.append("Start on boot:           ");
      text.append(clientInitStartOnBoot);
      text.append("\n");
      text.append("URLs:\n");
      appendUrlSequence(text, clientInitUrls);
      text.append("Timeout:                 ");
      text.append(clientInitTimeout);
      if (clientInitTimeout == 0) {
         text.append(" // Don't wait");
      } else if (clientInitTimeout > 0) {
         text.append(" // Wait for X seconds");
      } else if (clientInitTimeout == WAIT_FOREVER_TIMEOUT) {
         text.append(" // Wait forever");
      } else {
         text.append(" // Illegal value");
      }

      text.append("\n");
      text.append("\n// Parameters introduced in Version 2");
      text.append("\n");
      text.append("Reconnect Timeout:       ");
      text.append(clientInitReconnectTimeout);
      if (clientInitReconnectTimeout == 0) {
         text.append(" // Reconnect Immediately (Don't wait)");
      } else if (clientInitReconnectTimeout > 0) {
         text.append(" // Wait for X seconds");
      } else if (clientInitReconnectTimeout == WAIT_FOREVER_TIMEOUT) {
         text.append(" // Don't reconnect (Wait forever)");
      } else {
         text.append(" // Illegal value");
      }

      text.append("\n");
      text.append("\n// Parameters introduced in Version 3");
      text.append("\n");
      text.append("Configure Connection (DCT over serial): ");
      // Any negative serial timeout, which in practice is the -1 sentinel, is shown as disabled.
      if (dctipSerialStartOnBootTimeout < 0) {
         text.append(" Disabled\n");
      } else {
         text.append(" Enabled\n");
         text.append("Start on boot timeout: ");
         text.append(dctipSerialStartOnBootTimeout);
         text.append("\n");

         text.append("Serial port:           ");
         text.append(dctipSerialPort);
         text.append("\n");

         text.append("Serial baud rate:      ");
         text.append(dctipSerialBaud);
         text.append("\n");
      }
      text.append("Configure Connection (DCT over Network): ");
      if (!dctipNetworkStartOnBoot) {
         text.append(" Disabled\n");
      } else {
         text.append(" Enabled, Start on boot");
         text.append("\n");
         // When keys are present, all three arrays are dumped in full through ByteUtil.dump.
         if (dctipKek.length == 0) {
            text.append(" Security: No Security");
            text.append("\n");
         } else {
            text.append(" Security: Using Security");
            text.append("\n");
            text.append("Key Encryption Key:\n");
            text.append(StringUtil.wrapLines(ByteUtil.dump(dctipKek), Integer.MAX_VALUE, "  "));
            text.append("\n");
            text.append("Key Generating Key:\n");
            text.append(StringUtil.wrapLines(ByteUtil.dump(dctipKgk), Integer.MAX_VALUE, "  "));
            text.append("\n");
            text.append("Seed:\n");
            text.append(StringUtil.wrapLines(ByteUtil.dump(dctipSeed), Integer.MAX_VALUE, "  "));
            text.append("\n");
         }
      }

      return text.toString();
   }

   /**
    * Compares every setting field, including the URL lists in order, but not the key arrays,
    * dctipKekSet or identity.
    */
   public boolean equals(Object obj) {
      if (!(obj instanceof Connections)) {
         return false;
      } else {
         Connections settings = (Connections)obj;
         if (startOnBootTimeout != settings.startOnBootTimeout) {
            return false;
         } else if (serverInitStartOnBoot != settings.serverInitStartOnBoot) {
            return false;
         } else if (serverInitLkaOn != settings.serverInitLkaOn) {
            return false;
         } else if (!serverInitLkaUrls.equals(settings.serverInitLkaUrls)) {
            return false;
         } else if (timedStartOnBoot != settings.timedStartOnBoot) {
            return false;
         } else if (!timedUrls.equals(settings.timedUrls)) {
            return false;
         } else if (timedPeriod != settings.timedPeriod) {
            return false;
         } else if (timedOffset != settings.timedOffset) {
            return false;
         } else if (clientInitStartOnBoot != settings.clientInitStartOnBoot) {
            return false;
         } else if (!clientInitUrls.equals(settings.clientInitUrls)) {
            return false;
         } else if (clientInitTimeout != settings.clientInitTimeout) {
            return false;
         } else if (clientInitReconnectTimeout != settings.clientInitReconnectTimeout) {
            return false;
         } else if (dctipSerialStartOnBootTimeout != settings.dctipSerialStartOnBootTimeout) {
            return false;
         } else if (dctipSerialPort != settings.dctipSerialPort) {
            return false;
         } else if (dctipSerialBaud != settings.dctipSerialBaud) {
            return false;
         } else if (dctipNetworkStartOnBoot != settings.dctipNetworkStartOnBoot) {
            return false;
         } else {
            return true;
         }
      }
   }

   /**
    * Each boolean is stored as a single byte, 0 or 1, which is the exact form getBoolean accepts.
    */
   private void putBoolean(KFileSystem dest, String filename, boolean flag) {
      byte[] falseBytes = new byte[]{0};
      byte[] trueBytes = new byte[]{1};
      if (flag) {
         dest.putFile(filename, trueBytes);
      } else {
         dest.putFile(filename, falseBytes);
      }

   }

   private boolean getBoolean(KFileSystem source, String filename) throws Exception {
      byte[] bytes = source.getFile(filename);
      if (bytes == null) {
         throw new Exception("File \"" + filename + "\" not found.");
      } else if (bytes.length != 1) {
         throw new Exception("File \"" + filename + "\" is wrong length.");
      } else if (bytes[0] == 0) {
         return false;
      } else if (bytes[0] == 1) {
         return true;
      } else {
         throw new Exception("File \"" + filename + "\" has a bad value.");
      }
   }

   /**
    * The first byte is the URL count. out.write keeps only the low eight bits, which is enough
    * because the add methods cap each list at 10. Each URL's text follows, written by
    * Util.writeString with URL_LEN_LENGTH; readUrlSequence mirrors this with Util.readString.
    */
   private void writeUrlSequence(ByteArrayOutputStream out, List urls) throws Exception {
      out.write(urls.size());
      Iterator it = urls.iterator();

      while(it.hasNext()) {
         URL url = (URL)it.next();
         Util.writeString(out, URL_LEN_LENGTH, url.toString());
      }

   }

   /**
    * An empty file raises EOFException in readUrlSequence, which is rethrown here as
    * ArrayIndexOutOfBoundsException. For example, a file holding the single byte 0 yields an empty
    * list.
    */
   private List getUrlSequence(byte[] file) throws Exception {
      ByteArrayInputStream in = new ByteArrayInputStream(file);

      try {
         return readUrlSequence(in);
      } catch (EOFException e) {
         throw new ArrayIndexOutOfBoundsException(e.getMessage());
      }
   }

   /**
    * The count is one byte from 0 to 255 and is not checked against MAX_URLS on read. new URL
    * throws MalformedURLException for text that is not a valid URL.
    */
   private List readUrlSequence(ByteArrayInputStream in) throws Exception {
      List urls = new ArrayList();
      int urlCount = in.read();
      if (urlCount == -1) {
         throw new EOFException();
      } else {
         for(int z = 0; z < urlCount; ++z) {
            String urlText = Util.readString(in, URL_LEN_LENGTH);
            URL url = new URL(urlText);
            urls.add(url);
         }

         return urls;
      }
   }

   /**
    * Each URL goes on its own line, indented by four spaces. An empty list appends nothing.
    */
   private void appendUrlSequence(StringBuffer text, List urls) {
      Iterator it = urls.iterator();

      while(it.hasNext()) {
         URL url = (URL)it.next();
         String urlText = url.toString();
         text.append("    ");
         text.append(urlText);
         text.append("\n");
      }

   }

	/**
	 * Must be called before setDctipNetworkMasterKey is given a non-null key, since that method
	 * reads the device ID from this object.
	 */
	public void setIdentity(Identity identity) { this.identity = identity; }
	public Identity getIdentity()              { return identity;          }
}
