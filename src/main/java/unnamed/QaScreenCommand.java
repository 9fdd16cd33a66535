package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class QaScreenCommand implements CommandHandler
{
	private String dirPath = "";
	private byte[] screenshot = null; /** image object to be compared */
	private Hashtable hashes = null; /** images hashes table */
	private int width = 0;
	private int height = 0;
	
	public final void dispatch(ModuleCommand command, AppController app)
	{
		// screen capture
		if(command.method.equals("screencapture"))
		{
			Display.getDisplay(AppController.instance.midlet).flashBacklight(1);
			ScriptEngine.checkArgs(command.args, 0, 0, command);

			this.screenshot = this.captureScreen();
		}
		else if(command.method.equals("open"))
		{
			ScriptEngine.checkArgs(command.args, 1, 1, command);
			
			// path to directory with images
			this.dirPath = command.args[0].toString();
			// add slash at the end of directory name
			if(this.dirPath.charAt(this.dirPath.length() - 1) != '/')
			{
				this.dirPath += "/";
			}
			
			this.hashes = new Hashtable();
			// read images hashes
			byte[] bb;
			// Loading only adds to the new table, so re-opening drops any hashes not yet saved
			// with "close".
			if((bb = readScreenViewFile(dirPath)) != null)
			{
				loadHashes(bb, this.hashes);
			}
			
			// The table is built only here, so "open" must run before "calculatehash" or
			// "comparehash"; crc32 indexes crcTable without a check.
			crcTable = buildCrcTable();
		}
		else if(command.method.equals("close"))
		{
			ScriptEngine.checkArgs(command.args, 0, 0, command);

			// save images hashes
			saveHashes(this.hashes, this.dirPath + "ScreenView.bin");
			
			// Requires a prior "open"; with hashes still null the save throws.
			this.hashes = null;
		}
		else if(command.method.equals("calculatehash"))
		{
			ScriptEngine.checkArgs(command.args, 1, 1, command);

			// key for current image
			String key = command.args[0].toString();
			
			// create hash for captured screen image
			byte[] buf = computeCrcBytes(this.screenshot);
			// and save it
			this.hashes.put(key, buf);
		}
		// emulates moving on the device
		else if(command.method.equals("move"))
		{
			Display.getDisplay(AppController.instance.midlet).flashBacklight(1);
			
			ScriptEngine.checkArgs(command.args, 1, 1, command);
			
			int keyCode = 0;
			String direction = command.args[0].toString();
			if(direction.equals("up"))
			{
				keyCode = -1;
			}
			else if(direction.equals("down"))
			{
				keyCode = -2;
			}
			else if(direction.equals("left"))			
			{
				keyCode = -3;
			}
			else if(direction.equals("right"))
			{
				keyCode = -4;
			}
			else if(direction.equals("enter"))
			{
				keyCode = -5;
			}
			else
			{
				// Unsupported directions throw before any key press reaches GameScreen.
				throw new ScriptException(new ErrorInfo("Error: Argument " + direction + " is not supported by " + this.toString() + " " + command.method + " method.", "", 3));
			}
			
			GameScreen.getInstance().keyPressed(keyCode);
		}
		else if(command.method.equals("exportasbmp") || command.method.equals("saveimage"))
		{
			ScriptEngine.checkArgs(command.args, 1, 1, command);
			
			String filename = command.args[0].toString();
			
			AppController.instance.storage.createDirectory(this.dirPath + filename);
			
			BmpWriter writer = new BmpWriter();
			// width and height come from the last captureScreen, so they always match the stored
			// pixel bytes.
			writer.write(this.dirPath + filename, this.screenshot, this.width, this.height, AppController.instance.storage);
		}
		else if(command.method.equals("comparehash"))
		{
			Display.getDisplay(AppController.instance.midlet).flashBacklight(1);
			
			ScriptEngine.checkArgs(command.args, 1, 1, command);
			
			boolean result = false;
			
			// get image data
			String key = command.args[0].toString();
			
			// create hash for current screen
			byte[] hash1 = computeCrcBytes(this.screenshot);
			// get saved hash from file
			byte[] hash2 = (byte[])this.hashes.get(key);
			// compare them
			result = hashesMatch(hash1, hash2);
			
			command.result = new Value(result);
		}
		else
		{
			// Unknown methods are not an error; they only clear the result.
			command.result = null;
		}
	}
	
	public final void destroy()
	{
	}
	
	/**
	 * Stores the buffer size as a side effect so later exports use the same dimensions as the
	 * bytes.
	 */
	private final byte[] captureScreen()
	{
		Image screenImage = GameScreen.getInstance().buffer;
		
		this.width = screenImage.getWidth();
		this.height = screenImage.getHeight();
		
		int[] pixels = new int[screenImage.getHeight() * screenImage.getWidth()];
		screenImage.getRGB(pixels, 0, screenImage.getWidth(), 0, 0, screenImage.getWidth(), screenImage.getHeight());
		
		return rgbToBytes(pixels);
	}
	
	/** long to bytes[] */
	private static final byte[] longToBytes(long x)
	{
	    byte[] buffer = new byte[8];
	
	    buffer[0] = (byte)(x >> 56);
	    buffer[1] = (byte)(x >> 48);
	    buffer[2] = (byte)(x >> 40);
	    buffer[3] = (byte)(x >> 32);
	    buffer[4] = (byte)(x >> 24);
	    buffer[5] = (byte)(x >> 16);
	    buffer[6] = (byte)(x >> 8);
	    buffer[7] = (byte)(x >> 0);
	    
	    return buffer;
	}
	
	/** int to bytes[] */
	private static final byte[] intToBytes(int value)
	{
		byte[] bytes = new byte[4];
		bytes[0] = (byte)((value >> 24) & 0xFF);
		bytes[1] = (byte)((value >> 16) & 0xFF);
		bytes[2] = (byte)((value >> 8) & 0xFF);
		bytes[3] = (byte)(value & 0xFF);

		return bytes;
	}
	
	/** short to bytes[] */
	private static final byte[] shortToBytes(short value)
	{
		byte[] bytes = new byte[2];
		bytes[0] = (byte)((value >> 8) & 0xFF);
		bytes[1] = (byte)(value & 0xFF);
		
		return bytes;
	}
	
	/** two bytes to short*/
	private static final short bytesToShort(byte[] bytes) 
	{
		return (short)(((short)(bytes[0] & 0xFF) << 8) | (short)(bytes[1] & 0xFF));
	}
	
	/** int[] pixels array to byte[] pixels array */
	private static final byte[] rgbToBytes(int[] rgb)
	{
		byte[] result = new byte[rgb.length * 3];
		for(int i = 0; i < rgb.length; i++)
		{
			byte[] pixel = intToBytes(rgb[i]);
			result[i * 3 + 2] = pixel[1];
			result[i * 3 + 1] = pixel[2];
			result[i * 3 + 0] = pixel[3];
		}
		return result;
	}
	
	/** compute the CRC-32 of buf array as 8 bytes */
	private static final byte[] computeCrcBytes(byte[] buf)
	{
	    return longToBytes(crc32(buf));
	}
	
	/** read images hashes from file */
	private static byte[] readScreenViewFile(String dirPath)
	{
		// if file doesn't exists
		if(!AppController.instance.storage.exists(dirPath + "ScreenView.bin"))
		{
			return null;
		}
		return AppController.instance.storage.readFile(dirPath + "ScreenView.bin");
	}
	
	/** load images hashes from some file */
	private static void loadHashes(byte[] buf, Hashtable hashes)
	{
		if(buf == null)
		{
			return;
		}

		int idx = 0;
		while(idx < buf.length)
		{
			// read key length
			byte[] bb = new byte[2];
			bb[0] = buf[idx + 0];
			bb[1] = buf[idx + 1];
			idx += 2;
			short keylen = bytesToShort(bb);
			
			// read key for current image
			byte[] keyb = new byte[keylen];
			for(int i = 0; i < keylen; i++)
			{
				keyb[i] = buf[idx + i];
			}
			idx += keylen;
			String key = new String(keyb);
			
			// because hash length is constant
			// read eight bytes for each image
			byte[] hashGroup = new byte[8];
			for(int i = 0; i < 8; i++)
			{
				hashGroup[i] = buf[idx + i];
			}
			idx += 8;
			
			hashes.put(key, hashGroup);
		}
	}
	
	/** save images hashes to file */
	private static final void saveHashes(Hashtable hashes, String filePath)
	{
		// create file ScreenView.bin
		AppController.instance.storage.createDirectory(filePath);
		
		// from Hashtable get list of hash value
		Enumeration keysEnum = hashes.keys();
		while(keysEnum.hasMoreElements())
		{
			// key name of group
			String key = keysEnum.nextElement().toString();
			// CRC hash itself
			byte[] value = (byte[])hashes.get(key);
			// write to file two bytes discribe length of key
			short keylen = (short)key.getBytes().length;
			// The length prefix must come first, because loadHashes reads it to know how many key
			// bytes follow.
			AppController.instance.storage.append(filePath, shortToBytes(keylen));
			// append to file key	
			AppController.instance.storage.append(filePath, key.getBytes());
			// append to file hashes of current image
			AppController.instance.storage.append(filePath, value);
		}
	}
	
	public final String toString()
	{
		return "qatest";
	}

	/**
	 * Two nulls match. Hashes shorter than 8 bytes must have equal length, and otherwise only the
	 * first 8 bytes are compared.
	 */
	private static boolean hashesMatch(byte[] hash1, byte[] hash2)
	{
		if(hash1 == null)
		{
			if(hash2 == null)
			{
				return true;
			}
			return false;
		}
		else
		{
			if(hash2 == null)
			{
				return false;
			}
		}
		
		int maxHashLength = 8;
		int maxCheckLength = 0;
		// compare the only full hashes
		if(hash1.length < maxHashLength)
		{
			// second hash length have to be
			// equal to the first
			if(hash2.length != hash1.length)
			{
				return false;
			}
			else
			{
				maxCheckLength = hash1.length;
			}
		}
		else
		{
			if(hash2.length < maxHashLength)
			{
				return false;
			}
			else
			{
				maxCheckLength = maxHashLength;
			}
		}
		
		for(int i = 0; i < maxCheckLength; i++)
		{
			if(hash1[i] != hash2[i])
			{
				return false;
			}
		}
		
		return true;
	}
	

	// CRC-32
	/*
	 Poly   : 0x04C11DB7 (reflected: 0xEDB88320)
	 Init   : 0xFFFFFFFF
	 Revert : true
	 XorOut : 0xFFFFFFFF
	*/

	// CRC Look-up Table
	private static long[] crcTable;
	private static long[] buildCrcTable()	
	{
		long[] result = new long[256];
		long crc = 0;
		// For item 0 the do-while runs once with i at 0, which still leaves 0; later items get the
		// full eight shifts.
		for(int item = 0, i = 0; item < 256; item++, crc = item, i = 8)
		{
			do
			{
				crc = ((crc & 1) != 0) ? ((crc >> 1) ^ 0xEDB88320L) : (crc >> 1);
			} 
			while (--i > 0);
			result[item] = crc;
		}

		return result;
	}
	
	private static long crc32(byte[] buf)
	{
		long result = 0xFFFFFFFFL;
		int length = buf.length;
		
		for(int i = 0; i < length; i ++)
		{
			// The 0xFF mask removes the sign extension of buf[i], so the index stays in 0..255.
			result = (result >> 8) ^ crcTable[(int)((result ^ buf[i]) & 0xFF)];
		}
		
		return result ^ 0xFFFFFFFFL;
	} 
}
