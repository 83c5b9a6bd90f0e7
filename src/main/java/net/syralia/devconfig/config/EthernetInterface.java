/*
 * Describes an Ethernet network interface with DHCP or static addressing, a driver type and an
 * optional MAC address. It can be built from a NetData element and turns itself back into a list
 * of NetDataElements after checking its settings. It also stores the DHCP flag and MAC address as
 * small files in a KFileSystem. The static address, mask and inherited elements come from
 * NetworkInterface.
 */
package net.syralia.devconfig.config;

import java.util.ArrayList;
import java.util.List;

import net.syralia.devconfig.fs.KFileSystem;
import net.syralia.util.net.EtherAddress;
import net.syralia.util.net.IPAddress;

public class EthernetInterface extends NetworkInterface
{
   public static final String LABEL = "ethernet";

   /**
    * Driver codes are the values read from and written to the element's Dprotoc field; 0 means no
    * driver chosen.
    */
   public static final int DRIVER_PICO = 3;

   public static final int DRIVER_N186 = 1;

   /**
    * (Resource) name for the Ethernet interface.
    */
   private static final String ETHERNET_NAME = "eth";

   private static final IPAddress EMPTY_IPADDRESS = new IPAddress("0.0.0.0");

   private static final String DHCP_FILENAME = "useDHCP";

   private static final String MAC_FILENAME = "mac";

   private boolean useDHCP;

   private EtherAddress macAddress;

   private int driverType;

   public EthernetInterface()
   {
      super(ETHERNET_NAME);
      useDHCP = true;
      driverType = 0;
   }

   public EthernetInterface(NetData netData, NetDataElement mainElement)
   {
      super(netData, mainElement);

      // Only the PICO driver takes its MAC address from the element.
      driverType = mainElement.getDprotoc();

      if( driverType == DRIVER_PICO )
      {
         macAddress = new EtherAddress(mainElement.getEaddr());
      }

      // If there's no IP address set, then the interface is set for
      // UseDHCP
      if( useDHCP = (EMPTY_IPADDRESS.equals(getIPAddress())) )
      {
         /*
          * If useDHCP is true then netmask and iaddr should be null.
          */
         setIPAddress(null);
         setNetMask(null);
      }
   }
   
   public String getLabel() {
	   return LABEL;
   }


   public void setUseDHCP(boolean useDHCP)
   {
      this.useDHCP = useDHCP;
   }

   public boolean isUseDHCP()
   {
      return useDHCP;
   }

   public EtherAddress getMacAddr()
   {
      return macAddress;
   }

   public void setMacAddr(EtherAddress macAddress)
   {
      this.macAddress = macAddress;
   }

   public int getDriverType()
   {
      return driverType;
   }

   public void setDriverType(int driverType)
   {
      this.driverType = driverType;
   }

   /**
    * Gets the list of NetDataElements for this interface. For Ethernet this
    * includes the interface, plus the inherited elements if DHCP is not set.
    */
   public List getNetDataElements() throws Exception
   {
      // Verification runs first, so an invalid setup throws before any element is built.
      verifySettings();

      List list = new ArrayList();
      // The interface element comes first, and the inherited elements are added only for static
      // addressing.
      list.add(setInterfaceNetDataElement(new NetDataElement()));

      if( !useDHCP )
      {
         list.addAll(super.getNetDataElements());
      }

      return list;
   }

   protected NetDataElement setInterfaceNetDataElement(NetDataElement element)
   {
      element.setName("loc");
      element.setPname(getName());

      // With DHCP the element carries EMPTY_IADDR for both address and mask.
      if( useDHCP )
      {
         element.setIaddr(NetDataElement.EMPTY_IADDR);
         element.setImask(NetDataElement.EMPTY_IADDR);
      }
      else
      {
         // Static mode copies the parent's mask and address bytes into the element.
         element.setImask(getNetMask().getBytes());
         element.setIaddr(getIPAddress().getBytes());
      }

      element.setLprotoc(NetDataElement.LPROTOC_ETHERNET);
      element.setDprotoc(driverType);

      if( driverType == DRIVER_PICO )
      {
         element.setEaddr(macAddress.getBytes());
      }

      // Every Ethernet element gets this same fixed parameter string.
      element.setParams("IRNO=12 PORT=0x200");

      return element;
   }

   void verifySettings() throws Exception
   {
      try
      {
         verifySettingsHelper();
      }
      catch( Exception e )
      {
         // Prefixes any failure so the message reads "Ethernet interface:" followed by the cause
         // on the next line.
         throw new Exception("Ethernet interface:\n" + e.getMessage());
      }
   }

   private void verifySettingsHelper() throws Exception
   {
      if( !useDHCP )
      {
         try
         {
            super.verifySettings();
         }
         catch( Exception e )
         {
            throw new Exception("DHCP is off but " + e.getMessage());
         }
      }

      // Driver 0 is rejected, N186 must have no MAC and PICO must have one; any other code passes
      // unchecked.
      switch( driverType )
      {
         case 0:// by default, no driver is set.
            throw new Exception("Driver type not specified.");

         case DRIVER_N186:
            if( macAddress != null )
            {
               throw new Exception(
                  "MAC Address set for Net186 driver."
                     + " (Address is hardcoded into board.)");
            }
            break;
         case DRIVER_PICO:
            if( macAddress == null )
            {
               throw new Exception("MAC Address not set for PicoMAC driver.");
            }
            break;
         default:
      }
   }

   void addItemsToFileSys(KFileSystem fileSys) throws Exception
   {
      if( isUseDHCP() )
      {
         // DHCP is stored as the presence of a one-byte file, and its contents are never read.
         fileSys.putFile(DHCP_FILENAME, new byte[1]);
      }
      if( macAddress != null )
      {
         fileSys.putFile(MAC_FILENAME, macAddress.getBytes());
      }
   }

   void readItemsFromFileSys(KFileSystem fileSys)
   {
      // A missing file means static addressing.
      setUseDHCP(fileSys.getFile(DHCP_FILENAME) != null);

      byte[] mac = fileSys.getFile(MAC_FILENAME);
      // A missing MAC file leaves any existing MAC unchanged.
      if( mac != null )
      {
         setMacAddr(new EtherAddress(mac));
      }
   }

   public String toString()
   {
      StringBuffer sb = new StringBuffer();

      // Returns only a fixed marker text.
      sb.append("// EthernetInterface");

      return sb.toString();
   }
}
