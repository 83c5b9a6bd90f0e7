/*
 * Holds a PioObj assignment table and a pair of parallel interrupt bit masks, and stores them as
 * two optional files in a KFileSystem. The enable flags are not stored separately. A file is
 * written only while its feature is enabled, and on reading the presence of each file sets the
 * matching flag. Both storage methods act only when the shared version is 0 or less.
 */
package net.syralia.devconfig.config;

import net.syralia.devconfig.fs.KFileSystem;

public class ApplianceInterface extends ConfigItem
{
   /**
    * Single-bit masks for the device and host bit fields. All eight fit in one byte, which matches
    * the one byte each field gets in storage.
    */
   public static final int PARA_BIT_ATTN = 0x80;
   public static final int PARA_BIT_MAIL = 0x40;
   public static final int PARA_BIT_RRDY = 0x20;
   public static final int PARA_BIT_WRDY = 0x10;
   public static final int PARA_BIT_WEMT = 0x08;
   public static final int PARA_BIT_RUND = 0x04;
   public static final int PARA_BIT_WOVR = 0x02;
   public static final int PARA_BIT_ROVR = 0x01;

   private static final String PIO_FILENAME = "devpiodata";
   private static final String PARA_FILENAME = "devparadata";

   private PioObj pioAssigns[];

   private boolean pioEnable = false;
   private boolean paraEnable = false;

   private int paraDevIrq = 0;
   private int paraHostIrq = 0;

   public ApplianceInterface()
   {
      super("ApplianceInterface");
   }

   public boolean isPIOEnabled()
   {
      return pioEnable;
   }

   public void setPIOEnabled(boolean pioEnable)
   {
      this.pioEnable = pioEnable;
   }

   public PioObj[] getPIOAssigns()
   {
      return pioAssigns;
   }

   public void setPIOAssigns(PioObj assigns[])
   {
      this.pioAssigns = assigns;
   }

   public boolean isParallelEnabled()
   {
      return paraEnable;
   }

   public void setParallelEnabled(boolean paraEnable)
   {
      this.paraEnable = paraEnable;
   }

   public int getDeviceParallelIRQBits()
   {
      return paraDevIrq;
   }
   public void setDeviceParallelIRQBits(int bits)
   {
      paraDevIrq = bits;
   }

   public int getHostParallelIRQBits()
   {
      return paraHostIrq;
   }
   public void setHostParallelIRQBits(int bits)
   {
      paraHostIrq = bits;
   }

   /**
    * True when any bit of the given mask is set, so passing several ORed bits tests for at least
    * one of them.
    */
   public boolean isDeviceParallelBitSet(int bit)
   {
      return (paraDevIrq & bit) != 0;
   }
   /**
    * Sets or clears only the bits in bit and leaves the others unchanged; for example, clearing
    * PARA_BIT_ATTN from 0x81 leaves 0x01.
    */
   public void setDeviceParallelBit(int bit, boolean b)
   {
      if( b )
      {
         paraDevIrq |= bit;
      }
      else
      {
         paraDevIrq &= ~bit;
      }
   }
   public boolean isHostParallelBitSet(int bit)
   {
      return (paraHostIrq & bit) != 0;
   }
   public void setHostParallelBit(int bit, boolean b)
   {
      if( b )
      {
         paraHostIrq |= bit;
      }
      else
      {
         paraHostIrq &= ~bit;
      }
   }

   void addItemsToFileSys(KFileSystem fileSys) throws Exception
   {
      // Versions above 0 keep no appliance files, so nothing is written for them.
      if( version.get() > 0 )
      {
         return;
      }

      if( pioEnable )
      {
         // Enabled PIO with a null table writes no file, and that reads back as disabled.
         if( pioAssigns != null )
         {
            fileSys.putFile(PIO_FILENAME, PioObj.buildPioData(pioAssigns));
         }
      }
      if( paraEnable )
      {
         byte bytes[] = new byte[2];
         // Only the low 8 bits of each mask are stored.
         bytes[0] = (byte) paraDevIrq;
         bytes[1] = (byte) paraHostIrq;
         fileSys.putFile(PARA_FILENAME, bytes);
      }
   }

   void readItemsFromFileSys(KFileSystem fileSys)
   {
      if( version.get() > 0 )
      {
         return;
      }

      byte[] bytes = fileSys.getFile(PIO_FILENAME);
      if( bytes != null )
      {
         pioAssigns = PioObj.getPioObjs(bytes);
         pioEnable = true;
      }
      else
      {
         pioAssigns = null;
         pioEnable = false;
      }

      bytes = fileSys.getFile(PARA_FILENAME);
      if( bytes != null )
      {
         // Java bytes are signed, so a stored 0x80 reads back as -128. Bit 0x80 is still set in
         // that value, so the bit tests keep working. The file must hold at least two bytes.
         paraDevIrq = bytes[0];
         paraHostIrq = bytes[1];
         paraEnable = true;
      }
      else
      {
         paraDevIrq = 0;
         paraHostIrq = 0;
         paraEnable = false;
      }
   }

   /**
    * Returns an empty string.
    */
   public String toString()
   {
      StringBuffer sb = new StringBuffer();

      return sb.toString();
   }
}
