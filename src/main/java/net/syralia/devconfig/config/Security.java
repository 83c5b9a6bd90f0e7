/*
 * Holds a device's security settings: three option codes, a key-encrypting key, a key-generating
 * key, a PRNG seed, a client key size and an optional master key. addItemsToFileSys writes a
 * 3-byte options file and, when keys are in use, an 80-byte key block and a one-byte key-size
 * file. readItemsFromFileSys reads them back and turns master-key mode off. In master-key mode
 * with a master key set, the KEK is derived on each request from that key and the device ID, so
 * setIdentity must be called first. A missing KGK or seed is generated from Random, which
 * setRandomness seeds.
 */
package net.syralia.devconfig.config;

import net.syralia.devconfig.fs.KFileSystem;
import net.syralia.security.KeyMgmt;
import net.syralia.security.Random;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.lang.StringUtil;
import net.syralia.util.security.KeyHelper;

public class Security extends ConfigItem {
	private static final int LATEST_VERSION = 1;

	private static final String FLAT_LOCAL_VERSION_FILENAME = "secver";
	private static final String FLAT_OPTIONS_FILENAME = "secopts";
	private static final String FLAT_KEYS_FILENAME = "keys";

	private static final String FILENAME_PREFIX = "sec-";
	private static final String OPTIONS_FILENAME = FILENAME_PREFIX + "opts";
	private static final String KEYS_FILENAME = FILENAME_PREFIX + "keys";
	private static final String KEYSIZE_FILENAME = FILENAME_PREFIX + "key-size";

	private static final int DEFAULT_LOCAL_VERSION = 0;
	private static final int DEFAULT_IVF = 0;
	private static final int DEFAULT_DFCS = 0;
	private static final int DEFAULT_MPCS = 0;

	private static final int IVF_INDEX = 0;
	private static final int DFCS_INDEX = 1;
	private static final int MPCS_INDEX = 2;
	
	private static final int OPTIONS_LENGTH = 3;
	
	private static final int KEY_LENGTH = 32;
	private static final int SEED_LENGTH = 16;
	private static final int MASTER_KEY_LENGTH = 136 * 2;
	
	/**
	 * The key block is laid out as KEK in bytes 0-31, KGK in 32-63 and seed in 64-79, 80 bytes in
	 * all.
	 */
	private static final int KEK_INDEX = 0;
	private static final int KGK_INDEX = KEK_INDEX + KEY_LENGTH;
	private static final int SEED_INDEX = KGK_INDEX + KEY_LENGTH;
	private static final int KEYS_LENGTH = SEED_INDEX + SEED_LENGTH;
	
	private static final int MIN_RANDOMNESS_LENGTH = 30;
	
	private static final int KEYSIZE_LENGTH = 1;
	private static final int KEYSIZE_INDEX = 0;
	
	/**
	 * Option codes, stored one byte each in the options file; validateOptions rejects a nonzero
	 * coding scheme when ivf is 0.
	 */
	int ivf = DEFAULT_IVF;
	int dfcs = DEFAULT_DFCS;
	int mpcs = DEFAULT_MPCS;
	
	private byte kek[];
	private byte kgk[];
	private byte seed[];
	/**
	 * When true, getKeyEncryptingKey derives the KEK from mk instead of returning a set one; it
	 * starts true and readItemsFromFileSys sets it false.
	 */
	private boolean useMK = true;
	private byte mk[];
	private Identity identity;
	private int keySize;

    private static final int MAX_ENCR_KEY_BYTES = 272;

	public Security() {
		super("Security");
	}

	public void setIdentity(Identity idtyRef) {
		identity = idtyRef;
	}

	public void setIdentityVerificationForm(int form) {
		if (form < 0 || form > 1) {
			throw new IllegalArgumentException("Invalid form.");
		}
		ivf = form;
	}

	public int getIdentityVerificationForm() {
		return ivf;
	}

	public void setDiscoveryFacilityCodingScheme(int scheme) {
		if (scheme < 0 || scheme > 2) {
			throw new IllegalArgumentException("Invalid coding scheme.");
		}
		dfcs = scheme;
	}

	public int getDiscoveryFacilityCodingScheme() {
		return dfcs;
	}

	public void setMessagePassingCodingScheme(int scheme) {
		if (scheme < 0 || scheme > 2) {
			throw new IllegalArgumentException("Invalid coding scheme.");
		}
		mpcs = scheme;
	}

	public int getMessagePassingCodingScheme() {
		return mpcs;
	}

	public void setUseMasterKey(boolean useMK) {
		this.useMK = useMK;
	}

	public boolean isUseMasterKey() {
		return useMK;
	}

	/**
	 * A null argument clears the master key; otherwise the input must be exactly MASTER_KEY_LENGTH
	 * bytes, and the value kept is what KeyMgmt.decryptMasterKey returns.
	 */
	public void setMasterKey(byte[] key) {
		if (key == null) {
			mk = null;
			return;
		}
		if (key.length != MASTER_KEY_LENGTH) {
			throw new IllegalArgumentException("Encrypted master key is incorrect length.");
		}

		mk = KeyMgmt.decryptMasterKey(key);
	}
	
	public boolean isMasterKeySet() {
		return ((mk == null) ? false : true);
	}

	public void setKeyEncryptingKey(byte[] key) {
		if (key != null) {
			if (key.length != KEY_LENGTH) {
				throw new IllegalArgumentException(
					new StringBuffer()
						.append("Key must be ")
						.append(KEY_LENGTH)
						.append(" bytes (not ")
						.append(key.length)
						.append(" bytes).")
						.toString());
			}
		}
		kek = key;
	}

	/**
	 * Outside master-key mode, returns the stored KEK. In master-key mode, returns null while no
	 * master key is set; otherwise it derives a key from mk and the device ID bytes, keeps the
	 * first 32 bytes and overwrites kek on every call.
	 */
	public byte[] getKeyEncryptingKey() {
		if (useMK) {
			if (mk == null) {
				return null;
			}

			byte[] devID = identity.getDeviceID().getBytes();
			byte[] tmpKek = KeyHelper.getStratifiedKey(mk, devID);
			kek = new byte[KEY_LENGTH];
			System.arraycopy(tmpKek, 0, kek, 0, kek.length);
		}
		
		return kek;
	}

	/**
	 * Needs at least 30 bytes and seeds the static Random generator through Random.genKseed; that
	 * generator later supplies any missing KGK or seed.
	 */
	public void setRandomness(byte[] randomnessSeed) {
		if (randomnessSeed.length < MIN_RANDOMNESS_LENGTH) {
			throw new IllegalArgumentException(
					"Randomness must be at least " + MIN_RANDOMNESS_LENGTH + " bytes long.");
		}
		Random.seedSr(Random.genKseed(randomnessSeed), null);
	}

	public void setKeyGeneratingKey(byte[] key) {
		if (key != null) {
			if (key.length != KEY_LENGTH) {
				throw new IllegalArgumentException(
					new StringBuffer()
						.append("Key must be ")
						.append(KEY_LENGTH)
						.append(" bytes (not ")
						.append(key.length)
						.append(" bytes).")
						.toString());
			}
		}
		kgk = key;
	}

	public byte[] getKeyGeneratingKey() {
		return kgk;
	}

	public void setInitialPRNGSeed(byte[] seed) {
		if (seed != null) {
			if (seed.length != SEED_LENGTH) {
				throw new IllegalArgumentException(
					new StringBuffer()
						.append("Seed must be ")
						.append(SEED_LENGTH)
						.append(" bytes (not ")
						.append(seed.length)
						.append(" bytes).")
						.toString());
			}
		}
		this.seed = seed;
	}

	public byte[] getInitialPRNGSeed() {
		return seed;
	}

	public void setKeySize(int keySize) {
		if (!(keySize == 0 || keySize == 16 || keySize == 24 || keySize == 32)) 
			throw new IllegalArgumentException(
				"Encryption Key Size must be 0, 16, 24, or 32 (not "
				+ Integer.toString(keySize)
				+ ")"
			);
		this.keySize = keySize;
	}

	public int getKeySize() {
		return keySize;
	}
	
	/**
	 * The options file is always written first. With ivf 0 and no KEK nothing more is stored;
	 * otherwise a KEK is required, a missing KGK and seed are generated, and the key block and
	 * key-size file follow.
	 */
	void addItemsToFileSys(KFileSystem fs) throws Exception {
		validateOptions();

		byte buff[] = new byte[OPTIONS_LENGTH];

		ByteUtil.setMultiByte(buff, IVF_INDEX, 1, ivf);
		ByteUtil.setMultiByte(buff, DFCS_INDEX, 1, dfcs);
		ByteUtil.setMultiByte(buff, MPCS_INDEX, 1, mpcs);

		fs.putFile(getOptionsFilename(), buff);
		
		if (ivf == 0 && getKeyEncryptingKey() == null) {
			return;
		}

		if (getKeyEncryptingKey() == null) {
			throw new Exception("KEK (or master key) is needed.");
		} 

		// An IllegalStateException from Random.nextBytes is taken to mean no randomness is
		// available. The field is then reset to null so no zero-filled key stays behind and a
		// later call generates it again.
		if (kgk == null) {
			kgk = new byte[KEY_LENGTH];
			try {
				Random.nextBytes(kgk);
			} catch (IllegalStateException e) {
				kgk = null;
				throw new Exception("Either KGK needs to be supplied or randomness provided to generate it.");
			}
		}

		if (seed == null) {
			seed = new byte[SEED_LENGTH];
			try {
				Random.nextBytes(seed);
			} catch (IllegalStateException e) {
				seed = null;
				throw new Exception("Either the seed needs to be supplied or randomness provided to generate it.");
			}
		}

		byte keyblock[] = new byte[KEYS_LENGTH];
		
		System.arraycopy(getKeyEncryptingKey(), KEK_INDEX, keyblock, 0, KEY_LENGTH);
		System.arraycopy(getKeyGeneratingKey(), 0,         keyblock, KGK_INDEX, KEY_LENGTH);
		System.arraycopy(getInitialPRNGSeed(),  0,         keyblock, SEED_INDEX,  SEED_LENGTH);

		fs.putFile(getKeysFilename(), keyblock);

                byte keysize[] = new byte[KEYSIZE_LENGTH];
                ByteUtil.setMultiByte(keysize, KEYSIZE_INDEX, KEYSIZE_LENGTH, keySize);

                fs.putFile(KEYSIZE_FILENAME, keysize);
	}
	
	/**
	 * The options file must be present, exactly 3 bytes long and pass validateOptions. The key
	 * block may be absent only when ivf is 0; if present, it must be 80 bytes and replaces kek,
	 * kgk and seed.
	 */
	void readItemsFromFileSys(KFileSystem fs) throws Exception {
		byte buff[] = fs.getFile(getOptionsFilename());
		if (buff == null) {
			throw new Exception("Options file not present.");
		}
		if (buff.length != OPTIONS_LENGTH) {
			throw new Exception("Options file is incorrect length.");
		}

		ivf = ByteUtil.getMultiByte(buff, IVF_INDEX, 1);
		dfcs = ByteUtil.getMultiByte(buff, DFCS_INDEX, 1);
		mpcs = ByteUtil.getMultiByte(buff, MPCS_INDEX, 1);

		validateOptions();

		buff = fs.getFile(getKeysFilename());

		if (buff == null) {
			if (ivf != 0) {
				throw new Exception("Keys file needed and not present.");
			}
		} else {
			if (buff.length != KEYS_LENGTH) {
				throw new Exception("Keys file is incorrect length.");
			}
			
			kek = new byte[KEY_LENGTH];
			System.arraycopy(buff, KEK_INDEX, kek, 0, KEY_LENGTH);
			
			kgk = new byte[KEY_LENGTH];
			System.arraycopy(buff, KGK_INDEX, kgk, 0, KEY_LENGTH);
			
			seed = new byte[SEED_LENGTH];
			System.arraycopy(buff, SEED_INDEX, seed, 0, SEED_LENGTH);
		}

		// Turns master-key mode off so getKeyEncryptingKey returns the KEK read from the file
		// rather than deriving one; mk itself is left as it was.
		useMK = false;

        // Read the client key size file
        int version = new Version(fs).get();
        // The key-size file is read only when the version reported for this file system is 4 or
        // higher; otherwise, or if the file is missing, the size is 0.
        if (version >= 4) {
            buff = fs.getFile(KEYSIZE_FILENAME);
            if (buff != null) {
                keySize = ByteUtil.getMultiByte(buff, KEYSIZE_INDEX, 1);
            } else {
                keySize = 0;
            }
        } else {
            keySize = 0;
        }
	}

	/**
	 * Builds a multi-line dump of every setting: each key array is shown through ByteUtil.dump
	 * indented by two spaces, or as "(empty)" when it is null.
	 */
	public String toString() {
		StringBuffer s = new StringBuffer();
		s.append("Identity Verification Form:       "); s.append(ivf);   s.append("\n");
		s.append("Discovery/Facility Coding Scheme: "); s.append(dfcs);  s.append("\n");
		s.append("Message Passing Coding Scheme:    "); s.append(mpcs);  s.append("\n");
		s.append("Client Key Size:                  "); s.append(keySize); s.append("\n");
		s.append("Key Encrypting Key:               "); 
			if (kek != null) {
				s.append("\n");
				s.append(StringUtil.wrapLines(ByteUtil.dump(kek), 
											  Integer.MAX_VALUE,
											  "  "));
			} else {
				s.append("(empty)");
			}
		s.append("\n");
		s.append("Key Generating Key:               "); 
			if (kgk != null) {
				s.append("\n");
				s.append(StringUtil.wrapLines(ByteUtil.dump(kgk), 
											  Integer.MAX_VALUE,
											  "  "));
			} else {
				s.append("(empty)");
			}
		s.append("\n");
		s.append("Seed:                             "); 
			if (seed != null) {
				s.append("\n");
				s.append(StringUtil.wrapLines(ByteUtil.dump(seed), 
											  Integer.MAX_VALUE,
											  "  "));
			} else {
				s.append("(empty)");
			}
		s.append("\n");
		s.append("Use Master Key:                   "); s.append(useMK);
						  s.append("\n");
		s.append("Master Key:                       "); 
			if (mk != null) {
				s.append("\n");
				s.append(StringUtil.wrapLines(ByteUtil.dump(mk), 
											  Integer.MAX_VALUE,
											  "  "));
			} else {
				s.append("(empty)");
			}
		s.append("\n");
		return s.toString();
	}

	private String getOptionsFilename() {
		return OPTIONS_FILENAME;
	}

	private String getKeysFilename() {
		return KEYS_FILENAME;
	}

	/**
	 * Holds the one cross-field rule, that both coding schemes must be 0 when ivf is 0; it runs
	 * before writing and after reading the options.
	 */
	private void validateOptions() throws Exception {
		if (ivf == 0 && (dfcs != 0 || mpcs != 0)) {
			throw new Exception("Illegal combination of options: Identity verification is set to simple, but a coding scheme other than 'none' has been used.");
		}
	}
}
