/*
 * Holds an authentication method number, an ID and a secret as plain get/set properties; the
 * method defaults to 0 and both byte arrays stay null until set.
 */
package net.syralia.devconfig.config;

public class Auth8021x
{
   private static final int AUTH_DEFAULT_METHOD = 0;

   private int method = AUTH_DEFAULT_METHOD;

   private byte[] AuthID = null;

   private byte[] AuthSecret = null;

   public void setAuthMethod(int method)
   {
      this.method = method;
   }

   public int getAuthMethod()
   {
      return method;
   }

   /**
    * Stores the reference as given; no copy is made here.
    */
   public void setAuthID(byte[] ID)
   {
      AuthID = ID;
   }

   public byte[] getAuthID()
   {
      return AuthID;
   }

   public void setAuthSecret(byte[] Secret)
   {
      AuthSecret = Secret;
   }

   public byte[] getAuthSecret()
   {
      return AuthSecret;
   }

}
