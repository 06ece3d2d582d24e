import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteImage {
	public int offsetX;
	public int offsetY;
	public int frameIndex;
	public int[][] frameData;
	/**
	 * While set, draw calls are queued and drawn later by flushBatches.
	 */
	public boolean batching;
	public static Vector pendingBatches;
	public Vector batchQueue;
	public boolean queued;
	
	public Image image;
	/**
	 * The width of a single cell.
	 */
	public int drawWidth;
	/**
	 * The height of a single cell.
	 */
	public int drawHeight;
	/**
	 * The resource name the image was loaded from.
	 */
	private String name;
	/**
	 * The actual width of the image resource.
	 */
	public int imageWidth;
	/**
	 * The actual height of the image resource.
	 */
	public int imageHeight;
	/**
	 * Bounds of the area checked by isVisible; a width or height of 0 means the whole view.
	 */
	private static int clipX = 0;
	/**
	 * Bounds of the area checked by isVisible; a width or height of 0 means the whole view.
	 */
	private static int clipY = 0;
	/**
	 * Bounds of the area checked by isVisible; a width or height of 0 means the whole view.
	 */
	private static int clipWidth = 0;
	/**
	 * Bounds of the area checked by isVisible; a width or height of 0 means the whole view.
	 */
	private static int clipHeight = 0;
	
	static {
		pendingBatches = new Vector();
	}
	public SpriteImage() {
		this.offsetY = 0;
		this.offsetX = 0;
		this.frameIndex = 0;
		this.frameData = null;
		this.batching = false;
		
		this.batchQueue = new Vector();
		this.queued = false;
		
		this.image = null;
	}
	
	public SpriteImage(String name) {
		this();
		
		try {
			this.image = PackedResources.loadImage(name);
			this.imageWidth = this.drawWidth = this.image.getWidth();
			this.imageHeight = this.drawHeight = this.image.getHeight();
			
			this.name = name;
			
		} catch (Exception e) {
		}
	}
	public SpriteImage(Image img, int frameWidth, int frameHeight, int mode) {
		this();
		
		try {
			this.image = img;
			this.imageWidth = this.image.getWidth();
			this.imageHeight = this.image.getHeight();

			// 0: frame size in pixels; 1: number of frames across and down
			switch (mode) {
			case 0:
				this.drawWidth = frameWidth;
				this.drawHeight = frameHeight;
				break;
				
			case 1:
				this.drawWidth = imageWidth / frameWidth;
				this.drawHeight = imageHeight / frameHeight;
				break;
			}
		} catch (Exception e) {
		}
	}
	/**
	 * Loads the named image and sets the dimension of a cell.
	 * 
	 * @param name image resource to load
	 */
	public SpriteImage(String name, int frameWidth, int frameHeight, int mode) {
		this();
		
		try {
			this.image = PackedResources.loadImage(name);
			this.imageWidth = this.image.getWidth();
			this.imageHeight = this.image.getHeight();

			this.name = name;
			
			// 0: frame size in pixels; 1: number of frames across and down
			switch (mode) {
			case 0:
				this.drawWidth = frameWidth;
				this.drawHeight = frameHeight;
				break;
				
			case 1:
				this.drawWidth = imageWidth / frameWidth;
				this.drawHeight = imageHeight / frameHeight;
				break;
			}
		} catch (Exception e) {
		}
	}
	
	public String toString() {
		return this.name;
	}
	
	
	public static final boolean isVisible(int x, int y, int width, int height) {
		if (x > -width + clipX && y > -height + clipY &&
				x <= (clipWidth == 0 ? GameScreen.screenWidth : clipX + clipWidth) && y <= (clipHeight == 0 ? GameScreen.screenHeight : clipY + clipHeight)) {
			
			return true;
		}
		
		return false;
	}
	
	public void draw(Object g, int x, int y, int frameX, int frameY, int anchor, boolean useClip) {
		drawAnchored(g, x, y, frameX, frameY, anchor, useClip, true);
	}
	
	public static void flushBatches(Graphics g, Object q) {
		SpriteImage img = null;
		int size = pendingBatches.size();
		
		for (int c = 0; c < size; c++) {
			img = (SpriteImage)pendingBatches.elementAt(c);

			int queueSize = img.batchQueue.size();
			
			for (int cc = 0; cc < queueSize; cc++) {
				short[] item = (short[])img.batchQueue.elementAt(cc);
				
				// Draw now
				img.batching = false;
				
				img.drawAnchored(g, item[0], item[1], item[2], item[3], item[6], item[4] == 1, item[5] == 1);
				
				img.batching = true;
			}
			
			img.batchQueue.removeAllElements();
		}
	}
	
	public void drawAnchored(Object g, int x, int y, int frameX, int frameY, int anchor, boolean useClip, boolean checkVisible) {
		drawBatched(g, x, y, frameX, frameY, anchor, anchor, useClip, checkVisible);
	}
	
	public void drawBatched(Object g, int x, int y, int frameX, int frameY, int anchorDraw, int anchor, boolean useClip, boolean checkVisible) {
		if (batching) {
			if (!queued) {
				pendingBatches.addElement(this);
				queued = true;
			}
			
			batchQueue.addElement(new short[] {(short)x, (short)y, (short)frameX, (short)frameY, useClip ? (short)1 : (short)0, checkVisible ? (short)1 : (short)0, (short)anchorDraw });
		} else {
			if (!GameBoard.isCullingEnabled() || !checkVisible || SpriteImage.isVisible(x, y, drawWidth, drawHeight)) {
				Graphics gg = ((Graphics)g);
				int clipX = 0; int clipY = 0; int clipW = 0; int clipH = 0;
				
				if (useClip) {
					clipX = gg.getClipX();
					clipY = gg.getClipY();
					clipW = gg.getClipWidth();
					clipH = gg.getClipHeight();
				}
				
				int rPixelX = 0;
				int rPixelY = 0;
				
				if ((anchorDraw & Graphics.BOTTOM) == Graphics.BOTTOM) {
					rPixelY = drawHeight;
				} else if ((anchorDraw & Graphics.VCENTER) == Graphics.VCENTER) {
					rPixelY = drawHeight >> 1;
				}

				if ((anchorDraw & Graphics.RIGHT) == Graphics.RIGHT) {
					rPixelX = drawWidth;
				} else if ((anchorDraw & Graphics.HCENTER) == Graphics.HCENTER) {
					rPixelX = drawWidth >> 1;
				}
				
				if (drawWidth != imageWidth || drawHeight != imageHeight) {
					if (frameX > -1 && frameY > -1) {
						gg.setClip(x - rPixelX, y - rPixelY, drawWidth, drawHeight);
					} else if (frameX < 0 || frameY < 0){
						gg.setClip(x - rPixelX, y - rPixelY, imageWidth, imageHeight);
						
						frameX = 0;
						frameY = 0;
					}
				}
				
				// Offset draw position by the cell the frame is in
				gg.drawImage(this.image, x - (drawWidth * frameX) - rPixelX, y - (drawHeight * frameY) - rPixelY, Graphics.TOP | Graphics.LEFT);
				
				if (useClip)
					gg.setClip(clipX, clipY, clipW, clipH);
			}
		}
	}
}
