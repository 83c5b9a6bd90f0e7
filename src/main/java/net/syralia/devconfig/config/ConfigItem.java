/*
 * Base for each configuration section. It carries a display name and a shared Version, and
 * requires subclasses to write and read their data through a KFileSystem.
 */
package net.syralia.devconfig.config;

import net.syralia.devconfig.fs.KFileSystem;

public abstract class ConfigItem
{
   private String name;

   protected Version version;

   protected ConfigItem()
   {
      // do nothing
   }

   protected ConfigItem(String name)
   {
      this.name = name;
   }

   String getName()
   {
      return name;
   }

   public void setVersion(Version version)
   {
      this.version = version;
   }

   abstract void addItemsToFileSys(KFileSystem fileSys) throws Exception;

   abstract void readItemsFromFileSys(KFileSystem fileSys) throws Exception;

   /**
    * Any two ConfigItem instances compare equal here; only subclasses that override this compare
    * content.
    */
   public boolean equals(Object obj)
   {
      if( !(obj instanceof ConfigItem) )
      {
         return false;
      }

      return true;
   }
}
