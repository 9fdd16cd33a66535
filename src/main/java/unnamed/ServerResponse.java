/*
 * Parses one status line from a stream: 8 hex digits of request id, a separator byte, 8 decimal
 * digits of response code, a skipped byte, a status character, another skipped byte, and a name
 * that runs to the newline. parse returns null when the byte after the id is a newline or end of
 * stream, and bytesRead counts every byte consumed.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class ServerResponse {
   public int requestId = 0;
   public char statusChar = 0;
   public int responseCode = 0;
   public String responseName = null;
   public int bytesRead = 0;

   public static ServerResponse parse(InputStream stream) throws IOException {
      byte[] idBytes = readBytes(stream, 8);
      int read;
      // The id is read before this check, so a stream that ends inside the first 8 bytes throws
      // rather than returning null.
      if((read = stream.read()) == 10 || read == -1) {
         return null;
      } else {
         ServerResponse response = new ServerResponse();
         // Parsed as a long and then narrowed, so an id of FFFFFFFF becomes -1.
         response.requestId = (int)Long.parseLong(new String(idBytes), 16);
         response.bytesRead += 9;
         byte[] codeBytes = readBytes(stream, 8);
         stream.skip(1L);
         response.statusChar = (char)stream.read();
         stream.skip(1L);
         // 11 is the 8 code bytes, the two skipped bytes and the status character.
         response.bytesRead += 11;
         ByteArrayOutputStream nameBuffer = new ByteArrayOutputStream();

         // The name runs to the end of the line
         while((read = stream.read()) != 10 && read != -1) {
            nameBuffer.write(read);
         }

         byte[] nameBytes = nameBuffer.toByteArray();
         response.bytesRead += nameBytes.length + 1;

         try {
            // A non-numeric code becomes an IOException that carries the raw text.
            response.responseCode = Integer.parseInt(new String(codeBytes));
         } catch (NumberFormatException e) {
            throw new IOException(new StringBuffer().append("Invalid response: <").append(new String(codeBytes)).append("> Check device is setup as MIDP on the server.").toString());
         }

         try {
            response.responseName = new String(nameBytes, "UTF-8");
         } catch (UnsupportedEncodingException e) {
            response.responseName = new String(nameBytes);
         } catch (Exception e) {
            System.out.println("(Unexpected format for name)");
            response.responseName = new String(nameBytes);
         }

         return response;
      }
   }

   private ServerResponse() {
   }

   private static byte[] readBytes(InputStream stream, int count) throws IOException {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream(count);

      for(int index = 0; index < count; ++index) {
         int read;
         if((read = stream.read()) == -1) {
            throw new IOException("Unexpected end of download content");
         }

         buffer.write(read);
      }

      return buffer.toByteArray();
   }
}
