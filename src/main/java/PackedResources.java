import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
* Utility class to access the contents of a packed resource file.
* Entries are looked up by name in the package index; resources that exist as plain
* resources are loaded directly instead.
*/
public class PackedResources {
	
	public static String names[]; // Keep the filename map in memory for performance
	public static int locations[][]; // Keep the file location map in memory for performance
	public static String sourcePath=null; // Path to the package file
	public static boolean loaded=false; // Is a file map loaded or not?
	public static PackedResources instance=null; // Class instance
	public static Class loaderClass=null; 
	public static byte[] data=null; // Package contents when loaded into memory
	public static boolean inMemory=false;// Is the package in memory?
	private static int position = 0; // Position in datastream
	public static int lastSize = -1;
	public static int lastOffset = -1;
	public static DataInputStream stream = null;
	public static boolean streamOpen = false;
	

	/**
	 * Public constructor. Registers this object as the shared instance.
	 */
	public PackedResources() {
		instance=this;
		loaderClass=this.getClass();
	}
	
	/**
	 * Initialize the resource loader. Must be called prior to working with the package file.
	 * @param jarPath Path to the package file
	 * @param loadFileIntoMemory Load the file into memory
	 */
	public static void initialize(String jarPath, boolean loadFileIntoMemory) {
		if(loadFileIntoMemory) {
			// The package is read as a plain resource here, because no stream is open yet. This
			// must happen before readIndex, which reads from data when inMemory is true.
			data = readResource(jarPath);
		}
		inMemory=loadFileIntoMemory;
		sourcePath=jarPath;
		instance=new PackedResources();
		instance.readIndex();
	}
	
	/**
	 * Read the index (File map) of the package file.
	 */
	private void readIndex() {
		try {
			byte packedType[]=new byte[5];
			DataInputStream stream =null;		
			if(!inMemory) {
				stream = new DataInputStream(this.getClass().getResourceAsStream(sourcePath));
			} else {
				stream = new DataInputStream(new ByteArrayInputStream(data));
			}
			/* Header is 5 bytes */
			stream.read(packedType, 0, 5);
			// position ends up as the size of the whole index, and entry offsets are relative to
			// it. For example, a single entry with a 3-byte name gives 5 + 2 + 1 + 3 + 4 + 4 = 19.
			position=5;
			int fileCount=stream.readUnsignedShort();
			position+=2;
			names=new String[fileCount];
			locations=new int[fileCount][2];
			for(int x=0; x<fileCount; x++) {
				// Get the length of the file name
				int l=stream.readUnsignedByte();
				position++;
				byte filename[] = new byte[l];
				for(int y=0; y<l; y++) {
					// Read in the character (invert to unencypher.) 
					filename[y]=(byte) (-(stream.readUnsignedByte()-255));
					position++;
				}
				names[x]=new String(filename);
				// locations[x][0] is the entry's offset past the index, and locations[x][1] is its
				// size in bytes.
				locations[x][0]=stream.readInt();
				position+=4;
				locations[x][1]=stream.readInt();
				position+=4;
			}
			stream.close();
			loaded=true;
		} catch(Exception e) {
			
		}
	}
	
	/**
	 * Load an image from the package file
	 * @param id El nombre de la imagen
	 */
	public static synchronized Image loadImage(String id) throws java.io.IOException, OutOfMemoryError, Exception {
		if(instance==null) {
			instance=new PackedResources();
		}	
		try {
			// While no shared stream is open, a plain resource with this name takes precedence.
			// Only if that fails is the package searched.
			if(!streamOpen) {
				return Image.createImage(id);
			}
		} catch (Exception e) {
			// Do nothing
		}
		try {
			String loadFile=id;
		
			// Index names are stored without a leading slash, so one is removed before lookup.
			if(id.trim().charAt(0)=='/') {
				loadFile=(id.trim().substring(1));
			}
			// Load the image from the package. A plain resource read reopens the stream, which
			// zeroes lastSize, so the length is taken from the bytes read.
			byte[] bytes = instance.readEntry(loadFile);
			return Image.createImage(bytes,0,bytes.length);
		} catch(IOException e) {
			throw e;
		} catch (OutOfMemoryError e) {
			throw e;
		} catch(Exception e) {
			throw e;
		} 	
	}
	
	/**
	 * Read an entry from the file package.
	 * @param id Id of the resource we want to read.
	 */
	public static byte[] readResource(String id) {
		try {
     	 	String loadFile=id;
			if(id.trim().charAt(0)=='/') {
				loadFile=(id.trim().substring(1));
			}
			// Try to load the file
			return new PackedResources().readEntry(loadFile);
		} catch(Exception e) {
			return null;
		} 
	}
	
	/**
	 * Check to see if a resource exists.
	 * @param filename Filename to load.
	 */
	private synchronized boolean exists(String filename) {
		// The current stream state is remembered so the shared stream can be reopened after
		// probing.
		boolean t=streamOpen;
		if(streamOpen) {
			closeStream();
		}
		if(!filename.startsWith("/")) {
			filename="/"+filename.trim();
		}
		InputStream i=this.getClass().getResourceAsStream(filename);
		boolean retval = i!=null;
		if(i!=null) {
			try {
				i.close();
			} catch (Exception e) {
				// Do nothing
			}
		}
		if(t) {
			openStream();
		}
		return retval;
	}
	
	public static void openStream() {
		try {
			if(stream==null) {
				if(!inMemory) { 
					InputStream temp = instance.getClass().getResourceAsStream(sourcePath.trim());
					if(temp!=null) {
						stream = new DataInputStream(temp);
					} else {
						streamOpen = false;
					}
				} else {
					stream = new DataInputStream(new ByteArrayInputStream(data));
				}	
				if(stream == null) {
					streamOpen = false;
				}
				// The counters are reset only when a new stream is created. This makes the next
				// skip count from the start of the package.
				lastOffset = 0;
				lastSize = 0;
			}
			if(stream!=null) {
				streamOpen = true;
			} else {
				streamOpen = false;
			}
		} catch (Exception e) {
			streamOpen = false;
		}
			
	}
	
	public static void closeStream() {
		try {
			stream.close();
			stream = null;
			streamOpen = false;
		} catch (Exception e) {
			// Do nothing!
		}
		
	}
	
	/**
	 * Read an entry from the file package.
	 * @param id Id of the resource we want to read.
	 */
	public synchronized byte[] readEntry(String id) throws IOException {
		InputStream i = null;
		boolean t=streamOpen;
		// A plain resource with the same name overrides the package entry. Closing the stream
		// forces the direct-read branch below.
		if(exists(id)) {
			closeStream();
		}
		if(!streamOpen) {
			// Stream is not open. Treat this as .class resource file instead of package file.
			try {
				i = getClass().getResourceAsStream(id);
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				int j=0;
				while(j>-1) {
					j = i.read();
					if(j>-1) {
						b.write(j);
					}
				}
				i.close();
				byte[] retval = b.toByteArray();
				b.close();
				if(t) {
					openStream();
				}
				return retval;
			} catch (Exception e) {
				try {
					if(i!=null) {
						i.close();
					}
				} catch (Exception e2) {
					// Do nothing
				}
			}		
		}
		int index=-1;
		DataInputStream stream =null;		
		if(!streamOpen) {
			if(!inMemory) { // We are reading from the package file directly
				stream = new DataInputStream(this.getClass().getResourceAsStream(sourcePath));
				System.gc();
			} else {// We are reading from the source array in memory
				stream = new DataInputStream(new ByteArrayInputStream(data));
			}
		} else {
			// Reuse the shared open stream
			stream = this.stream;
		}
		
		if(stream!=null) {

			// Names are matched case-insensitively, and the first match wins.
			for(int x=0; x<names.length; x++) {
				// We found the file we were looking for
				if (names[x].toLowerCase().equals(id.toLowerCase())) {
					index=x;
					break;
				}
			}
			if(index>-1) {
				// Allocate the array
				int locationSize = locations[index][1];
				int locationOffset = locations[index][0]+position;
				// The shared stream sits just past the previous entry, so only the gap is skipped.
				// For example, with lastOffset 100 and lastSize 20, an entry at 150 needs a skip
				// of 30.
				int fileSeek = locationOffset-(lastOffset+lastSize);
				if(!streamOpen) {
					// If the stream is closed we must always read from the beginning of the file.
					fileSeek = locationOffset;
				}
				// A stream cannot move backwards, so it is reopened at the start. Because
				// openStream zeroes lastOffset and lastSize, the skip becomes the full
				// locationOffset.
				if(fileSeek<0&& streamOpen) { // Negative skip was requested
						try {
							closeStream();
							openStream();
							stream = this.stream;
							fileSeek = locationOffset-(lastOffset+lastSize);
						} catch (Exception e) {
							// Do nothing;
						}
				}
				// Skip until we get the the index of excitement
				try {
					// skipBytes skips again after a short skip, until fileSeek bytes or the end.
					stream.skipBytes(fileSeek);
				} catch(Exception e) {
					// Just in case it fails.
				}
				// These values must be recorded before reading so the next call can compute its
				// relative skip.
				lastSize=locationSize;
				lastOffset = locationOffset;
				byte bytes[] = new byte[locationSize];
				
				// Read in the data!
				try {
					for(int y=0; y<locationSize; y++) {
						// Invert each byte to decode it.
						bytes[y]=(byte) (-(stream.readUnsignedByte()-255));
					}
				} catch(Exception e) {
					//Do nothing
				}
				// Only a private stream opened for this call is closed here. The shared stream
				// stays open for later reads.
				if(!streamOpen) {
					stream.close();
				}
				return bytes;
			}
		} else {
			throw new IOException();
		}
		if(!streamOpen) {
			stream.close();
		}
		return null;
	}
}
