/*
 * Keeps a map of named byte-array parameters and stores each one as its own file in a KFileSystem,
 * named with the "asp:" prefix plus the parameter name. Reading clears the map and rebuilds it
 * from every file carrying that prefix, so files written by other items are ignored. Values sit in
 * the map wrapped in the inner Value class.
 */
package net.syralia.devconfig.config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.syralia.devconfig.fs.KFileSystem;

public class Application extends ConfigItem
{
   private static final String FILENAME_PREFIX = "asp:";

   // Map String -> Value
   private Map params;

   public Application()
   {
      super("Application");
      params = new HashMap();
   }

   protected Application(KFileSystem fileSys) throws Exception
   {
      super("Application");
      params = new HashMap();
      readItemsFromFileSys(fileSys);
   }

   /**
    * Gets the parameter with the specified name.  Returns null if the name
    * doesn't exist.
    */
   public byte[] getParam(String name)
   {
      Value val = (Value) params.get(name);
      if( val == null )
      {
         return null;
      }

      return val.getBytes();
   }

   /**
    * Iterates map entries whose values are Value objects, not byte arrays, so callers must call
    * getBytes() on them. HashMap iteration order is unspecified.
    */
   public Iterator iterator()
   {
      return params.entrySet().iterator();
   }

   /**
    * Both arguments are required, and putting an existing name replaces its value.
    */
   public void putParam(String name, byte[] value)
   {
      if( name == null )
      {
         throw new IllegalArgumentException("Name must not be null.");
      }
      else if( value == null )
      {
         throw new IllegalArgumentException("Value must not be null.");
      }

      Value val = new Value(value);
      params.put(name, val);
   }

   public void removeParam(String name)
   {
      try
      {
         params.remove(name);
      }
      catch( Exception e )
      {
         throw new IllegalArgumentException("Name must not be null.");
      }
   }

   public void addItemsToFileSys(KFileSystem fileSys) throws Exception
   {
      for( Iterator iter = params.entrySet().iterator(); iter.hasNext(); )
      {
         Map.Entry entry = (Map.Entry) iter.next();
         String name = (String) entry.getKey();
         byte[] value = ((Value) entry.getValue()).getBytes();

         fileSys.putFile(FILENAME_PREFIX + name, value);
      }
   }

   public void readItemsFromFileSys(KFileSystem fileSys) throws Exception
   {
      byte[][] fileNames = fileSys.getFileNames();
      // Clearing first drops parameters whose files are no longer in the image.
      params.clear();
      for( int i = 0; i < fileNames.length; i++ )
      {
         // File names are decoded with the platform default charset. Only names starting with the
         // prefix are taken, and the prefix is removed to form the key.
         String fileName = new String(fileNames[i]);
         if( fileName.startsWith(FILENAME_PREFIX) )
         {
            params.put(
               fileName.substring(FILENAME_PREFIX.length()),
               new Value(fileSys.getFile(fileName)));
         }
      }
   }

   public String toString()
   {
      StringBuffer buf = new StringBuffer();

      for( Iterator iter = params.entrySet().iterator(); iter.hasNext(); )
      {
         Map.Entry entry = (Map.Entry) iter.next();
         String name = (String) entry.getKey();
         Value value = (Value) entry.getValue();

         // Each value is shown as text in the platform default charset, whatever bytes it holds.
         String val = new String(value.getBytes());

         buf.append(name);
         buf.append(": ");
         buf.append(val);
         buf.append("\n");
      }

      return buf.toString();
   }
   
   /**
    * Returns a newline followed by each parameter name on its own line.
    */
   public String getASPnames()
   {
	  StringBuffer buf = new StringBuffer();
      buf.append("\n");
	  
	  for( Iterator iter = params.entrySet().iterator(); iter.hasNext(); )
      {
         Map.Entry entry = (Map.Entry) iter.next();
         String name = (String) entry.getKey();

         buf.append(name);
         buf.append("\n");
      }

      return buf.toString();
  }

   /**
    * Wraps a byte array by reference, so getBytes returns the same array held here.
    */
   class Value
   {
      public byte[] data;

      public Value(byte[] data)
      {
         this.data = data;
      }

      public byte[] getBytes()
      {
         return data;
      }
   }
}
