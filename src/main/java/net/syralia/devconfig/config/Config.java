/*
 * Gathers every configuration item, builds a flat file-system image from them and reads one back.
 * The constructor creates each item and gives Security and Connections the same Identity. It then
 * lists the items in a fixed order and hands all of them one shared Version object, so the version
 * read from an image governs how the others read and write. buildImage and readImage wrap a
 * KFileSystem and delegate to the add and read methods. Those walk the list in order and rewrap
 * any failure with the item's name.
 */
package net.syralia.devconfig.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.syralia.devconfig.fs.KFileSystem;
import net.syralia.devconfig.fs.KFileSystemImageException;
import net.syralia.util.lang.StringUtil;
import net.syralia.util.lang.ThrowableUtil;

public class Config extends ConfigItem
{
   // The default size of the file system
   private static final int SIZE_DEFAULT = 65536;

   private Security security;

   private Identity identity;

   private ApplianceInterface applianceInterface;

   private TransparentSerial transparentSerial;

   private Firmware firmware;

   private NetworkProfiles networkProfiles;

   private KeepAlive keepAlive;

   private Version version;

   private Connections connections;

   private AccessControlList acl;

   private Application application;

   
   /**
    * Fixed order for writing, reading, printing and comparing the items.
    */
   private List configItems; // of ConfigItem

   public Config()
   {
      security = new Security();
      identity = new Identity();
      applianceInterface = new ApplianceInterface();
      transparentSerial = new TransparentSerial();
      firmware = new Firmware();
      networkProfiles = new NetworkProfiles();
      keepAlive = new KeepAlive();
      version = new Version();
      connections = new Connections();
      acl = new AccessControlList();
      application = new Application();
      
      security.setIdentity(identity);
      connections.setIdentity(identity);

      configItems = new ArrayList();
      configItems.add(security);
      configItems.add(identity);
      configItems.add(applianceInterface);
      configItems.add(transparentSerial);
      configItems.add(firmware);
      configItems.add(networkProfiles);
      configItems.add(keepAlive);
      configItems.add(version);
      configItems.add(connections);
      configItems.add(acl);
      configItems.add(application);

      // Version receives itself too. Every item checks the same instance, so a version change is
      // seen by all of them.
      for( Iterator iter = configItems.iterator(); iter.hasNext(); )
      {
         ConfigItem item = (ConfigItem) iter.next();
         item.setVersion(version);
      }
   }

   public Security getSecurity()
   {
      return security;
   }

   public Identity getIdentity()
   {
      return identity;
   }

   public ApplianceInterface getApplianceInterface()
   {
      return applianceInterface;
   }

   public TransparentSerial getTransparentSerial()
   {
      return transparentSerial;
   }

   public Firmware getFirmware()
   {
      return firmware;
   }

   public NetworkProfiles getNetworkProfiles()
   {
      return networkProfiles;
   }

   public Version getVersion()
   {
      return version;
   }

   public KeepAlive getKeepAlive()
   {
      return keepAlive;
   }

   public Connections getConnections()
   {
      return connections;
   }

   public AccessControlList getACL()
   {
      return acl;
   }

   public Application getApplication()
   {
      return application;
   }

   public byte[] buildImage() throws Exception
   {
      KFileSystem fileSys = new KFileSystem(SIZE_DEFAULT);

      addItemsToFileSys(fileSys);

      byte[] image = fileSys.getImage();
      return image;
   }

   /**
    * An image that KFileSystem rejects is reported as a plain Exception carrying its message;
    * other failures come from readItemsFromFileSys.
    */
   public void readImage(byte[] bytes) throws Exception
   {
      KFileSystem fileSys;
      try
      {
         fileSys = new KFileSystem(bytes);
      }
      catch( KFileSystemImageException e )
      {
         throw new Exception("Couldn't read image: " + e.getMessage());
      }

      readItemsFromFileSys(fileSys);
   }

   /**
    * The first item that fails stops the build. Its message is prefixed with the item name, or
    * ends with a period when the cause has no message.
    */
   void addItemsToFileSys(KFileSystem fileSys) throws Exception
   {
      for( Iterator iter = configItems.iterator(); iter.hasNext(); )
      {
         ConfigItem item = (ConfigItem) iter.next();
         try
         {
            item.addItemsToFileSys(fileSys);
         }
         catch( Exception e )
         {
            String msg =
               "There is a problem with the " + item.getName() + " information";
            String msg2 = e.getMessage();
            if( msg2 != null )
            {
               msg += ": " + msg2;
            }
            else
            {
               msg += ".";
            }
            throw new Exception(msg);
         }
      }
   }

   void readItemsFromFileSys(KFileSystem fileSys) throws Exception
   {
      // Version is read first so that items calling version.get() during their own read see the
      // image's value, not the default. It is read again in the loop below because it is also in
      // the list.
      try
      {
         version.readItemsFromFileSys(fileSys);
      }
      catch( Exception e )
      {
         String msg =
            "There is a problem with the version information:\n" +
            StringUtil.wrapWords(e.getMessage(), 70, "     ");
         throw new Exception(msg);
      }

      for( Iterator iter = configItems.iterator(); iter.hasNext(); )
      {
         ConfigItem item = (ConfigItem) iter.next();
         try
         {
            item.readItemsFromFileSys(fileSys);
         }
         catch( Exception e )
         {
            // Falls back to toString() when the exception has no message, so the wrapped text
            // never shows "null".
            String msg = e.getMessage();
            if( msg == null )
            {
               msg = e.toString();
            }

            // The message combines the item name, the loaded version number, the cause wrapped at
            // 70 columns and the full stack trace.
            msg =
               "There is a problem with the " + item.getName()
                  + " information in this version " + version.get()
                  + " configuration:\n"
                  + StringUtil.wrapWords(msg, 70, "     ") + "\n\nDetails:\n"
                  + ThrowableUtil.getStackTrace(e);
            throw new Exception(msg);
         }
      }

      
   }

   public String toString()
   {
      StringBuffer sb = new StringBuffer();

      sb.append("Config\n");
      sb.append("======\n");

      for( Iterator iter = configItems.iterator(); iter.hasNext(); )
      {
         ConfigItem item = (ConfigItem) iter.next();
         sb.append("\n");
         sb.append(item.getName());
         sb.append("\n");
         sb.append("----------------------------------------\n");
         sb.append(item.toString());
         sb.append("\n");
      }

      return sb.toString();
   }

   /**
    * List equality calls each item's equals in order. Items that do not override ConfigItem.equals
    * match any other ConfigItem.
    */
   public boolean equals(Object obj)
   {
      if( !(obj instanceof Config) )
      {
         return false;
      }

      Config a = this;
      Config b = (Config) obj;

      if( !a.configItems.equals(b.configItems) )
      {
         return false;
      }

      return true;
   }
}
