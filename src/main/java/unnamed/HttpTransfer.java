/*
 * Sends one HTTP request on a background thread and keeps the response either in memory or in
 * storage. sendMessage stores the request and starts run, which picks sendPost when the method
 * attribute is POST or files are attached, and sendGet otherwise. Both open the connection, apply
 * headers through applyRequestHeaders and hand the input stream to readResponse, logging numeric
 * progress and error codes through logEvent along the way. The OUTPUT_FILE and BYPASS_HEAP
 * attributes set outputPath and heapBypass, which decide whether readResponse buffers the body or
 * streams it to a file, and where read later looks. close releases whatever connection and streams
 * remain open.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public final class HttpTransfer extends ConnectorBase implements Runnable {
   private ServerConnection server = null;
   public ConnectorMessage request;
   private HttpConnection postConnection = null;
   private OutputStream outputStream = null;
   private InputStream inputStream = null;
   private HttpConnection getConnection = null;
   private DataInputStream dataInput = null;
   public byte[] responseBody = null;

   public HttpTransfer(String url) {
      this.protocol = "HTTP";
      this.url = url;
   }

   /**
    * Always throws, because this transfer only supports sending.
    */
   public final void listen(String logTag) {
      throw new ScriptException(new ErrorInfo("HTTP listening not supported in this release", "", 3));
   }

   /**
    * Moves state from 0 to 1 on the first send. Later sends are allowed only while state is still
    * 1, and any other state throws before a thread starts.
    */
   public final void sendMessage(ConnectorMessage request, String logTag) {
      if(this.state == 0) {
         this.state = 1;
      } else {
         if(this.state != 1) {
            throw new ScriptException(new ErrorInfo("Listen mode is already selected. Could not perfom sendMsg operation.", "", 3));
         }
      }

      this.logTag = logTag;
      this.request = request;
      (new Thread(this)).start();
   }

   public final byte[] read() {
      // On the heap-bypass path the body was written straight to storage and responseBody was
      // never filled, so the bytes are read back from outputPath.
      return this.heapBypass && this.outputPath != null?AppController.instance.storage.readFile(this.outputPath, this.forceFile):this.responseBody;
   }

   public final void run() {
      // Exceptions from sendGet or sendPost end here after logging code 500, so failures show up
      // only as logged events and never reach the caller of sendMessage.
      if(!this.connected) {
         try {
            String method = this.getAttribute("method");
            // Attached files force a POST even when no method attribute is set.
            if("POST".equals(method) || this.request.files.size() > 0) {
               this.sendPost(this.url);
               return;
            }

            this.sendGet(this.url);
         } catch (Exception e) {
            this.logEvent(500, 0, 0);
         }

      }
   }

   private void sendGet(String address) throws Exception {
      try {
         try {
            this.logEvent(301, 0, 0);
            this.getConnection = (HttpConnection)Connector.open(address);
            this.applyRequestHeaders(this.getConnection);
            // A non-OK status throws an IOException. The IOException handler below logs it too,
            // and then the outer handler logs it again and closes the connection.
            if(this.getConnection.getResponseCode() != HttpConnection.HTTP_OK) {
               this.logEvent(511, 0, 0);
               throw new IOException(new StringBuffer().append("HTTP Status Code: ").append(this.getConnection.getResponseCode()).append(" ").append(this.getConnection.getResponseMessage()).toString());
            }

            this.logEvent(303, 0, 0);
         } catch (IllegalArgumentException e) {
            this.logEvent(501, 0, 0);
            throw e;
         } catch (ConnectionNotFoundException e) {
            this.logEvent(306, 0, 0);
            throw e;
         } catch (IOException e) {
            this.logEvent(500, 0, 0);
            throw e;
         } catch (SecurityException e) {
            this.logEvent(500, 0, 0);
            throw e;
         }
      } catch (Exception e) {
         // Every setup failure ends here, whichever handler saw it first: the connection is
         // closed, close errors are ignored, and the original exception is rethrown to run.
         this.logEvent(511, 0, 0);
         try {
            this.getConnection.close();
         } catch (Exception closeError) {
            ;
         }
         throw e;
      }

      try {
         this.dataInput = new DataInputStream(((InputConnection)this.getConnection).openInputStream());
         this.readResponse(this.dataInput, this.getConnection);
      } finally {
         // Closing happens in finally, so both stream and connection are released whether or not
         // readResponse completes; close errors are ignored.
         try {
            this.dataInput.close();
         } catch (Exception e) {
            ;
         }

         try {
            this.getConnection.close();
         } catch (Exception e) {
            ;
         }

      }

   }

   /**
    * Must run before the response is touched, because HttpConnection only takes request properties
    * while still in setup. It runs after Content-Type is set in sendPost, so a Content-Type entry
    * in request.attributes replaces the default.
    */
   private void applyRequestHeaders(HttpConnection connection) throws IOException {
      String outputFile;
      if((outputFile = this.getAttribute("OUTPUT_FILE")) != null) {
         this.outputPath = outputFile;
      }

      String httpVersion;
      if((httpVersion = this.getAttribute("HTTP_VERSION")) != null) {
         connection.setRequestProperty("HTTP-version", httpVersion);
      }

      String userAgent;
      if((userAgent = this.getAttribute("USER_AGENT")) != null) {
         connection.setRequestProperty("User-Agent", userAgent);
      }

      String bypassHeap;
      // Only the exact string true enables heap bypass; any other value leaves the flag unchanged.
      if((bypassHeap = this.getAttribute("BYPASS_HEAP")) != null && "true".equals(bypassHeap)) {
         this.heapBypass = true;
      }

      Enumeration keys = this.request.attributes.keys();

      while(keys.hasMoreElements()) {
         String key = (String)keys.nextElement();
         connection.setRequestProperty(key, this.request.getAttribute(key));
      }

   }

   /**
    * Reads the whole body along one of three paths. With heap bypass and an output path, 1 KB
    * chunks go straight to storage. With a known length, bytes are read into an array of exactly
    * that size. Otherwise bytes are collected one at a time until end of stream. The two in-memory
    * paths also copy the result to outputPath when one is set.
    */
   private void readResponse(InputStream stream, HttpConnection connection) throws IOException {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(buffer);
      int read = 0;
      int total = 0;
      int chunkSize = 1024;
      // ContentConnection reports -1 when the length is unknown, which sends the in-memory read to
      // the byte-by-byte loop below.
      int length = (int)(((ContentConnection)connection).getLength());
      this.logEvent(102, 0, 0);
      if(this.heapBypass && this.outputPath != null) {
         // Heap bypass: chunks go straight to storage instead of memory
         byte[] chunk = new byte[1024];

         for(boolean first = true; read != -1; ) {
            if((read = stream.read(chunk, 0, 1024)) != -1) {
               if(first) {
                  AppController.instance.storage.writeChunk(this.outputPath, chunk, 0, read, this.forceFile);
                  first = false;
               } else {
                  AppController.instance.storage.appendChunk(this.outputPath, chunk, 0, read, this.forceFile);
               }

               total += read;
               this.logEvent(102, total, length);
            }
         }
      } else {
         if(length > 0) {
            this.responseBody = new byte[length];

            for(this.logEvent(102, total, length); total != length && read != -1; this.logEvent(102, total, length)) {
               // The last request is trimmed so it never runs past the array; for a length of 2500
               // the requests are 1024, 1024, then 452. A short read leaves the rest for the next
               // pass, and the loop stops at the full length or at end of stream.
               if(total + chunkSize > length) {
                  chunkSize = length - total;
               }

               if((read = stream.read(this.responseBody, total, chunkSize)) != -1) {
                  total += read;
               }
            }
         } else {
            int value;
            while((value = stream.read()) != -1) {
               output.write(value);
            }

            this.responseBody = buffer.toByteArray();
         }

         this.logEvent(102, 100, length);
         // Without heap bypass, an output path still gets the full in-memory body, written once
         // after reading.
         if(this.outputPath != null) {
            this.logEvent(104, 0, 0);
            AppController.instance.storage.write(this.outputPath, this.responseBody, this.forceFile);
            this.logEvent(105, 0, 0);
         }
      }

      this.logEvent(103, 0, 0);
   }

   private void sendPost(String address) throws Exception {
      Vector parts;
      // Any attached file switches the body to multipart/form-data. Otherwise the optional
      // POST_BODY attribute is sent as raw bytes, and with neither, only the headers go out.
      int multipart = (parts = this.request.files).size() > 0?1:0;
      // Default form field name. A part's own name replaces it, and once replaced, the new name
      // carries over to later parts that have no name.
      String fieldName = "uploadedfile";
      String postBody = this.getAttribute("POST_BODY");

      try {
         try {
            try {
               this.logEvent(301, 0, 0);
               this.postConnection = (HttpConnection)Connector.open(address);
               if(multipart != 0) {
                  // The body delimiters written below are two hyphens plus this boundary, and the
                  // closing delimiter adds two more hyphens at its end, as multipart requires.
                  this.postConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=-----ThIs_Is_ThE_bOuNdArY_Of_UpLoAd_FoRm");
               } else {
                  this.postConnection.setRequestProperty("Content-Type", "application/octet-stream");
               }

               this.applyRequestHeaders(this.postConnection);
               this.postConnection.setRequestMethod("POST");
               this.outputStream = ((OutputConnection)this.postConnection).openOutputStream();
               this.logEvent(303, 0, 0);
            } catch (IllegalArgumentException e) {
               this.logEvent(501, 0, 0);
               throw e;
            } catch (ConnectionNotFoundException e) {
               this.logEvent(306, 0, 0);
               throw e;
            } catch (IOException e) {
               this.logEvent(500, 0, 0);
               throw e;
            } catch (SecurityException e) {
               this.logEvent(500, 0, 0);
               throw e;
            }
         } catch (Exception e) {
            this.logEvent(511, 0, 0);
            throw e;
         }

         if(multipart != 0) {
            int sent = 0;
            int total = 0;

            int index;
            MessageFile part;
            // This first pass only sums file sizes for progress reporting. It stops with code 510
            // if any file is missing, before any body bytes are written.
            for(index = 0; index < parts.size(); ++index) {
               part = (MessageFile)parts.elementAt(index);
               byte[] fileData;
               if((fileData = AppController.instance.storage.readFile(part.path, this.forceFile)) == null) {
                  this.logEvent(510, 0, 0);
                  throw new Exception(new StringBuffer().append(part.path).append(" file does not exist").toString());
               }

               total += fileData.length;
            }

            this.logEvent(100, 0, total);

            try {
               this.outputStream.write("-------ThIs_Is_ThE_bOuNdArY_Of_UpLoAd_FoRm\r\n".getBytes());
            } catch (IOException e) {
               this.logEvent(504, 0, 0);
               throw e;
            }

            for(index = 0; index < parts.size(); ++index) {
               part = (MessageFile)parts.elementAt(index);
               byte[] data = AppController.instance.storage.readFile(part.path, this.forceFile);
               if(part.name != null) {
                  fieldName = part.name;
               }

               // An explicit MIME type wins; otherwise the type is derived from the path.
               String contentType = part.mimeType != null?part.mimeType:Storage.getMimeType(part.path);
               String header = "";
               String headerLines = new StringBuffer().append(new StringBuffer().append(header).append("Content-Disposition: form-data; name=\"").append(fieldName).append("\"; filename=\"").append(part.path).append("\"").append("\r\n").toString()).append("Content-Type: ").append(contentType).append("\r\n").toString();
               header = new StringBuffer().append(headerLines).append("\r\n").toString();
               this.outputStream.write(header.getBytes());
               int offset = 0;
               int chunk = 1024;

               // Writes the file in 1 KB slices and trims the last one. Progress is the percent of
               // all file bytes sent so far; for example, 1024 of 4000 gives 25.
               do {
                  if(offset + chunk > data.length) {
                     chunk = data.length - offset;
                  }

                  this.outputStream.write(data, offset, chunk);
                  offset += chunk;
                  sent += chunk;
                  this.logEvent(100, (int)((float)sent / (float)total * 100.0F), total);
               } while(offset < data.length);

               // A delimiter goes only between parts; the last part is followed by the closing
               // delimiter instead.
               if(index != parts.size() - 1) {
                  this.outputStream.write("\r\n-------ThIs_Is_ThE_bOuNdArY_Of_UpLoAd_FoRm\r\n".getBytes());
               }
            }

            this.outputStream.write("\r\n-------ThIs_Is_ThE_bOuNdArY_Of_UpLoAd_FoRm--\r\n".getBytes());
            this.logEvent(101, sent, total);
         } else if(postBody != null) {
            byte[] body = postBody.getBytes();
            int bodyLength = body.length;
            this.logEvent(100, 0, bodyLength);

            try {
               this.outputStream.write(body);
            } catch (IOException e) {
               this.logEvent(504, 0, 0);
               throw e;
            }

            this.logEvent(101, bodyLength, bodyLength);
         }

         // Flushed before the input stream is opened, because opening it moves the connection out
         // of its request phase.
         this.outputStream.flush();

         try {
            this.inputStream = ((InputConnection)this.postConnection).openInputStream();
         } catch (IOException e) {
            this.logEvent(506, 0, 0);
            throw e;
         }

         this.readResponse(this.inputStream, this.postConnection);
      } finally {
         try {
            // A stream that never opened is still null here; the resulting exception is caught and
            // ignored like any close error.
            this.outputStream.close();
         } catch (Exception e) {
            ;
         }

         try {
            this.inputStream.close();
         } catch (Exception e) {
            ;
         }

         try {
            this.postConnection.close();
         } catch (Exception e) {
            ;
         }

      }
   }

   /**
    * The server is closed only while connected. With closeStreams, every open stream and
    * connection is closed and its field set to null, so a repeated call skips them.
    */
   public final void close(boolean closeStreams) {
      if(this.connected) {
         try {
            this.server.close();
         } catch (Exception e) {
            ;
         }

         this.server = null;
         this.logEvent(310, 0, 0);
      }

      if(closeStreams) {
         if(this.postConnection != null) {
            try {
               this.postConnection.close();
            } catch (Exception e) {
               ;
            }

            this.postConnection = null;
         }

         if(this.outputStream != null) {
            try {
               this.outputStream.close();
            } catch (Exception e) {
               ;
            }

            this.outputStream = null;
         }

         if(this.inputStream != null) {
            try {
               this.inputStream.close();
            } catch (Exception e) {
               ;
            }

            this.inputStream = null;
         }

         if(this.getConnection != null) {
            try {
               this.getConnection.close();
            } catch (Exception e) {
               ;
            }

            this.getConnection = null;
         }

         if(this.dataInput != null) {
            try {
               this.dataInput.close();
            } catch (Exception e) {
               ;
            }

            this.dataInput = null;
         }
      }

   }
}
