/*
 * Converts pin I/O records between a packed byte table and editable objects, and between text
 * lists and bit masks. getPioObjs reads a 2-byte record count, then a 4-byte offset and a 2-byte
 * length for each record, and builds each PioObj at its offset. buildPioData writes that header
 * and then the records back to back. Each record holds a pin bit pattern, a one-byte direction, a
 * zero-terminated name and a list of event indexes, and getObjSize must agree byte for byte with
 * what getBytes writes.
 */
package net.syralia.devconfig.config;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import net.syralia.util.lang.ByteUtil;

public class PioObj {
	private static final int ENTRY_CNT_SZ = 2;
	private static final int EVENT_OFF_SZ = 2;
	private static final int EVENT_CNT_SZ = 2;
	private static final int EVENT_INDEX_SZ = 2;
	private static final int EVENT_REC_SZ = 2;

	private static final int BITS_SIZE = 4;
	private static final int DIR_SIZE = 1;

	private static final int HDR_CNT_SZ = 2;
	private static final int HDR_OFF_SZ = 4;
	private static final int HDR_LEN_SZ = 2;

	private static final int DIR_IN = 1;
	private static final int DIR_OUT = 2;
	private static final int DIR_BOTH = 3;
	
	private String recName = new String("");
	private int recPinPattern = 0;
	private int recPinDir = DIR_IN;
	private int recEvents[] = null;
	
	public PioObj(byte pioData[], int oset) {
		int evtOffset = ByteUtil.getMultiByteL(pioData, oset, EVENT_OFF_SZ);
		// The stored event offset counts from the record start, so it is turned into an absolute
		// position here before oset moves on.
		evtOffset += oset;
		oset += EVENT_OFF_SZ;

		recPinPattern = ByteUtil.getMultiByteL(pioData, oset, BITS_SIZE);
		oset += BITS_SIZE;

		recPinDir = ByteUtil.getMultiByteL(pioData, oset, DIR_SIZE);
		oset += DIR_SIZE;
			
		// Scans for the terminating zero byte up to the end of the buffer; if none is found,
		// recName keeps its empty default.
		final int MAX_NAME = pioData.length - oset;
		for (int z = 0; z < MAX_NAME; ++z) {
			if (pioData[z + oset] == (byte)0x00) {
				recName = new String(pioData, oset, z);
				break;
			}
		}
		
		int nEvents = ByteUtil.getMultiByteL(pioData, evtOffset, EVENT_CNT_SZ);
		evtOffset += EVENT_CNT_SZ;

		recEvents = new int[nEvents];
		for (int z = 0; z < nEvents; ++z) {
			recEvents[z] = ByteUtil.getMultiByteL(pioData, evtOffset, EVENT_INDEX_SZ);
			evtOffset += EVENT_INDEX_SZ;
		}
	}
	
	public PioObj() {
	}

	/**
	 * Header offsets are absolute positions within pioData; the 2-byte length after each offset is
	 * stepped over and never read.
	 */
	public static PioObj[] getPioObjs(byte pioData[]) {
		PioObj pioArr[] = null;

		int oset = 0;
		int objCnt = ByteUtil.getMultiByteL(pioData, oset, HDR_CNT_SZ);
		oset += HDR_CNT_SZ;

		pioArr = new PioObj[objCnt];
		for (int i = 0; i < objCnt; ++i) {
			int objOffset = ByteUtil.getMultiByteL(pioData, oset, HDR_OFF_SZ);
			pioArr[i] = new PioObj(pioData, objOffset);
			oset += (HDR_OFF_SZ + HDR_LEN_SZ);
		}

		return pioArr;
	}

	public static byte[] buildPioData(PioObj pioArr[]) {
		final byte retArr[];
		// The header is 2 bytes plus 6 per record; with two records it is 14 bytes, so the first
		// record starts at offset 14.
		int hdrSize = HDR_CNT_SZ + ((HDR_OFF_SZ + HDR_LEN_SZ) * pioArr.length);
		byte hdrArr[] = new byte[hdrSize];

		ByteUtil.setMultiByteL(hdrArr, 0, HDR_CNT_SZ, pioArr.length);

		int oset = hdrSize;
		int ptr = HDR_CNT_SZ;
		int totalObjSize = 0;
		for (int i = 0; i < pioArr.length; ++i) {
			ByteUtil.setMultiByteL(hdrArr, ptr, HDR_OFF_SZ, oset);
			int objSize = pioArr[i].getObjSize();
			ByteUtil.setMultiByteL(hdrArr, ptr + HDR_OFF_SZ, HDR_LEN_SZ, objSize);
			totalObjSize += objSize;
			oset += objSize;
			ptr += (HDR_OFF_SZ + HDR_LEN_SZ);
		}

		retArr = new byte[totalObjSize + hdrSize];
		System.arraycopy(hdrArr, 0, retArr, 0, hdrSize);

		// The second pass writes each record at the offset already put in the header, which holds
		// only if getObjSize returns the same sizes as in the first pass.
		oset = hdrSize;
		for (int i = 0; i < pioArr.length; ++i) {
			int objSize = pioArr[i].getObjSize();
			pioArr[i].getBytes(retArr, oset);
			oset += objSize;
		}

		return retArr;
	}

	/**
	 * retArr needs getObjSize() free bytes at oset. The event offset written covers the fixed
	 * fields, the name and its zero byte; for the name "ab" it is 2+4+1+2+1 = 10, which the
	 * constructor adds back to the record start.
	 */
	public void getBytes(byte[] retArr, int oset) {
		final byte bName[] = recName.getBytes();
		final int bNameLen = bName.length;
		ByteUtil.setMultiByteL(retArr, oset, EVENT_OFF_SZ, EVENT_OFF_SZ + BITS_SIZE + DIR_SIZE + bNameLen + 1);
		oset += EVENT_OFF_SZ;
		
		ByteUtil.setMultiByteL(retArr, oset, BITS_SIZE, recPinPattern);
		oset += BITS_SIZE;
		
		ByteUtil.setMultiByteL(retArr, oset, DIR_SIZE, recPinDir);
		oset += DIR_SIZE;

		System.arraycopy(bName, 0, retArr, oset, bNameLen);
		oset += bNameLen;
		ByteUtil.setMultiByteL(retArr, oset, 1, 0);
		oset += 1;

		int nEvents = 0;
		if (recEvents != null) {
			nEvents = recEvents.length;
		}
		ByteUtil.setMultiByteL(retArr, oset, EVENT_CNT_SZ, nEvents);
		oset += EVENT_CNT_SZ;
		
		for (int i = 0; i < nEvents; ++i) {
			ByteUtil.setMultiByteL(retArr, oset, EVENT_INDEX_SZ, recEvents[i]);
			oset += EVENT_INDEX_SZ;
		}
	}

	public String getNameString() {
		return recName;
	}

	public void setNameString(String str) {
		recName = str;
	}

	public int getPinDirection() {
		return recPinDir;
	}

	public void setPinDirection(int d) {
		recPinDir = d;
	}

	public int getPinPattern() {
		return recPinPattern;
	}

	public void setPinPattern(int pat) {
		recPinPattern = pat;
	}

	public int[] getEmailIndex() {
		return recEvents;
	}

	/**
	 * table maps each old event index to a new one, with -1 meaning removed, and every stored
	 * index must be a valid position in table. For example, events {0,2,3} with table {5,-1,-1,1}
	 * become {5,1}.
	 */
	public void adjustEmailIndex(int table[]) {
		if (recEvents != null) {
			int nDel = 0;
			for (int i = 0; i < recEvents.length; ++i) {
				if (table[recEvents[i]] == - 1) {
					nDel = nDel + 1;
				}
			}
			final int newEvents[] = new int[recEvents.length - nDel];
			int tmp = 0;
			for (int i = 0; i < recEvents.length; ++i) {
				if (table[recEvents[i]] != -1) {
					newEvents[tmp++] = table[recEvents[i]];
				}
			}
			recEvents = newEvents;
		}
	}

	public boolean testEmailIndex(int table[]) {
		if (recEvents != null) {
			for (int n = 0; n < recEvents.length; ++n) {
				for (int z = 0; z < table.length; ++z) {
					if (recEvents[n] == table[z]) {
						return true;
					}
				}
			}
		}
		
		return false;
	}

	public void setEmailIndex(int index[]) {
		recEvents = index;
	}

	/**
	 * Lists the set bit positions separated by commas and collapses runs of two or more into
	 * "a-b". 0b1011 gives "0-1,3" once the trailing comma is cut, and a zero pattern gives "".
	 */
	public String getPinPatternString() {
		int len = 0;
		int bit = 1;

		int mask = recPinPattern;
		String result = "";
		while (mask != 0) {
			if ((mask & bit) != 0) {
				int rec = findBitRange(mask, bit);
				if (rec > 1) {
					result = result + len + "-" + (len + rec - 1) + ",";
					// After a run, len and bit jump past it, and the shared step below also skips
					// the next position, which is known to be clear because the run ended there.
					mask = clearBitRange(mask, bit, rec);
					len = len + rec;
					bit = bit << rec;
				} else {
					result = result + len + ",";
					mask = mask ^ bit;
				}
			}
			len = len + 1;
			bit = bit << 1;
		}
		
		return result.length() == 0 ? result : result.substring(0, result.length() - 1);
	}
	
    /**
     * Counts consecutive set bits from bit upward; for example, mask 0b0110 starting from bit
     * 0b0010 gives 2.
     */
    public int findBitRange(int mask, int bit) {
        int count = 0;
        
        while ((mask & bit) != 0 && (mask != 0)) {
        	++count;
        	mask = mask ^ bit;
        	bit = bit << 0x1;
        }
        
        return count;
    }

    /**
     * Flips rec bits from bit upward; callers pass a run that findBitRange found set, so this
     * clears it.
     */
    public int clearBitRange(int mask, int bit, int rec) {
    	int z = 0;
    	
    	while (z < rec) {
    		mask = mask ^ bit;
    		bit = bit << 1;
    		++z;
    	}
    	
    	return mask;
    }

    /**
     * Does the inverse of getPinPatternString: "0-1,3" sets bits 0, 1 and 3, giving 11, ranges are
     * inclusive, and an empty string gives 0. Each position is used as a shift count, which Java
     * reduces modulo 32.
     */
    public void setPinPatternString(String pat) {
    	String nums;
    	
    	int bit = 1;
    	int result = 0x0000;
    	
    	final StringTokenizer tok = new StringTokenizer(pat, ",");
    	int cnt = tok.countTokens();
    	if (cnt == 0 && pat.length() > 0) {
    		result = result | (bit << Integer.parseInt(pat));
    	} else {
    		for (int i = 0; i < cnt; ++i) {
    			int dex;
    			int beg;
    			int end;

    			nums = tok.nextToken();
    			if ((dex = nums.indexOf('-')) != -1) {
    				String no1 = nums.substring(0, dex);
    				String no2 = nums.substring(dex + 1, nums.length());
    				beg = Integer.parseInt(no1);
    				end = Integer.parseInt(no2);
    				for (int j = beg; j <= end; ++j) {
    					result = result | (bit << j);
    				}
    			} else {
    				int x = Integer.parseInt(nums);
    				result = result | (bit << x);
    			}
    		}
    	}
    	
    	recPinPattern = result;
    }

    /**
     * Uses the same syntax but yields event indexes in the order written, with ranges expanded and
     * duplicates kept, so "1-3,7" gives {1,2,3,7}. Empty input sets recEvents to null.
     */
    public void setEventString(String nums) {
    	final List ints = new ArrayList();
    	
    	final StringTokenizer tok = new StringTokenizer(nums, ",");
    	int cnt = tok.countTokens();
    	if (cnt == 0 && nums.length() > 0) {
    		ints.add(nums);
    	} else {
    		for (int i = 0; i < cnt; ++i) {
    			int dex;
    			int beg;
    			int end;

    			nums = tok.nextToken();
    			if ((dex = nums.indexOf('-')) != -1) {
    				String no1 = nums.substring(0, dex);
    				String no2 = nums.substring(dex + 1, nums.length());
    				beg = Integer.parseInt(no1);
    				end = Integer.parseInt(no2);
    				for (int j = beg; j <= end; ++j) {
    					ints.add(new Integer(j).toString());
    				}
    			} else {
    				ints.add(nums);
    			}
    		}
    	}

    	if (ints.size() > 0) {
    		recEvents = new int[ints.size()];

    		for (int i = 0; i < ints.size(); ++i) {
    			String str = (String)ints.get(i);
    			recEvents[i] = Integer.parseInt(str);
    		}
    	} else {
    		recEvents = null;
    	}
    }

    /**
     * Matches the getBytes layout: 7 fixed bytes, the name in the default charset plus its zero
     * byte, a 2-byte count and 2 bytes per event. The name "ab" with three events gives 18.
     */
    public int getObjSize() {
    	int nEvt = 0;
    	
    	if (recEvents != null) {
    		nEvt = recEvents.length;
    	}
    	
    	return 0 + EVENT_OFF_SZ + BITS_SIZE + DIR_SIZE +
    		recName.getBytes().length + 1 + EVENT_CNT_SZ + (EVENT_INDEX_SZ * nEvt);
    }

}
