/*
 * Builds and splits service name strings in two shapes. A lookup name joins a prefix from the
 * string table, an optional folder, the service type and the service name with
 * JNDI_NAME_SEPARATOR. A fully qualified name joins folder, service and extension. The split
 * methods read those pieces back into a three-slot array of folder, service and extension. The
 * validate methods run names through checkChars and rewrap any failure in a CommonLogCode message.
 */
package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.CommonLogCode;

/**
 * Service Name Builder to build the full path of the given service name
 * based on a given folder
 */

public class ServiceNameBuilder {
   public static final String ESRI = "esri";

   public static final String SERVICES = "services";

   public static final String JNDI_NAME_SEPARATOR = "";
   
   public static final String CATALOG_SERVICE_JNDI_NAME = "esri/util/ServiceCatalog";
   public static final String CACHE_MANAGER_JNDI_NAME = "esri/util/CacheManager";

   private static final char[] ILLEGAL_SERVICE_CHARS = { };

   private static final char[] ILLEGAL_FOLDER_CHARS = { };

   // XOR-masked string table, decoded at class load
   private static final String[] STRINGS = {
      decode(""), decode(""), decode(""), decode(""), decode("")
   };

   /**
    * Same per-index XOR scheme as the other utility tables, but with its own five keys.
    */
   private static String decode(String s) {
      char[] chars = s.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int key;
         switch (i % 5) {
            case 0: key = 56; break;
            case 1: key = 13; break;
            case 2: key = 80; break;
            case 3: key = 97; break;
            default: key = 24; break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars).intern();
   }
    
    public static String getServiceLookupName(String rawFolderName, String serviceName, String serviceType) {
      // A null raw folder, or one matching the comparison string, becomes null so that no folder
      // segment is written; a null serviceType throws NullPointerException on the next line.
      String folderName = (rawFolderName == null || rawFolderName.equalsIgnoreCase("")) ||  rawFolderName.equalsIgnoreCase("") ? null : rawFolderName;
      // A type matching this table entry returns the catalog name and ignores the folder and
      // service name.
      if (serviceType.equalsIgnoreCase(STRINGS[1]))
         return getServiceCatalogName();
      
      StringBuilder fullServiceName = new StringBuilder(STRINGS[0]);
      // When a folder is present it is wrapped in separators, and the type segment then adds
      // another separator, so two separators end up adjacent.
      if (folderName != null) {
         fullServiceName.append(JNDI_NAME_SEPARATOR);
         fullServiceName.append(folderName);
         fullServiceName.append(JNDI_NAME_SEPARATOR);
      } 

      fullServiceName.append(JNDI_NAME_SEPARATOR);
      fullServiceName.append(serviceType.toString());
      fullServiceName.append(JNDI_NAME_SEPARATOR);
      fullServiceName.append(serviceName);

      return fullServiceName.toString();
   }

   public static String getServiceCatalogName() {
      return STRINGS[2];
   }

   public static String getCacheManagerName() {
      return STRINGS[4];
   }

   /**
    * Builds a full-qualified service name from the given name components 
    * @param folderName the folder name of the service, possibly null
    * @param serviceName the name of the service, not null
    * @param ext the extension of the service, possibly null
    * @return the full-qualified service name, never null
    */
   public static String buildFQServiceName(String folderName, String serviceName, String ext) {
      Args.checkForNull(serviceName);
      
      StringBuilder fullServiceName = new StringBuilder();

      if (folderName != null && !folderName.equals("") && !folderName.equals("")) {
         fullServiceName.append(folderName);
         fullServiceName.append("");
      } 

      fullServiceName.append(serviceName);

      if (ext != null && !ext.equals("")) {
         fullServiceName.append("");
         fullServiceName.append(ext);
      }

      return fullServiceName.toString();
   }
   
   /**
    * Same layout as buildFQServiceName but with no null check, so a null serviceName is appended
    * as the text "null".
    */
   public static String buildClassicFQServiceName(String folderName, String serviceName, String ext) {
      String fqsn="";
      if (folderName != null && !folderName.equals("") && !folderName.equals("")) {
         fqsn += folderName + "";
      } 
      fqsn += serviceName;
      if (ext != null && !ext.equals("")) {
         fqsn += "" + ext;
      }
      return fqsn;
   }
   
   public static String[] splitClassicFQServiceName(String fullServiceName) {
      String[] results = new String[3];
      // The split argument is treated as a regular expression; only an exact two-way split yields
      // an extension.
      String[] extSplit = fullServiceName.split(STRINGS[3]);
      if(extSplit.length==2){
         results[2] = extSplit[1]; // ext
      }
      String[] folderServiceSplit = extSplit[0].split(JNDI_NAME_SEPARATOR);
      // A folder is taken only when exactly two pieces result; otherwise the first piece is the
      // service and slot 0 stays null.
      if(folderServiceSplit.length==2){
         results[0] = folderServiceSplit[0]; // folder
         results[1] = folderServiceSplit[1]; // svc
      }else{
         results[1] = folderServiceSplit[0]; // svc
      }
      return results;
   } 
   
   public static String[] splitServiceLookupName(String lookupName) {
      String[] results = new String[3];
      String[] split = lookupName.split(JNDI_NAME_SEPARATOR);
      // Four pieces mean no folder and five mean a folder; with any other count all three slots
      // stay null.
      if(split.length==4){
         results[1] = split[3]; // svc
         results[2] = split[2]; // ext
      }
      if(split.length==5){
         results[0] = split[2]; // folder
         results[1] = split[4]; // svc
         results[2] = split[3]; // ext
      }
      return results;
   }
   
   public static void validateServiceName(String svcName) throws Exception{
      try{
         checkChars(svcName, ILLEGAL_SERVICE_CHARS);
      }catch(Exception e){
         // The inner message, such as the EMPTY_NAME text, becomes the parameter of
         // INVALID_SVC_NAME.
         throw new Exception(CommonLogCode.INVALID_SVC_NAME.params(e.getMessage()).message());
      }
   }

   public static void validateFolderName(String folderName) throws Exception{
      try{
         // A null folderName throws NullPointerException here, which the catch wraps like any
         // other failure, passing its possibly-null message.
         if(folderName.equalsIgnoreCase(""))
            return;
         checkChars(folderName, ILLEGAL_FOLDER_CHARS);
      }catch(Exception e){
         throw new Exception(CommonLogCode.INVALID_FOLDER_NAME.params(e.getMessage()).message());
      }
   }
   
   private static void checkChars(String name, char[] illegalChars) throws Exception{
      // Null and empty names are rejected before the scan; otherwise names are checked left to
      // right and the first char found in the illegal list is reported.
      if (name == null || name.length() == 0) {
         throw new Exception(CommonLogCode.EMPTY_NAME.message());
      }
      for(int i = 0; i < name.length(); i++) {
         char charAt = name.charAt(i);
         for(int k=0; k < illegalChars.length; k++) {
            if(illegalChars[k] == charAt){
               throw new Exception(CommonLogCode.ILLEGAL_CHAR_IN_NAME.params(illegalChars[k]).message());
            }
         }
      }
   }

}
