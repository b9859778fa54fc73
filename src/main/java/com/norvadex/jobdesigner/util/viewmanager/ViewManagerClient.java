/*
 * Sends one request to a TCP server and reads back one response, each framed as a 4-byte
 * big-endian length followed by the body, with optional translation between ASCII and EBCDIC.
 * Settings come from command-line switches or constructor arguments and are held in fields. run()
 * connects, checks the socket, sends and receives, retrying on failure, and stores the reply for
 * isResponseAvailable() and response(). A response can exist only after run() has completed a
 * successful exchange, and when a copybook file is set the reply is also logged as XML through
 * ViewData.
 */
package com.norvadex.jobdesigner.util.viewmanager;

import com.norvadex.jobdesigner.util.JUtil;
import com.norvadex.jobdesigner.util.Logger;
import com.norvadex.jobdesigner.util.viewmanager.viewdata.EbcdicTranslator;
import com.norvadex.jobdesigner.util.viewmanager.viewdata.ViewData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;

public class ViewManagerClient {

   protected String _serverName = null;
   protected int _iPortNumber;
   /**
    * Upper bound on connection attempts made by run(), although at least one attempt is always
    * made.
    */
   protected int _iRetry;
   /**
    * Pause between attempts in milliseconds; both constructors convert seconds to milliseconds
    * before storing it.
    */
   protected int _iRetryTime;
   protected boolean _bResponseAvailable;
   protected boolean _bEbcdic;
   protected int _iVerboseLevel;
   /**
    * Read timeout in milliseconds handed to setSoTimeout, where 0 means wait without limit.
    */
   protected int _iSockTimeout;

   protected String _requestData = null;
   protected String _responseData = null;
   /**
    * Only the command-line constructor sets this copybook path; when it stays null, recv skips the
    * XML logging.
    */
   private String _copyBookFilename = null;

   // Main
   // java ViewManagerClient -s host -p port -d requestDataOrfileName
   public static void main(String[] args) {
      // usage() returns true when help is asked for or no -d switch is present, so nothing is sent
      // in those cases.
      if (usage(args)) System.exit(0);
      new ViewManagerClient(args).run();
   }

   // usage
   public static boolean usage(String[] args) {
      boolean bUsage = false;

      // A missing -d counts as a help request because the client has nothing to send without
      // request data.
      if (args.length == 0 ||
      	  getArgValue(args,"-?") != null ||
          getArgValue(args,"-h") != null ||
          getArgValue(args,"-d") == null) {

         System.out.println("\nUsage:    java ViewManagerClient [-options]\n");
         System.out.println("where options include:\n");
         System.out.println("  -? | -h[elp]                          print this help message");
         System.out.println("  -s[erver name]                        default: localhost");
         System.out.println("  -p[ort number]                        default: 999 ");
         System.out.println("  -e[bcdic] [yes|no]      default: yes  enable or disable ebcdic data format");
         System.out.println("  -v[erbose level] [0-4]  default: 1    set verbose output level");
         System.out.println("  -t[imeout on socket in seconds] [0]   default: 0.000 - infinity");
         System.out.println("  -r[etry connection] [1] default: 1    number of times to retry the connection");
         System.out.println("  -rt[retry time in seconds][1] def: 1  waiting time of connection retries");
         System.out.println("  -d[ata for request] \"data\"            stream data or a file contains data");
         System.out.println("  -x[mlfilename]                        of response copybook (optional) ");
         System.out.println("\nExample 1: ");
         System.out.println("   java ViewManagerClient -d \"test data\"");
         System.out.println("\nExample 2: ");
         System.out.println("   java ViewManagerClient -s localhost -p 4000 -e yes -v 1 -t 0.05 -rt 0.5 -d \"test data\"");
         System.out.println("\nExample 2: ");
         System.out.println("   java ViewManagerClient -s localhost -p 4100 -e yes -d xml\\fast1043.req -x xml\\fast1043-response.xml");


         bUsage = true;
      }
      return(bUsage);
   }

   // getArgValue
   public static String getArgValue(String[] args, String sKey) {
      String sValue = null;

      // Keys match case-insensitively as prefixes, so "-server host" is found by key "-s", and the
      // first match wins; the value is always the following argument.
      if (args.length > 0 && sKey.length() > 0) {
      	 int iKeyLength = sKey.length();
         for (int ix=0; ix < args.length; ix++) {
            // Any argument starting with -? or -h overrides the lookup and returns "-h" whatever
            // key was asked for, which is how usage() detects help.
            if (args[ix].regionMatches(true, 0, "-?", 0, 2) ||
                args[ix].regionMatches(true, 0, "-h", 0, 2)) {
               sValue = "-h";
               // Setting ix past the end stops the loop after the first hit.
               ix = args.length+1;
            }
            else if (args[ix].regionMatches(true, 0, sKey, 0, iKeyLength)) {
               // A key given as the last argument has no value, so the search keeps going and may
               // return null.
               ix = ix + 1 ;
               if (ix < args.length) {
                  sValue = args[ix];
                  ix = args.length+1;
               }
            }
         }
      }
      return(sValue);
   }

   /**
    * Starts from the defaults below, overrides each one whose switch is present and parses, and
    * then copies the results into the fields; a value that does not parse leaves its default.
    */
   public ViewManagerClient(String[] args) {
      String sServerName = "localhost";
      int iPortNumber = 999;
      int iRetry = 1;
      int iRetryTime = 1000;
      boolean bResponseAvailable = false;
      boolean bEbcdic = true;
      int iVerboseLevel = 1;
      int iTimeOut = 0;

      String sRequestData = null;

      String arg = null;

      if ((arg=getArgValue(args,"-s"))!=null) {
         sServerName = arg;
      }
      if ((arg=getArgValue(args,"-p"))!=null) {
         if (JUtil.isInt(arg)) {
            iPortNumber = JUtil.toInt(arg);
         }
      }
      if ((arg=getArgValue(args,"-e"))!=null) {
         // Only a value beginning with "no", in any case, turns EBCDIC off; any other value keeps
         // it on.
         if (arg.regionMatches(true, 0, "no", 0, 2)) {
            bEbcdic = false;
         }
      }
      if ((arg=getArgValue(args,"-v"))!=null) {
         if (JUtil.isInt(arg)) {
            iVerboseLevel = JUtil.toInt(arg);
         }
      }
      if ((arg=getArgValue(args,"-t"))!=null) {
         // A negative timeout is turned into 1 ms rather than rejected.
         if (arg.charAt(0) == '-') {
            iTimeOut = 1;
         }
         else if (JUtil.isInt(arg) || JUtil.isDouble(arg)) {
            // Seconds become milliseconds with the fraction cut off, so "-t 0.05" gives 50 ms.
            iTimeOut = (int)(JUtil.toDouble(arg)*1000);
         }
      }
      if ((arg=getArgValue(args,"-r"))!=null) {
         if (JUtil.isInt(arg)) {
            iRetry = JUtil.toInt(arg);
         }
      }
      if ((arg=getArgValue(args,"-rt"))!=null) {
         if (JUtil.isInt(arg) || JUtil.isDouble(arg)) {
            // Converted the same way, so "-rt 0.5" gives a 500 ms pause between retries.
            iRetryTime = (int)(JUtil.toDouble(arg)*1000);
         }
      }
      if ((arg=getArgValue(args,"-x"))!=null) {
         _copyBookFilename = arg;
      }
      if ((arg=getArgValue(args,"-d"))!=null) {
         // An argument that names an existing file is read as a file; any other argument is sent
         // literally as the request text.
         if (new File(arg).isFile()) {
            // Any path containing ".xml", in any case, is passed through ViewData.getValueString
            // instead of being sent as raw file text.
            if (arg.toLowerCase().indexOf(".xml") != -1) {
               sRequestData = ViewData.getValueString( JUtil.loadFile(arg) );

            } else
               sRequestData = JUtil.loadFile(arg);
         }
         else {
            sRequestData = arg;
         }
      }

      _serverName = sServerName;
      _iPortNumber = iPortNumber;
      _iRetry = iRetry;
      _iRetryTime = iRetryTime;
      _bResponseAvailable = bResponseAvailable;
      _bEbcdic = bEbcdic;
      _iVerboseLevel = iVerboseLevel;
      _iSockTimeout = iTimeOut;

      // Without -d the request stays null; usage() stops main before that can happen.
      if (sRequestData != null) {
         _requestData = sRequestData;
         System.out.println("request:   " + _requestData);
      }
   } // end constructor


   public ViewManagerClient(String servername,
                            int portnumber,
                            boolean useEbcdic,
                            String requestData) {
      // Uses one attempt, a one-second retry pause, verbose level 1 and timeout 0, meaning reads
      // wait without limit.
      this(servername, portnumber, 1,1,1,0, useEbcdic, requestData);
   }

   public ViewManagerClient(String servername,
                            int portnumber,
                            int retry,
                            int retryTime,
                            int verboseLevel,
                            int sockTimeout,
                            boolean useEbcdic,
                            String requestData) {
      boolean bResponseAvailable = false;
      // retryTime arrives in seconds and sockTimeout in milliseconds, so only retryTime is scaled
      // here.
      int iRetryTime = (int)(retryTime*1000.0);

      _serverName = servername;
      _iPortNumber = portnumber;
      _iRetry = retry;
      _iRetryTime = iRetryTime;
      _bResponseAvailable = bResponseAvailable;
      _bEbcdic = useEbcdic;
      _iVerboseLevel = verboseLevel;
      _iSockTimeout = sockTimeout;

      if (requestData != null) {
         _requestData = requestData;
         System.out.println("request:   " + _requestData);
      }
   } // end constructor

   private boolean isConnected(Socket s){
      boolean bConnected = false;
      try {
         // getKeepAlive serves as a probe, because it throws SocketException when the socket is
         // closed or in error.
         s.getKeepAlive();
         bConnected = true;
      } catch (SocketException e) {
         Logger.logError("Socket connecting failure!");
      }
      return (bConnected);
   }

   private boolean send(Socket s){
      boolean bSuccess = false;
      try {
         OutputStream os = s.getOutputStream();
         String data = _requestData;
         EbcdicTranslator ebcdic = EbcdicTranslator.getInstance();

         // The header length comes from the string before EBCDIC conversion, so it counts
         // characters of the original text.
         int msgLength = data.length();

         if(msgLength > 0) {
            if (_bEbcdic)
               data = ebcdic.cnvASCIItoEBCDIC(data);

            // Big-endian split: a 300-character body gives header bytes 0, 0, 1, 44.
            int[] length = new int[4];
            length[0] = (msgLength>>24)&0xff;
            length[1] = (msgLength>>16) &0xff;
            length[2] = (msgLength>>8)&0xff;
            length[3] = msgLength & 0xff;

            byte[] intBytes = new byte[4];
            for(int i=0; i<4; i++) {
               intBytes[i] = (byte)length[i];
            }
            os.write(intBytes); // 4 字节表示传送的body的长度

            // 传送body
            if (JUtil.stringtobytes(data) != null)
               os.write(JUtil.stringtobytes(data));
         }
         // An empty request writes neither header nor body, yet it still counts as a successful
         // send.
         os.flush();
         bSuccess = true;
      } catch (InterruptedIOException e) {
         Logger.logError("socket send time out after "+
                          _iSockTimeout+" millisecond(s)");
         return (bSuccess);
      } catch (java.net.SocketException se) {
         Logger.logError("Socket sending data failure!");
         se.printStackTrace();
      } catch (IOException ioe) {
         Logger.logError("Socket sending data failure!");
         ioe.printStackTrace();
      }
      return (bSuccess);
   }

   private String recv(Socket s){
      String result = null;
      try {
         InputStream is = s.getInputStream();
         // The read timeout is set again here so that each call honours the current field value.
         s.setSoTimeout(_iSockTimeout);

         // read message header
         int[] length = new int[4];
         byte[] header = new byte[4];
         is.read(header);
         // Bytes are signed in Java, so 256 is added to negative ones to get 0 to 255; a byte of
         // -1 becomes 255.
         for(int i=0; i<4; i++) {
            if (header[i] < 0)
               length[i] = 256 + header[i];
            else
               length[i] = header[i];
         }
         // For example, header bytes 0, 0, 32, 0 give 8192.
         int contentLength = (length[0]<<24) | (length[1]<<16) | (length[2]<<8) | length[3];
         // A top byte of 128 or more makes the int negative, and it is treated as an empty body.
         if (contentLength < 0) contentLength = 0;

         StringBuffer strBuf = new StringBuffer();

         // read message body; the buffer grows with the bytes actually received
         byte[] chunk = new byte[8192];
         // The initial capacity is capped at one chunk, so a large declared length does not
         // allocate up front.
         ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(contentLength, chunk.length));
         System.out.println( "--Reading " + contentLength + " bytes (" + contentLength/1024 + "K) ..." );
         int ix = 0;
         while (ix < contentLength) {
            // Each read asks for at most one chunk and never more than the bytes still due, so no
            // bytes beyond the declared length are consumed.
            int n = is.read(chunk, 0, Math.min(chunk.length, contentLength-ix));
            // End of stream before the declared length ends the loop, and the body keeps only what
            // arrived.
            if (n == -1) {
               System.out.println( "--Read " + n + " / " + ix + " bytes...");
               break;
            }
            body.write(chunk, 0, n);
            ix += n;
            System.out.println( "--Read " + n + " / " + ix + " bytes (" + ix/1024 + "K)...");
         }
         byte[] bytes = body.toByteArray();

         // Closing the socket's input stream also closes the socket, so this client handles
         // exactly one exchange per connection.
         is.close();

         EbcdicTranslator ebcdic = EbcdicTranslator.getInstance();
         // The EBCDIC setting must match the one used in send, because the server's reply is
         // decoded with the same mode.
         if (_bEbcdic) {
            System.out.println("EbcdicTranslator - start...");
            result = ebcdic.cnvEBCDICtoASCII(bytes);
            System.out.println("EbcdicTranslator - done...");
         } else
            result = new String(bytes);


         Logger.logInfo("Response data received from ["+
               s.getInetAddress().getHostAddress() +
               ":"+s.getPort()+"] :\n"+
               "*****************\n"+result.trim(), 0);
         // The ViewData constructor parses the ASCII result against the copybook file, so any
         // failure there ends this method through the handlers below.
         if (_copyBookFilename != null){
            ViewData viewData = new ViewData(_copyBookFilename, result);
            if (viewData != null)
               Logger.logInfo("Response data as XML [\n"+viewData.toXmlString()+"\n ]\n", 0);
         }
      } catch (InterruptedIOException e) {
         Logger.logError("socket receive time out after "+
                          _iSockTimeout+" millisecond(s)");
      } catch (SocketException se) {
         Logger.logError("Socket receiving data failure!");
         se.printStackTrace();
      } catch (IOException ioe) {
         Logger.logError("Socket receiving data failure!");
         ioe.printStackTrace();
      }

      return result;
   }

   public void run() {
      // Counts down the attempts that remain; it is set to -1 on success so the loop stops.
      int retry = _iRetry;
      Date d1 = new Date();
      // A do-while loop, so one attempt is made even when _iRetry is 0 or negative.
      do {
         try {
            Logger.logError("Count of connection attempts:  "+
                              (_iRetry-retry+1));
            retry--;
            Socket s = new Socket(_serverName, _iPortNumber);
            s.setSoTimeout(_iSockTimeout);
            if (isConnected(s) && send(s)){
               _responseData = recv(s);
               // An empty or null reply does not count as success, so that attempt is retried.
               if (_responseData != null && _responseData.length() > 0) {
                  _bResponseAvailable = true;
                  retry = -1;
               }
            } else {
               Logger.logError("Failed to send request to "+
                  _serverName + " on port "+
                  _iPortNumber+"("+
                  _iRetry+" attempts)");
            }
            s.close();
         } catch (InterruptedIOException e) {
            Logger.logError("socket time out after "+_iSockTimeout+" millisecond(s)");
         } catch (ConnectException ce) {
            try {
               Logger.logError("Connection refused. ");
               // A refused connection waits here and then again at the bottom of the loop, so it
               // pauses twice the retry time before the next attempt.
               Thread.sleep(_iRetryTime);
            } catch(InterruptedException ieq){}
         } catch (SocketException se) {
            Logger.logError("Socket error.", se);
         } catch (IOException ioe) {
            Logger.logError("I/O error.", ioe);
         }
         // The pause runs only after a failed attempt, so a success returns with no delay.
         if(!_bResponseAvailable) {
            try {
               Thread.sleep(_iRetryTime);
            } catch(InterruptedException ie){}
         }
      } while (!_bResponseAvailable && retry > 0);

      Date d2 = new Date();
      // The elapsed time is printed in milliseconds and covers every attempt and pause.
      Logger.logError("Elapsed Time "+(d2.getTime()-d1.getTime()));
      if (isResponseAvailable()) {
         Logger.logError("Response available");
      } else {
         Logger.logError("Response not available");
      }
   }

   public boolean isResponseAvailable() { return _bResponseAvailable; }
   /**
    * Call this only when isResponseAvailable() is true; otherwise _responseData may still be null.
    */
   public String response() { return new String(_responseData); }


  /**
   * Returns two spaces per level, so level 3 gives six spaces, and zero or a negative level gives
   * an empty string.
   */
  private static String indent(int ilevel) {
    StringBuffer sbInd = new StringBuffer("");
    int ix = 0;
    while (ix < ilevel) {
      sbInd.append("  ");
      ix++;
    }
    return new String(sbInd);
  }


}
