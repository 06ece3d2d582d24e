import java.util.Vector;

import javax.microedition.lcdui.Image;

public class PngImage {
	public byte[] data = null;
	
	public int chunkLength;
	
	public Vector pendingEdits;
	private boolean recording;
	
	public PngImage(String path) {
		this.pendingEdits = new Vector();
		this.recording = true;
		
		data = loadBytes(path);
	}
	
	public int[] getPalette() {
		int chunkPos = -1;
		int[] palette = null;
		
		if ((chunkPos = findChunk("PLTE")) > -1) {
			chunkPos += 4;
			
			palette = new int[chunkLength / 3];
			
			for (int c = 0; c < palette.length; c++) {
				
				palette[c] = ((data[chunkPos]<<16)&0xff0000) + ((data[chunkPos + 1]<<8)&0xff00) + (data[chunkPos + 2]&0xff) & 0xffffff;
				
				chunkPos += 3;
			}
		}
		
		return palette;
	}
	
	public int replacePaletteColor(int find, int replace) {
		int[] palette = getPalette();
		int pos = -1;
		int originalColor = -1;
		boolean replaced = false;
		
		pos = findChunk("PLTE") + 4;
		
		for (int c = 0; c < palette.length; c++) {
			if (palette[c] == (find & 0xffffff)) {
				originalColor = palette[c];
				
				// Replace the original color with the new one
				data[pos + (c * 3)] = (byte)((replace>>16)&0xff);
				data[pos + (c * 3) + 1] = (byte)((replace>>8)&0xff);
				data[pos + (c * 3) + 2] = (byte)((replace)&0xff);
				
				// Keep the local palette in step and note the change
				palette[c] = replace;
				replaced = true;
			}
		}
		
		// Remember the edit so applyPendingEdits can revert it
		if (replaced && recording) {
			pendingEdits.addElement(new Integer(find));
			pendingEdits.addElement(new Integer(replace));
		}
		
		return originalColor;
	}
	
	/**
	 * Recomputes the CRC of the PLTE chunk; the argument is not used.
	 */
	public int updateChunkCrc(String chunkName) {
		int crc = -1;
		int offset = -1;
		
		if ((offset = findChunk("PLTE")) > -1) {
			for (int c = 0; c < chunkLength + 4; c++) {
				crc = crcUpdate(data[offset + c], crc);
			}
			
			crc = ~crc;
			
			offset = offset + 4 + chunkLength;
			
			data[offset] = (byte)(crc >> 24);
			data[offset + 1] = (byte)(crc >> 16);
			data[offset + 2] = (byte)(crc >> 8);
			data[offset + 3] = (byte)(crc);
			
			return crc;
		}
		
		return -1;
	}
	
	public void applyPendingEdits() {
		
		// Revert the recorded edits, newest first, without recording them again
		this.recording = false;
		
		for (int c = pendingEdits.size() - 2; c >= 0; c -= 2) {
			int find = ((Integer)pendingEdits.elementAt(c)).intValue();
			int replace = ((Integer)pendingEdits.elementAt(c + 1)).intValue();
			
			replacePaletteColor(replace, find);
		}

		this.recording = true;
		
		this.pendingEdits.removeAllElements();
	}

	public Image toImage() {
		try {
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			return null;
		}
	}

	private final byte[] loadBytes(String path) {
		byte[] buffer = null;
		buffer = PackedResources.readResource(path);
		return buffer;
	}
	
	// One byte step of the PNG CRC-32
	public int crcUpdate(byte data, int crc) {
		int c = crc;
		c ^= (data & 0xff);
		
		for (int n = 0; n < 8; n++) {
			if ((c & 1) != 0) {
				c = 0xEDB88320 ^ (c >>> 1);
			} else
				c = c >>> 1;
		}
		
		return c;
	}
	
	/**
	 * Returns the offset of the chunk type bytes, or -1, and stores
	 * the chunk's data length in chunkLength.
	 */
	public int findChunk(String findchunk) {
		byte[] find = findchunk.getBytes();
		for (int c = 0; c < data.length; c++) {
			if (data[c] == find[0]) {
				boolean found = true;
				for (int cc = 0; cc < find.length; cc++) {
					if (c + cc < data.length) {
						if (data[c + cc] != find[cc]) {
							found = false;
							break;
						}
					} else {
						found = false;
						break;
					}
				}
				
				// Found the chunk?
				if (found) {
					// Get chunk length
					chunkLength = 0;
					chunkLength += data[c - 1] & 0xff;
					chunkLength += (data[(c - 2)] << 8) & 0xff00;
					chunkLength += (data[(c - 3)] << 16) & 0xff0000;
					chunkLength += (data[(c - 4)] << 24) & 0xff000000;
					
					return c;
				}
			}
		}
		
		return -1;
	}
}
