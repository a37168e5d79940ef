/*
 * Holds the constants shared by the DCD layer: the request names written into task lines, the file
 * locations under one storage root, and the Intent extra keys used when a request is handed to the
 * receiver app.
 */
package com.skt.dcdi;

public class DcdConstant
{
    /**
     * Each INVOKE_ name is the first field of a request line, written straight after the "#" by
     * the matching addTask_ method in DcdInterface.
     */
    final public static String INVOKE_APP_REG      = "APP_REG";
    final public static String INVOKE_CONTENT_UPDATE   = "CONTENT_UPDATE";
    final public static String INVOKE_SUBSCRIPTION = "SUBSCRIPTION";
    final public static String INVOKE_UNSUBSCRIPTION = "UNSUBSCRIPTION";
    final public static String INVOKE_UTR_REPORT   = "UTR_REPORT";
    
    
    final public static int DCD_COMMAND_REGISTER        = 0x01;
    final public static int DCD_COMMAND_SUBSCRIBE       = 0x02;
    final public static int DCD_COMMAND_CONTENT_UPDATE  = 0x03;
    final public static int DCD_COMMAND_UNSUBSCRIBE     = 0x04;
    final public static String DCD_COMMAND_KEY     = "DCD_COMMAND_KEY";
    final public static String DCD_REQUEST_KEY     = "DCD_REQUEST_KEY";
    
    
    /**
     * The trailing slash lets names be appended directly; fileConfigMgr and fileAppMgr are full
     * paths, while the three names below are fragments that callers join themselves.
     */
    final public static String rootPath = "/data/skaf/share/dcdf/";
    final public static String fileConfigMgr  = rootPath + "jconfig.dat";
    final public static String fileAppMgr     = rootPath + "jappmgr.dat";
    /**
     * fileChMgr follows "j" plus an aid, fileConMgr follows "j" plus a channel id, and fileErr
     * follows rootPath alone.
     */
    final public static String fileChMgr      = "_chmgr.dat";
    final public static String fileConMgr     = "_content.dat";
    final public static String fileErr        = "jerr.dat";
    

    final public static String JAVA_REQ = "com.skt.skaf.COL.JAVAReq";
    final public static String KEY_SERVICE = "SERVICE";
    /***********************
    * COL Constants
    ***********************/
   final static public String colResult = "com.skt.skaf.COL.Result";
   final static public String colReceiver = "com.skt.skaf.COL.RECEIVER";
   final static public String colRequester = "com.skt.skaf.COL.REQUESTER";
   final static public String colSkafResultAction ="com.skt.skaf.action.Result";
   final static public String colURI = "com.skt.skaf.COL.URI";
   final static public String colSessionID = "com.skt.skaf.COL.SessionID";   
   /**
    * Not a key: runTask puts the bytes of this string into both pouch extras.
    */
   final static public String colNullString = "com.skt.skaf.COL.none";
   final static public String colInPouch = "com.skt.skaf.COL.inPouch";
   final static public String colOutPouch = "com.skt.skaf.COL.outPouch";

   final public static String PROXY_TARGET = "com.skt.skaf.COL.ProxyTarget";
    
    
    
}
