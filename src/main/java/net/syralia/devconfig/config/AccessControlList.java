/*
 * Holds an IPv4 access list of single addresses and network/mask pairs, plus two flags, and stores
 * it as one "acl" file in a KFileSystem. Entries live in fixed arrays of 255 slots. addr_index and
 * nets_index count the filled prefix of each array, and add, delete, compare and serialize use
 * only that prefix. addItemsToFileSys packs flags, counts and 4-byte addresses into a flat byte
 * record, and readItemsFromFileSys unpacks the same layout. Writing is skipped when the shared
 * version is below 4, but reading happens whenever the file exists.
 */
package net.syralia.devconfig.config;

import java.util.Objects;

import net.syralia.devconfig.fs.KFileSystem;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.net.IPAddress;

public class AccessControlList extends ConfigItem
{
   private static final String ACL_FILENAME = "acl";
   
   private static final int VERSION_4 = 4;

   /**
    * 255 is also the largest count that fits the one-byte count fields written by
    * addItemsToFileSys.
    */
   private static final int MAX_ENTRIES = 255;
   
   // Maximum size of the ACL data
   private static final int ACL_MAX_SIZE = 512; 

   private boolean enable_acl = false;

   private boolean allow_local_subnets = false;

   /**
    * Number of filled slots in acl_addrs; slots from this index on are not part of the list.
    */
   private int addr_index = 0;

   /**
    * Number of filled pairs in acl_nets and acl_masks, which always move together by index.
    */
   private int nets_index = 0;

   private IPAddress acl_addrs[] = new IPAddress[MAX_ENTRIES];

   private IPAddress acl_nets[] = new IPAddress[MAX_ENTRIES];

   private IPAddress acl_masks[] = new IPAddress[MAX_ENTRIES];

   public AccessControlList()
   {
      super("AccessControlList");
   }

   protected AccessControlList(KFileSystem fileSys) throws Exception
   {
      super("AccessControlList");

      readItemsFromFileSys(fileSys);
   }

   public boolean getACLEnable()
   {
      return enable_acl;
   }

   public void setACLEnable(boolean val)
   {
      enable_acl = val;
   }

   public boolean getAllowLocalSubnets()
   {
      return allow_local_subnets;
   }

   public void setAllowLocalSubnets(boolean val)
   {
      allow_local_subnets = val;
   }

   public int getAddrCount()
   {
      return addr_index;
   }

   /**
    * Changes only the count and leaves the arrays alone, so raising it exposes whatever the slots
    * already hold.
    */
   public void setAddrCount(int val)
   {
      addr_index = val;
   }

   public int getNetCount()
   {
      return nets_index;
   }

   public void setNetCount(int val)
   {
      nets_index = val;
   }

   /**
    * Reads the raw slot. An index at or beyond getAddrCount() yields null or a leftover entry, and
    * 255 or more throws ArrayIndexOutOfBoundsException.
    */
   public IPAddress getAddrAt(int index)
   {
      return acl_addrs[index];
   }

   public IPAddress getNetAt(int index)
   {
      return acl_nets[index];
   }

   public IPAddress getMaskAt(int index)
   {
      return acl_masks[index];
   }

   /**
    * Appends at the current count; the array bound of 255 makes a 256th add throw
    * ArrayIndexOutOfBoundsException.
    */
   public void addIpAddr(IPAddress addr)
   {
      acl_addrs[addr_index++] = addr;
   }

   public void delIpAddr(int index)
   {
      if (index >= addr_index || index < 0)
      {
         throw new IllegalArgumentException("Address index out of range");
      }

      // Shifts later entries one slot left. For example, deleting index 0 from [A,B,C] gives
      // [B,C,C] with count 2, and the trailing C lies outside the list.
      for (int i = index; i < addr_index - 1; i++)
      {
         acl_addrs[i] = acl_addrs[i+1];
      }

      if (addr_index-- < 0)
      {
         addr_index = 0;
      }
      return;
   }

   /**
    * Removes only the first entry equal to addr and reports whether one was found.
    */
   public boolean delIpAddr(IPAddress addr)
   {
      for(int i = 0; i < addr_index; i++)
      {
         if (acl_addrs[i].equals(addr))
         {
            delIpAddr(i);
            return true;
         }
      }
      return false;
   }

   public void addSubnet(IPAddress net, IPAddress mask)
   {
      // Net and mask share the same index, so getNetAt(i) and getMaskAt(i) together describe one
      // subnet.
      acl_nets[nets_index] = net;
      acl_masks[nets_index] = mask;
      nets_index++;
   }

   public void delSubnet(int index)
   {
      if (index >= nets_index || index < 0)
      {
         throw new IllegalArgumentException("Subnet index out of range");
      }

      for (int i = index; i < nets_index - 1; i++)
      {
         acl_nets[i] = acl_nets[i + 1];
         acl_masks[i] = acl_masks[i + 1];
      }
      if (nets_index-- < 0)
      {
         nets_index = 0;
      }
      return;
   }

   /**
    * A subnet matches only when both its network and its mask equal the arguments; only the first
    * match is removed.
    */
   public boolean delSubnet(IPAddress net, IPAddress mask)
   {
      for (int i = 0; i < nets_index; i++)
      {
         if (acl_nets[i].equals(net) &&
             acl_masks[i].equals(mask))
         {
            delSubnet(i);
            return true;
         }
      }
      return false;
   }

   public void addItemsToFileSys(KFileSystem fileSys) throws Exception
   {
      // Versions below 4 get no ACL file, so nothing is written for them.
      if (version.get() < VERSION_4)
      {
         return;
      }

      byte buff[] = new byte[ACL_MAX_SIZE];

      // Record layout is byte 0 enable flag, byte 1 address count, byte 2 subnet count and byte 3
      // local-subnet flag, then 4 bytes per address and 8 bytes per subnet (network then mask).
      // For 2 addresses and 1 subnet the record is 4 + 8 + 8 = 20 bytes.
      int index = 0;

      Util.setBoolean(buff, index, enable_acl);
      index += 1;
      ByteUtil.setMultiByte(buff, index, 1, addr_index);
      index += 1;
      ByteUtil.setMultiByte(buff, index, 1, nets_index);
      index += 1;
      Util.setBoolean(buff, index, allow_local_subnets);
      index += 1;

      if (addr_index > 0)
      {
         for (int i = 0; i < addr_index; i++)
         {
            acl_addrs[i].getBytes(buff, index);
            index += 4;
         }
      }

      if (nets_index > 0)
      {
         for (int i = 0; i < nets_index; i++)
         {
            acl_nets[i].getBytes(buff, index);
            index += 4;
            acl_masks[i].getBytes(buff, index);
            index += 4;
         }
      }

      // Copies only the used prefix, so the stored file is exactly index bytes long rather than
      // the full buffer.
      byte aclarray[] = new byte[index];
      for(int i = 0; i < index; i++)
      {
         aclarray[i] = buff[i];
      }

      fileSys.putFile(ACL_FILENAME, aclarray);
   }

   public void readItemsFromFileSys(KFileSystem fileSys) throws Exception
   {

      int index = 0;

      byte aclbuff[] = fileSys.getFile(ACL_FILENAME);
      new Version(fileSys);

      // With no file the current fields stay as they were, so a fresh instance keeps its defaults.
      if(aclbuff != null)
      {
         index = 0;

         enable_acl = Util.getBoolean(aclbuff, index);
         index += 1;
         addr_index = ByteUtil.getMultiByte(aclbuff, index, 1);
         index += 1;
         nets_index = ByteUtil.getMultiByte(aclbuff, index, 1);
         index += 1;
         allow_local_subnets = Util.getBoolean(aclbuff, index);
         index += 1;

         // Addresses are read before subnets, in the same order addItemsToFileSys wrote them.
         for (int i = 0; i < addr_index; i++)
         {
            acl_addrs[i] = new IPAddress(aclbuff, index);
            index += 4;
         }

         for (int i = 0; i < nets_index; i++)
         {
            acl_nets[i] = new IPAddress(aclbuff, index);
            index += 4;

            acl_masks[i] = new IPAddress(aclbuff, index);
            index += 4;
         }
      }
   }

   /**
    * Compares the flags, the counts and only the filled prefix of each array, so leftover slots
    * beyond the counts do not affect equality. Objects.equals lets null slots compare without
    * throwing.
    */
   public boolean equals(Object o)
   {
      if (!(o instanceof AccessControlList)) return false;

      AccessControlList a = this, b = (AccessControlList) o;

      if (a.enable_acl != b.enable_acl) return false;
      if (a.allow_local_subnets != b.allow_local_subnets) return false;
      if (a.addr_index != b.addr_index) return false;
      if (a.nets_index != b.nets_index) return false;

      for(int i = 0; i < a.addr_index; i++)
      {
         if (!Objects.equals(a.acl_addrs[i], b.acl_addrs[i])) return false;
      }

      for(int i = 0; i < a.nets_index; i++)
      {
         if(!Objects.equals(a.acl_nets[i], b.acl_nets[i]) || !Objects.equals(a.acl_masks[i], b.acl_masks[i]))
         {
            return false;
         }
      }
      return true;
   }

   /**
    * Prints the flags and counts, then each filled entry, or None when a list is empty. Subnets
    * print as network and mask separated by a space.
    */
   public String toString()
   {
      StringBuffer sbuf = new StringBuffer();

      sbuf.append("Access Control List Info\n");
      sbuf.append("ACL Enabled:          ");
      sbuf.append(enable_acl);
      sbuf.append("\nAllow Local Subnets:  ");
      sbuf.append(allow_local_subnets);
      sbuf.append("\nNumber of ACL addresses: ");
      sbuf.append(addr_index);
      sbuf.append("\nNumber of ACL Subnets:   ");
      sbuf.append(nets_index);

      sbuf.append("\n\nACL Addresses:\n");
      if(addr_index > 0)
      {
         for (int i = 0; i < addr_index; i++)
         {
            sbuf.append(acl_addrs[i].toString());
            sbuf.append("\n");
         }
      }
      else
      {
         sbuf.append("None\n");
      }

      sbuf.append("\nACL Subnets:\n");
      if (nets_index > 0)
      {
         for (int i = 0; i < nets_index; i++)
         {
            sbuf.append(acl_nets[i].toString());
            sbuf.append(" ");
            sbuf.append(acl_masks[i].toString());
            sbuf.append("\n");
         }
      }
      else
      {
         sbuf.append("None\n");
      }

      sbuf.append("\n");

      return sbuf.toString();
   }

}
