/*
 * Builds a text batch of DCD requests, hands it to a fixed receiver app through an Activity
 * Intent, and answers state queries by reading files under DcdConstant.rootPath. A caller resets
 * the batch in reqParam with initiaizeTask, appends lines with the addTask_ methods, and sends
 * everything once with runTask, together with the session id set by setSessionId. The query
 * methods each read one whole file into a String and fall back to false, an empty string or 0 when
 * that file is missing or empty. Unsubscription reservations are marker files under jdbi/unsubs/:
 * setUnsubscripionReservation creates them, and a subscription task deletes them.
 */
package com.skt.dcdi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.ParcelFileDescriptor;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class DcdInterface
{
    /**
     * Accumulated request text, one "#...\r\n" line per addTask_ call; it stays null until
     * initiaizeTask runs, and while it is null the first appended line starts with "null".
     */
    private String reqParam;
    /**
     * Sent as the colSessionID extra; it is 0 unless setSessionId was called before runTask.
     */
    private int sessionId;
    
    public void setSessionId(int sessionId){
        this.sessionId = sessionId;
    }
    
    /**
     * Deletes dir depth first: files are deleted, subdirectories are handled by recursion, and dir
     * itself goes last.
     */
    private void removeDirectory(File dir)
    {
        if (dir == null) {
            return;
        }
        try{
            if (dir.isDirectory()) {
                // listFiles returns null when the listing fails; files.length then throws, the
                // catch below takes it, and dir itself is left in place.
                File[] files = dir.listFiles();
                int countSrc = files.length;
        
                for (int i = 0; i < countSrc; i++) {
                    if (files[i] != null) {
                        if (files[i].isDirectory()) {
                            removeDirectory(files[i]);
                        } else {
                            files[i].delete();
                        }
                    }
                }
            }
            // This runs after the children are gone, because File.delete does not remove a
            // directory that still has entries; when dir is a plain file it is simply deleted.
            dir.delete();
            } catch (Exception e) {
    
                e.printStackTrace();
            }
        }
        
        /**
         * Must be called before the first addTask_ call and again before each new batch, because
         * runTask never clears reqParam.
         */
        public int initiaizeTask()
        {    
            reqParam = "";
            return 0;
        }
        
       /**
        * Sends the whole batch in reqParam to the receiver package as one Activity start, with
        * myID as requester and serviceURI under the SERVICE key.
        */
       public int runTask(PackageManager pm, Context context, String myID, String serviceURI)
       {
           String strReceiver = "com.skt.skaf.Z000Z00028"; 
           
           
           byte[] uri_bytes = DcdConstant.colNullString.getBytes();            
           Intent requestIntent = null;
           
           //Retrieve RECEIVER's LaunchIntent
           if((strReceiver == null) || (pm == null)) {
               // strReceiver is a non-null constant, so this branch runs only when pm is null; the
               // Intent then names the package but no component.
               try {
                   requestIntent = new Intent();
                   requestIntent.setPackage(strReceiver);
               } catch (Exception e) {
                   e.printStackTrace();
                   return 0;
               }        
           } else {
               try {
                   // Returns the receiver's launcher Activity when the package is installed and
                   // has one; otherwise the result is null, and the fallback below targets the
                   // package only.
                   requestIntent = pm.getLaunchIntentForPackage(strReceiver);
               } catch (Exception e) {
                   e.printStackTrace();
               }
    
           if(requestIntent == null) { 
               try {
                   requestIntent = new Intent();
                   // Intent just for sending Intent to RECEIVER
                   requestIntent.setPackage(strReceiver);
               } catch (Exception e) {
                   e.printStackTrace();
                   return 0;
               }
           } 
        }
    
           try {
               //Set Action and Flags for Intent
               requestIntent.setAction(Intent.ACTION_VIEW); 
               // NEW_TASK lets startActivity work from a Context that is not an Activity;
               // CLEAR_TOP with SINGLE_TOP reuses a running instance of the target rather than
               // stacking a new one.
               requestIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);
               requestIntent.putExtra(DcdConstant.colSessionID, sessionId );
               requestIntent.putExtra(DcdConstant.colRequester, myID);
               // The batched request lines travel as bytes under the URI key; they stay in
               // reqParam afterwards, so a later runTask without initiaizeTask sends them again.
               requestIntent.putExtra(DcdConstant.colURI, reqParam.getBytes());
               requestIntent.putExtra(DcdConstant.colInPouch, uri_bytes); 
               requestIntent.putExtra(DcdConstant.colOutPouch, uri_bytes);
               requestIntent.putExtra(DcdConstant.JAVA_REQ, 1);
               requestIntent.putExtra(DcdConstant.KEY_SERVICE, serviceURI );
                      
               // Any failure here, including no Activity matching the Intent, is only printed;
               // runTask returns 0 on every path, so its result does not signal success.
               context.startActivity(requestIntent);
           } catch (Exception e) {
               e.printStackTrace();
           }
           return 0;  
       }     
       
       /**
        * Appends one registration line; for example aid "A1", aname "News", packagename "p.q" and
        * bDrawUI true give "#APP_REG;A1;News;1;p.q;\r\n". Nothing is sent until runTask.
        */
       public int addTask_ApplicationRegistration(String aid, String aname, String packagename, boolean bDrawUI) 
       {
           String cmd = "#";
           
           cmd += DcdConstant.INVOKE_APP_REG;
           cmd += ";";
           cmd += aid;
           cmd += ";";
           cmd += aname;
           cmd += ";";
           if(bDrawUI == true) {
               cmd += "1";
           } else {
               cmd += "0";
           }
           cmd += ";";
           cmd += packagename;
           cmd += ";";
           cmd += "\r\n";
           
           
           reqParam += cmd;
           
          
           return 0;
       }
       
       /**
        * Appends a line such as "#SUBSCRIPTION;A1;5;0;;\r\n" for aid "A1", cid 5 and bDrawUI
        * false; the fifth field is left empty.
        */
       public int addTask_ChannelSubscription(String aid, int cid, boolean bDrawUI)
       {
           String cmd = "#";
           
           cmd += DcdConstant.INVOKE_SUBSCRIPTION;
           cmd += ";";
           cmd += aid;
           cmd += ";";
           cmd += cid;
           cmd += ";";
           if(bDrawUI == true) {
               cmd += "1";
           } else {
               cmd += "0";
           }
           cmd += ";";
           cmd += ";";
           cmd += "\r\n";     
           
           reqParam += cmd;   
           // Subscribing cancels any pending unsubscription reservation for the same aid and
           // channel by deleting its marker file at once, before the batch is sent.
           removeUnsubscriptionReservation(aid, cid);
           
           return 0;
       }
       
       /**
        * Only the first ccount entries of cids are written, so ccount must not exceed cids.length;
        * each id is followed by a comma, as in cids {3,7} with ccount 2 giving
        * "#CONTENT_UPDATE;A1;3,7,;1;;\r\n". With ccount 0 the id field is empty.
        */
       public int addTask_ContentUpdate(String aid, int[] cids, int ccount, boolean bDrawUI)
       {
           String cmd = "#";
           
           cmd += DcdConstant.INVOKE_CONTENT_UPDATE;
           cmd += ";";
           cmd += aid;
           cmd += ";";
           for(int i=0;i<ccount;i++) {
               cmd +=cids[i];
               cmd += ",";
           }
      
           cmd += ";";
           if(bDrawUI == true) {
               cmd += "1";
           } else {
               cmd += "0";
           }
           cmd += ";";
           cmd += ";";
           cmd += "\r\n";
           
           reqParam += cmd;
                  
           return 0;
       }
       
       /**
        * Appends the line only; it neither creates nor removes a reservation marker file.
        */
       public int addTask_ChannelUnsubscription(String aid, int cid, boolean bDrawUI)
       {
           String cmd = "#";
           
           cmd += DcdConstant.INVOKE_UNSUBSCRIPTION;
           cmd += ";";
           cmd += aid;
           cmd += ";";
           cmd += cid;
           cmd += ";";
           if(bDrawUI == true) {
               cmd += "1";
           } else {
               cmd += "0";
           }
           cmd += ";";
           cmd += ";";
           cmd += "\r\n";
           
           reqParam += cmd;
         
           return 0;
       }
       
       /**
        * Appends filedata to filepath, creating the file when absent, so repeated calls add to the
        * existing content rather than replace it; returns 0 on success and -1 on an IOException.
        */
       public int saveDcdInfo(String filepath, byte[] filedata)
       {
           FileOutputStream fout = null;
           try { 
               ParcelFileDescriptor pfd;
               // readable by the DCD client, another app; only this app writes it
               pfd = ParcelFileDescriptor.open(new File(filepath) , 
                       ParcelFileDescriptor.MODE_WORLD_READABLE |
                       ParcelFileDescriptor.MODE_READ_WRITE |
                       ParcelFileDescriptor.MODE_APPEND |
                       ParcelFileDescriptor.MODE_CREATE);
   
               // Closing this stream also closes pfd, so the close in finally releases the
               // descriptor too.
               fout = new ParcelFileDescriptor.AutoCloseOutputStream(pfd);
               
               fout.write(filedata, 0, filedata.length);
               fout.flush();
           } catch (IOException e) {
               e.printStackTrace();
               // Also reached when open fails, since its FileNotFoundException is an IOException;
               // fout is still null then, so finally has nothing to close.
               return -1;
           } finally {
               try {
                   if (fout != null) fout.close();
               } catch (IOException e) {
                   e.printStackTrace();
               }
           }
           
           return 0;
       }
       
       /**
        * Returns the line-1 number, or null when the service lookup throws or the device reports
        * no number.
        */
       private static String getPhoneNumber(Context context) {
           String phoneNumber = null;
          try {
               TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
               phoneNumber = manager.getLine1Number();
          }catch (Exception e) {
               e.printStackTrace();
          } 
          
           return phoneNumber;
       }
       
       /**
        * Wipes all stored DCD data when the config file does not mention this device's line-1
        * number; it returns without touching anything when the number cannot be read.
        */
       private void checkPhoneRegistered(Context context) 
       {
           String phoneNumber =null;
           try {
               TelephonyManager manager = 
                  (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
              phoneNumber = manager.getLine1Number();
           }catch (Exception e) {
              e.printStackTrace();
              return ;
           } 
           if (phoneNumber == null) {
               return ;
           }
          
           
           try {   
               File file = new File(DcdConstant.fileConfigMgr);
               
              if(file.exists()== true) {
                  // The config file is read in one buffer sized by its length, and a missing or
                  // empty file leaves the storage as it is.
                  int fileSize = (int)file.length();
               
                  if(fileSize != 0) {
                   
                      byte[] data = new byte[fileSize];
                   
                      FileInputStream fin = new FileInputStream(file);
                      fin.read(data, 0, fileSize);
                      fin.close();
                   
                      String contents = new String(data,0,data.length);   
                      if( contents.contains(phoneNumber) == false) {
                          // if contents not contains phoneNumber, remove all directory
                          removeDirectory(new File(DcdConstant.rootPath));
                      }
                  }
              }
           } catch (IOException e) {
               e.printStackTrace();
           }
           
          
           return  ;
       }
       
       /**
        * Runs the phone check first, so a wipe done there makes this method return false;
        * otherwise it reports whether aid occurs in the application list file.
        */
       public boolean isRegisterApplication(Context context, String aid) 
       {    	
       	 
    	 
    	checkPhoneRegistered(context);
    	 
           try 
           {   
               File file = new File(DcdConstant.fileAppMgr);
               
              if(file.exists()== false) {
                  return false;
              }
              
              int fileSize = (int)file.length();
          
              if(fileSize == 0) {
                  return false;
              }
                      
              byte[] data = new byte[fileSize];
              
              FileInputStream fin = new FileInputStream(file);
              fin.read(data, 0, fileSize);
              fin.close();
                      
              String contents = new String(data,0,data.length);   
              // Plain substring test over the whole file text, with no field boundaries.
              if( contents.contains(aid) == true) {
                  return true;
              } else {
                  return false;
              }
           } catch (IOException e) {
               e.printStackTrace();
           }
           
           return  false;
       }    
       
       /**
        * The file is per application: aid "A1" reads rootPath + "jA1_chmgr.dat", and a missing or
        * empty file means not subscribed.
        */
       public boolean isSubscribedChannel(String aid, int cid) 
       {    	
           try 
           {   
     
               String filename = DcdConstant.rootPath+"j"+aid+DcdConstant.fileChMgr;
               File file = new File(filename);
               
              if(file.exists()== false) {
                  return false;
              }
              
              int fileSize = (int)file.length();
          
              if(fileSize == 0) {
                  return false;
              }
                      
              byte[] data = new byte[fileSize];
              
              FileInputStream fin = new FileInputStream(file);
              fin.read(data, 0, fileSize);
              fin.close();
                      
              // Splitting on runs of non-digits, "ch:3,12" yields "", "3" and "12"; the leading
              // empty token never equals a cid, so cid 12 gives true.
              String contents = new String(data,0,data.length);   
              // whole channel ids only: 12 does not stand for 1
              if( Arrays.asList(contents.split("\\D+")).contains(String.valueOf(cid)) == true) {
                  return true;
              } else {
                  return false;
              }
           } catch (IOException e) {
               e.printStackTrace();
           }
           
           return  false;
       }    
       
       /**
        * The file is chosen by cid alone, so cid 5 reads rootPath + "j5_content.dat"; the whole
        * text is returned unparsed, or "" when missing, empty or unreadable.
        */
       public String getLastContentId(String aid, int cid) 
       {    	
           try 
           {   
               String filename = DcdConstant.rootPath+"j"+cid+DcdConstant.fileConMgr;
               File file = new File(filename);
               
              if(file.exists()== false) {
                  return "";
              }
              
              int fileSize = (int)file.length();
          
              if(fileSize == 0) {
                  return "";
              }
                      
              byte[] data = new byte[fileSize];
              
              FileInputStream fin = new FileInputStream(file);
              fin.read(data, 0, fileSize);
              fin.close();
                      
              String contents = new String(data,0,data.length);   
              return contents;
           } catch (IOException e) {
               e.printStackTrace();
           }
           
           return  "";
       }    
       
       /**
        * Reads rootPath + "j" + cid + "_date.dat" whole, for example "j5_date.dat" for cid 5, and
        * returns it as is, or "" when missing, empty or unreadable.
        */
       public String getLastUpdateDate(int cid) 
       {    	
           try 
           {   
               String filename = DcdConstant.rootPath+"j"+cid+"_date.dat";
               File file = new File(filename);
               
              if(file.exists()== false) {
                  return "";
              }
              
              int fileSize = (int)file.length();
          
              if(fileSize == 0) {
                  return "";
              }
                      
              byte[] data = new byte[fileSize];
              
              FileInputStream fin = new FileInputStream(file);
              fin.read(data, 0, fileSize);
              fin.close();
                      
              String contents = new String(data,0,data.length);   
              return contents;
           } catch (IOException e) {
               e.printStackTrace();
           }
           
           return  "";
       }    
       
       /**
        * The reservation is the existence of rootPath + "jdbi/unsubs/" + aid + "_" + cid; this
        * deletes it if present and returns 0 in every case.
        */
       public int removeUnsubscriptionReservation(String aid, int cid)
       {
           String filename = DcdConstant.rootPath+"jdbi/unsubs/"+aid+"_"+cid;
           
           File file = new File(filename);
          
           if(file.exists() == true) {
               file.delete();
           }
           
           return 0;
       }
       
       /**
        * Creates the same marker file that removeUnsubscriptionReservation deletes, returning 0 at
        * once when it already exists.
        */
       public int setUnsubscripionReservation(String aid, int cid)
       {
           try{
               // nothing to do if the reservation already exists
               String filename = DcdConstant.rootPath+"jdbi/unsubs/"+aid+"_"+cid;
               File file = new File(filename);    
               if(file.exists() == true) {
                   return 0;
               }
               String strval = "0";    
                byte[] filedata = strval.getBytes();
                if(filedata != null) {
                   // The marker holds "0" and is written through saveDcdInfo, so the result is 0
                   // on success and -1 when the file cannot be opened or written.
                   return saveDcdInfo(filename, filedata);
                } else {
                  return -1;
                }
           }catch (Exception e) {
              e.printStackTrace();
          }    
          
          return -1;
       }
       
       /**
        * Lower-case hex left-padded with zeros to four digits: 26 gives "1a" and then "001a".
        * Values above 0xffff keep all their digits, since zerocount is then negative and the loop
        * adds nothing.
        */
       private String intToHexString(int cid)
       {
           String strval="";
           
           strval = Integer.toHexString(cid);
           int zerocount = 4 - strval.length();
           String prezero = "";
           
           for(int i = 0 ; i < zerocount ;i++) {
               prezero += "0";
           }
           
           strval  = prezero+strval;
           return strval;
       }
       
       /**
        * Builds, without checking that it exists, the path of a content file from the channel's
        * four-digit hex folder; cid 26 with contentID "abc" gives rootPath + "cn/001a/abc.dcd". It
        * returns "" unless cid is positive and contentID is non-empty.
        */
       public String getContentPath(String aid, int cid, String contentID ) 
       {    	
               if((cid > 0) && (contentID.length() != 0)) {
                   // DO NOTHING
               } else {
                   return "";
               }
               
               // 1. Channel-DIR
               String dir = DcdConstant.rootPath+"cn/";
               dir += intToHexString(cid);
               
               // 2. contentID
               dir += "/"+contentID+".dcd";
               
               return dir;
       }    
       
       /**
        * Reads the error code from a fixed-width record in jerr.dat and returns 0 when the file is
        * missing, empty or unreadable.
        */
       public int getErrorCode() 
       {    	
           try 
           {   
               String filename = DcdConstant.rootPath+DcdConstant.fileErr;   
               
               File file = new File(filename);
               
              if(file.exists()== false) {
                  return 0;
              }
             
              int fileSize = (int)file.length();
          
               
              if(fileSize == 0) {
                  return 0;
              }                   
              byte[] data = new byte[fileSize];
              
              FileInputStream fin = new FileInputStream(file);
              fin.read(data, 0, fileSize);
              fin.close();
                      
              String contents = new String(data,0,data.length);   
              // The error code sits in the ten characters at positions 11 to 20, after the task
              // code and one separating character, so the file must hold at least 21 characters.
              String errCode = contents.substring(11, 21);
              
              int intval = Integer.valueOf(errCode);
              
              return intval;
           } catch (IOException e) {
               e.printStackTrace();
           }
           
           return  0;
       }    
       
       
       /**
        * Reads the task code from the first ten characters of the same jerr.dat record that
        * getErrorCode parses, with the same 0 fallbacks.
        */
       public int getErrorTaskCode() 
       {    	
           try 
           {   
               String filename = DcdConstant.rootPath+DcdConstant.fileErr;   
               
               File file = new File(filename);
               
              if(file.exists()== false) {
                  return 0;
              }
              
              int fileSize = (int)file.length();
                        
              if(fileSize == 0) {
                  return 0;
              }   
              
              byte[] data = new byte[fileSize];
              
              FileInputStream fin = new FileInputStream(file);
              fin.read(data, 0, fileSize);
              fin.close();
                      
              String contents = new String(data,0,data.length);   
              String errTask = contents.substring(0, 10);
              int intval = Integer.valueOf(errTask);
             
              return intval;
           } catch (IOException e) {
               e.printStackTrace();
           }
           
           return  0;
       }    
}
