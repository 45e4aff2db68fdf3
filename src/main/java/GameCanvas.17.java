import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All effect state is static, so flagBits, fadeMatrix and the last and scaled sizes are shared by
 * every call and reflect the most recent draw.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	
	public static int cursorX;
	static int selectedItem;
	
	private static int[] sprites;
	
	public static boolean hasExtraTiles;
	
	static boolean busy;
	
	private static int[] buffer;
	
	// Active effect flags, one bit per effect slot
	static int flagBits;
	// Per-slot effect parameters
	static int[][] fadeMatrix;
	static int lastWidth;
	static int lastHeight;
	static int scaledWidth;
	static int scaledHeight;
	private static int activeFlags;
	
	static boolean alphaBlend;
	
	/**
	 * Restores default parameters for one slot. Slots 15 and 17, and any slot not listed, keep
	 * their values. A mode of -1 in [n][0] of slots 9, 10, 12 and 13 is neither 1 nor 2, so the
	 * caller's blend argument decides.
	 */
	private static void resetSlot(int slot) 
	{
	    switch (slot) {
	      case 17:
	        return;
	      case 16:
	        fadeMatrix[16][0] = 0;
	        return;
	      case 14:
	        // Opaque black, 0xFF000000, as the fill value.
	        fadeMatrix[14][0] = -1 << 24;
	        return;
	      case 13:
	        // 100 percent on both axes with the uniform value at its per-axis sentinel. The
	        // negative color makes scaling take the plain copy path.
	        fadeMatrix[13][1] = 100;
	        fadeMatrix[13][2] = -1;
	        fadeMatrix[13][0] = -1;
	        fadeMatrix[13][3] = 100;
	        fadeMatrix[13][4] = 100;
	        return;
	      case 12:
	        fadeMatrix[12][1] = 255;
	        fadeMatrix[12][0] = -1;
	        return;
	      case 11:
	        fadeMatrix[11][0] = 172;
	        fadeMatrix[11][1] = 104;
	        fadeMatrix[11][2] = 2;
	        fadeMatrix[11][3] = 0;
	        fadeMatrix[11][4] = 0;
	        fadeMatrix[11][5] = 0;
	        fadeMatrix[11][6] = 256;
	        fadeMatrix[11][7] = 512;
	        fadeMatrix[11][8] = 4;
	        fadeMatrix[11][9] = 4;
	        fadeMatrix[11][10] = 16;
	        fadeMatrix[11][11] = 112;
	        fadeMatrix[11][12] = 64;
	        fadeMatrix[11][13] = 72;
	        fadeMatrix[11][14] = 3;
	        return;
	      case 10:
	        fadeMatrix[10][1] = 0;
	        fadeMatrix[10][2] = 40;
	        fadeMatrix[10][3] = 16777215;
	        fadeMatrix[10][4] = 0;
	        fadeMatrix[10][5] = 8;
	        fadeMatrix[10][0] = -1;
	        return;
	      case 9:
	        fadeMatrix[9][1] = -1;
	        fadeMatrix[9][0] = -1;
	        fadeMatrix[9][2] = 0;
	        return;
	      case 6:
	        fadeMatrix[6][0] = 255;
	        return;
	      case 5:
	        fadeMatrix[5][0] = 255;
	        return;
	      case 1:
	        fadeMatrix[1][3] = 250;
	        return;
	      case 0:
	        fadeMatrix[0][4] = 250;
	        return;
	      case 15:
	        return;
	      default:
	        break;
	    }
	}
	
	/**
	 * The shift takes index modulo 32.
	 */
	static final void setFlag(int index, boolean flag) {
	    flagBits |= 1 << index;
	    if ((1 << index & 2559) != 0) {
	      flagBits &= -2560;
	    }
	    // Bits 0 to 4 are also tracked in activeFlags.
	    if ((1 << index & 31) != 0) {
	      activeFlags |= 1 << index;
	    }
	  }
	
	static final void clearFlag(int index, boolean flag) {
	    // Clearing slot 0 while [0][3] is not 3 leaves the bit set and only raises [0][3] to at
	    // least 2.
	    if (index == 0 && fadeMatrix[0][3] != 3) {
	      if (fadeMatrix[0][3] < 2) {
	        fadeMatrix[0][3] = 2;
	      }
	    } else {
	      flagBits &= (1 << index ^ 0xFFFFFFFF);
	      if ((1 << index & 31) != 0) {
	        activeFlags &= (1 << index ^ 0xFFFFFFFF);
	      }
	    }
	  }
	
	  static final int getTargetWidth() {
	    int n = fadeMatrix[13][1]; 
	    // Any uniform value other than 100 in [13][1] wins over the per-axis values in [13][3] and
	    // [13][4]. 100 means per-axis.
	    return  n != 100 ?  n :  fadeMatrix[13][3];
	  }

	  static final int getTargetHeight() {
	    int n = fadeMatrix[13][1]; 
	    return  n != 100 ?  n :  fadeMatrix[13][4];
	  }

	  static final void setTargetSize(int size) {
	    int n =  size;
	    // All three are written so both getters agree whichever branch they take.
	    fadeMatrix[13][1] = n;
	    fadeMatrix[13][3] = n;
	    fadeMatrix[13][4] = n;
	  }

	  	  
	  static final int[] drawWithEffects(Graphics g, int[] src, int x, int y, int width, int height, int flags, boolean needCopy, boolean blend, boolean doDraw)
	  {
	    // alphaBlend mirrors needCopy here; drawLayer overwrites it from its alpha.
	    alphaBlend = needCopy;
	    
	    lastWidth = width;
	    lastHeight = height;
	    scaledWidth = width;
	    scaledHeight = height;
	    
	    // Mask 0x5600 covers 0x200, 0x400, 0x1000 and 0x4000. For those effects the image is
	    // transformed first, and rotation bit 4 swaps width and height. Scaling, 0x2000, is
	    // outside the mask and transforms on its own.
	    if ((flagBits & 0x5600) != 0) 
	    {
	      if ((flags & 0x4) != 0) 
	      {
	        lastWidth = height;
	        lastHeight = width;
	        width = lastWidth;
	        height = lastHeight;
	      }
	      src = ImageData.transform(src, width, height, flags, null);
	    }
	    int[] result = ImageData.workBuffer(src, width, height);
	    
	    // ============================================================
	    // Scaling (flag 0x2000)
	    // ============================================================
	    if ((flagBits & 0x2000) != 0) 
	    {
	      // 1 forces fixed alpha, 2 forces source alpha, anything else defers to blend.
	      int alphaMode = fadeMatrix[13][0];
	      boolean useSrcAlpha = (alphaMode == 1) ? false : (alphaMode == 2 ? true : blend);
	      
	      int percentW = getTargetWidth();
	      int percentH = getTargetHeight();
	      int argbColor = fadeMatrix[13][2];
	      
	      int mirrorFlags = flags;
	      // Horizontal mirror, bit 1, is left to the sampling loops below unless rotation bit 4 is
	      // set. In that case transform applies every flag and sampling does not mirror.
	      int transFlags = mirrorFlags & ~1;
	      if ((mirrorFlags & 0x4) != 0) 
	      {
	        transFlags = mirrorFlags;
	        mirrorFlags = 0;
	      }
	      if (transFlags != 0) 
	      {
	        if ((transFlags & 0x4) != 0) 
	        {
	          lastWidth = height;
	          lastHeight = width;
	          width = lastWidth;
	          height = lastHeight;
	        }
	        src = ImageData.transform(src, width, height, transFlags, null);
	        result = ImageData.workBuffer(src, width, height);
	      }
	      
	      // Target size in percent, rounded up
	      int dstW = width * percentW / 100 + ((width * percentW) % 100 != 0 ? 1 : 0);
	      // Same rounding as dstW: width 10 at 33 percent is 330/100 = 3 with remainder 30, so 4.
	      int dstH = height * percentH / 100 + ((height * percentH) % 100 != 0 ? 1 : 0);
	      
	      scaledWidth = dstW;
	      scaledHeight = dstH;
	      // scaledWidth and scaledHeight keep the unclipped size even when nothing is drawn.
	      if (dstW <= 0 || dstH <= 0) {
	        return null;
	      }
	      
	      int[] outBuf = result;
	      int[] inBuf = src;
	      
	      // 8.8 fixed point source steps
	      int scaleX = (width << 8) / dstW;
	      // Width 10 scaled to 4 gives scaleX (10<<8)/4 = 640, that is 2.5 source pixels per
	      // output pixel.
	      int scaleY = (height << 8) / dstH;
	      
	      int clipLeft = g.getClipX();
	      int clipTop = g.getClipY();
	      int clipW = g.getClipWidth();
	      int clipH = g.getClipHeight();
	      
	      int fullW = dstW;
	      int leftStart = 0;   
	      int clipRight = dstW;
	      int topStart = 0;    
	      
	      // After clipping, leftStart is the first visible column and clipRight one past the last,
	      // both in unclipped output columns. topStart is the first visible row.
	      if (x < clipLeft) 
	      {
	        int cutLeft = clipLeft - x;
	        dstW -= cutLeft;
	        if (dstW <= 0) {
	          return null;
	        }
	        leftStart = cutLeft;
	        x = clipLeft;
	      }
	      if (y < clipTop) 
	      {
	        int cutTop = clipTop - y;
	        dstH -= cutTop;
	        if (dstH <= 0) {
	          return null;
	        }
	        topStart = cutTop;
	        y = clipTop;
	      }
	      if (x + dstW > clipLeft + clipW) 
	      {
	        dstW = clipLeft + clipW - x;
	        if (dstW <= 0) {
	          return null;
	        }
	        clipRight = leftStart + dstW;
	      }
	      if (y + dstH > clipTop + clipH) 
	      {
	        dstH = clipTop + clipH - y;
	        if (dstH <= 0) {
	          return null;
	        }
	      }
	      
	      // Rows that fit into the output buffer at once
	      int blockRows = outBuf.length / dstW;
	      // An output buffer shorter than one clipped row draws nothing.
	      if (blockRows <= 0) {
	        return null;
	      }
	      
	      int rowsLeft = blockRows;
	      int dy = y;
	      int pixelIdx = 0;

	      // A negative color selects the plain copy. Otherwise its low byte, or in the source
	      // alpha path the whole value, sets alpha.
	      if (argbColor < 0) 
	      {
	        // Plain copy, filled from the last row upwards
	        int blockSize = blockRows * dstW;
	        int srcStart;
	        int srcStep;
	        // Columns are written right to left. So the unmirrored start is the source of column
	        // clipRight-1 stepping back, and the mirrored start is the source of column
	        // fullW-clipRight stepping forward.
	        if ((mirrorFlags & 1) != 0) 
	        {
	          srcStart = (fullW - clipRight) * scaleX;
	          srcStep = scaleX;
	        } 
	        else 
	        {
	          srcStart = (clipRight - 1) * scaleX;
	          srcStep = -scaleX;
	        }
	        // Rows are filled bottom up, so the first strip flushed is the remainder at the bottom
	        // and every later strip is full. For dstH 10 and blockRows 4, strips of 2, 4 and 4
	        // rows are drawn at y+8, y+4 and y. The last flush lands exactly on row 0, so no tail
	        // flush follows this loop.
	        int rowsInBlock = dstH - dstH / blockRows * blockRows;
	        if (rowsInBlock == 0) {
	          rowsInBlock = blockRows;
	        }
	        int blockH = rowsInBlock;
	        int outPos = rowsInBlock * dstW;
	        int blockY = y + dstH - rowsInBlock;
	        int row = dstH;
	        int srcY = (dstH + topStart) * scaleY;
	        while (--row >= 0) 
	        {
	          srcY -= scaleY;
	          // srcPos carries the row offset in 8.8 as well, so source row times width times 256
	          // must stay below 2^31.
	          int srcPos = ((srcY >> 8) * width << 8) + srcStart;
	          int col = clipRight;
	          while (--col >= leftStart) 
	          {
	            outPos--;
	            outBuf[outPos] = inBuf[srcPos >> 8];
	            srcPos += srcStep;
	          }
	          if (--rowsInBlock == 0) 
	          {
	            if (doDraw) {
	              // The plain path passes needCopy as the last argument, whereas the colored paths
	              // always pass true.
	              drawPixels(g, outBuf, 0, dstW, x, blockY, dstW, blockH, needCopy);
	            }
	            blockH = blockRows;
	            blockY -= blockRows;
	            rowsInBlock = blockRows;
	            outPos = blockSize;
	          }
	        }
	      } 
	      else 
	      {
	        int startX;
	        int stepX;
	        if ((mirrorFlags & 1) != 0) 
	        {
	          startX = (fullW - leftStart - 1) * scaleX;
	          stepX = -scaleX;
	        } 
	        else 
	        {
	          startX = leftStart * scaleX;
	          stepX = scaleX;
	        }

	        if (!useSrcAlpha && !needCopy) 
	        {
	          // Fixed alpha for every pixel
	          int fixedAlpha = (argbColor & 0xFF) << 24;
	          int row = 0;
	          int srcY = topStart * scaleY;
	          while (row < dstH) 
	          {
	            int rowBase = (srcY >> 8) * width;
	            int col = 0;
	            int srcX = startX;
	            while (col < dstW) 
	            {
	              outBuf[pixelIdx++] = fixedAlpha | inBuf[rowBase + (srcX >> 8)] & 16777215;
	              col++;
	              srcX += stepX;
	            }
	            if (--rowsLeft == 0) 
	            {
	              if (doDraw) {
	                drawPixels(g, outBuf, 0, dstW, x, dy, dstW, blockRows, true);
	              }
	              dy += blockRows;
	              rowsLeft = blockRows;
	              pixelIdx = 0;
	            }
	            row++;
	            srcY += scaleY;
	          }
	        } 
	        else if (!useSrcAlpha && needCopy) 
	        {
	          // Fixed alpha, black and magenta pixels become transparent
	          int fixedAlpha = (argbColor & 0xFF) << 24;
	          int row = 0;
	          int srcY = topStart * scaleY;
	          while (row < dstH) 
	          {
	            int rowBase = (srcY >> 8) * width;
	            int col = 0;
	            int srcX = startX;
	            while (col < dstW) 
	            {
	              int colValue = inBuf[rowBase + (srcX >> 8)] & 16777215;
	              if (colValue != 16711935 && colValue != 0) 
	              {
	                outBuf[pixelIdx++] = fixedAlpha | colValue;
	              } 
	              else 
	              {
	                outBuf[pixelIdx++] = 0;
	              }
	              col++;
	              srcX += stepX;
	            }
	            if (--rowsLeft == 0) 
	            {
	              if (doDraw) {
	                drawPixels(g, outBuf, 0, dstW, x, dy, dstW, blockRows, true);
	              }
	              dy += blockRows;
	              rowsLeft = blockRows;
	              pixelIdx = 0;
	            }
	            row++;
	            srcY += scaleY;
	          }
	        } 
	        else 
	        {
	          // Source alpha scaled by the configured alpha
	          int row = 0;
	          int srcY = topStart * scaleY;
	          while (row < dstH) 
	          {
	            int rowBase = (srcY >> 8) * width;
	            int col = 0;
	            int srcX = startX;
	            while (col < dstW) 
	            {
	              int idx = rowBase + (srcX >> 8);
	              int srcAlpha = inBuf[idx] >>> 24;
	              // argbColor acts as a factor out of 256: source alpha 255 with 128 gives 127.
	              // Keep it within 0 to 256, or the product wraps through the & 255.
	              int colA = ((srcAlpha * argbColor >> 8) & 255) << 24;
	              outBuf[pixelIdx++] = colA | inBuf[idx] & 16777215;
	              col++;
	              srcX += stepX;
	            }
	            if (--rowsLeft == 0) 
	            {
	              if (doDraw) {
	                drawPixels(g, outBuf, 0, dstW, x, dy, dstW, blockRows, true);
	              }
	              dy += blockRows;
	              rowsLeft = blockRows;
	              pixelIdx = 0;
	            }
	            row++;
	            srcY += scaleY;
	          }
	        }
	        
	        // Draws the final partial strip. The colored paths fill top down, so the remainder
	        // comes last.
	        if (doDraw && rowsLeft != blockRows) {
	          drawPixels(g, outBuf, 0, dstW, x, dy, dstW, blockRows - rowsLeft, true);
	        }
	      }

	      if (doDraw) 
	      {
	        return null;
	      } else {
	        return outBuf;
	      }
	    }
	    
	    // Bits 0x10000 and 0x20000 switch off the remaining effects. Only the first matching
	    // effect below runs, in the order listed.
	    if ((flagBits & 0x20000) == 0 && (flagBits & 0x10000) == 0) 
	    {
	      // fadePixels (0x1000)
	      if ((flagBits & 0x1000) != 0) {
	        int mode = fadeMatrix[12][0];
	        return fadePixels(src, result, width * height, fadeMatrix[12][1], needCopy,
	                          mode == 1 ? false : (mode == 2 ? true : blend));
	      }
	      
	      // shadePixels (0x200)
	      if ((flagBits & 0x200) != 0) {
	        int mode = fadeMatrix[9][0];
	        return shadePixels(src, result, width * height, fadeMatrix[9][2],
	                           fadeMatrix[9][1], needCopy,
	                           mode == 1 ? false : (mode == 2 ? true : blend));
	      }
	      
	      // drawGauge (0x400)
	      if ((flagBits & 0x400) != 0) {
	        int mode = fadeMatrix[10][0];
	        return drawGauge(g, src, result, x, y, width, height,
	                         mode == 1 ? false : (mode == 2 ? true : blend));
	      }
	      
	      // drawLayer mode 0x20
	      if ((flagBits & 0x20) != 0) {
	        return drawLayer(g, src, result, x, y, width, height, flags, flagBits & 480, fadeMatrix[5][0], 0, true);
	      }
	      
	      // drawLayer mode 0x40
	      if ((flagBits & 0x40) != 0) {
	        return drawLayer(g, src, result, x, y, width, height, flags, flagBits & 480, fadeMatrix[6][0], 0, true);
	      }
	      
	      // fillPixels (0x4000), only when 0x80 and 0x100 are off
	      if ((flagBits & 0x80) == 0 && (flagBits & 0x100) == 0 && (flagBits & 0x4000) != 0) {
	        return fillPixels(src, result, width * height, fadeMatrix[14][0]);
	      }
	    }
	    
	    return null;
	  }
	  
	 static final int[] drawLayer(Graphics g, int[] src, int[] dst, int srcX, int srcY, int width, int height, int mode, int flags, int alpha, int overlayMode, boolean clip)
	  {
	    boolean clipEnabled = clip;
	    int clipX = g.getClipX();
	    int clipY = g.getClipY();
	    int clipW = g.getClipWidth();
	    int clipH = g.getClipHeight();
	    
	    int startX = 0;
	    int startY = 0;
	    
	    int rectW = 0;
	    int rectH = 0;
	    
	    // Rotated by 90 degrees: swap width and height
	    if ((mode & 0x4) != 0) 
	    {
	      int tmp = height;
	      height = width;
	      width = tmp;
	    }
	    
	    rectW = width;
	    rectH = height;
	    
	    // Clip to the current clip rectangle
	    if (srcY + rectH > clipY + clipH) 
	    {
	      rectH = clipY + clipH - srcY;
	    }
	    if (srcX + rectW > clipX + clipW) 
	    {
	      rectW = clipX + clipW - srcX;
	    }
	    // startX and startY become the offsets of the visible part inside the full-size layout.
	    if (srcX < clipX) 
	    {
	      startX = clipX - srcX;
	      rectW -= startX;
	      srcX += startX;
	    }
	    if (srcY < clipY) 
	    {
	      startY = clipY - srcY;
	      rectH -= startY;
	      srcY += startY;
	    }
	    
	    if (width <= 0 || rectW <= 0) 
	    {
	      return src;
	    }
	    
	    if (height <= 0 || rectH <= 0) 
	    {
	      return src;
	    }
	    
	    if (clipEnabled) 
	    {
	      int h = rectH;
	      int w = rectW;
	      int sy = srcY;
	      int sx = srcX;
	      int dw = rectW;
	      int d = 0;
	      int[] targetCopy = dst;
	    }
	    
	    // Move the clipped rows to their place in the full-size layout
	    if (rectW != width || rectH != height) 
	    {
	      int sourceIndex;
	      for (sourceIndex = rectH - 1; sourceIndex >= 0; sourceIndex--) 
	      {
	        int sourceOffset = sourceIndex * rectW;
	        int destinationOffset = (startY + sourceIndex) * width + startX;
	        System.arraycopy(dst, sourceOffset, dst, destinationOffset, rectW);
	      }
	    }
	    
	    // Walk the source in the order given by the mirror/rotate mode
	    int startRow, endRow, rowStep, lastCol, colStep, startCol, base, baseStep;
	    
	    // With rotation each output row walks one source column, stepping by height per pixel. Bit
	    // 1 reverses the row order and bit 2 the column direction. Without rotation bit 2 flips
	    // rows and bit 1 flips columns.
	    if ((mode & 0x4) != 0) 
	    {
	      startRow = 0;
	      endRow = height;
	      rowStep = 1;
	      if ((mode & 0x1) != 0) 
	      {
	        startRow = height - 1;
	        endRow = -1;
	        rowStep = -1;
	      }
	      
	      lastCol = width - 1;
	      colStep = -height;
	      startCol = (width - 1) * height;
	      if ((mode & 0x2) != 0) 
	      {
	        colStep = height;
	        startCol = 0;
	      }
	      
	      baseStep = rowStep;
	      base = startRow;
	    } 
	    else 
	    {
	      startRow = 0;
	      endRow = height;
	      rowStep = 1;
	      if ((mode & 0x2) != 0) 
	      {
	        startRow = height - 1;
	        endRow = -1;
	        rowStep = -1;
	      }
	      
	      lastCol = width - 1;
	      colStep = 1;
	      startCol = 0;
	      if ((mode & 0x1) != 0) 
	      {
	        colStep = -1;
	        startCol = width - 1;
	      }
	      
	      baseStep = rowStep * width;
	      base = startRow * width;
	    }
	    
	    // Apply each blend selected in flags
	    if ((flags & 0x20) != 0) 
	    {
	      blendSlot5(src, base, startCol, baseStep, dst, startRow, rowStep, endRow, lastCol, colStep, alpha);
	    }
	    if ((flags & 0x40) != 0) 
	    {
	      blendSlot6(src, base, startCol, baseStep, dst, startRow, rowStep, endRow, lastCol, colStep, alpha);
	    }
	    if ((flags & 0x80) != 0) 
	    {
	      overlayBlend(src, base, startCol, baseStep, dst, startRow, rowStep, endRow, lastCol, colStep, alpha, overlayMode);
	    }
	    if ((flags & 0x100) != 0) 
	    {
	      colorDodgeBlend(src, base, startCol, baseStep, dst, startRow, rowStep, endRow, lastCol, colStep, alpha);
	    }
	    
	    // These hold the post-rotation size. The early returns above leave them and alphaBlend
	    // unchanged.
	    lastWidth = width;
	    lastHeight = height;
	    // Any alpha below 255 marks the output as needing blending.
	    alphaBlend = (alpha < 255);
	    
	    return dst;
	  }

	  // Overlay blend, used for flag 0x80. overlayMode 0 picks the source as base layer, else the destination.
	  private static final void overlayBlend(int[] src, int base, int startCol, int baseStep, int[] dst, int startRow,
	                             int rowStep, int endRow, int lastCol, int colStep, int alpha, int overlayMode)
	  {
	    // Per channel, a base below 128 gives 2*a*b/256, otherwise 255 - 2*(255-a)*(255-b)/256.
	    // Base 64 with 200 gives 12800>>7 = 100; base 200 with 100 gives 255 - (8525>>7) = 189.
	    // alpha must be 0 to 255 because it is shifted into the top byte unmasked.
	    int a = 0;

	    if (overlayMode == 0) 
	    {
	      for (int row = startRow; row != endRow; row += rowStep) 
	      {
	        int k = base + startCol;
	        for (int j = lastCol; j >= 0; j--) 
	        {
	          int p = dst[a];
	          int q = src[k];
	          int pr = p >> 16 & 255;
	          int pg = p >> 8 & 255;
	          int pb = p & 255;
	          int qr = q >> 16 & 255;
	          int qg = q >> 8 & 255;
	          int qb = q & 255;
	          int r, g, b;

	          if (qr < 128) 
	          {
	            r = qr * pr >> 7;
	          } 
	          else 
	          {
	            r = 255 - ((255 - qr) * (255 - pr) >> 7);
	          }
	          if (qg < 128) 
	          {
	            g = qg * pg >> 7;
	          } 
	          else 
	          {
	            g = 255 - ((255 - qg) * (255 - pg) >> 7);
	          }
	          if (qb < 128) 
	          {
	            b = qb * pb >> 7;
	          } 
	          else 
	          {
	            b = 255 - ((255 - qb) * (255 - pb) >> 7);
	          }

	          dst[a] = (alpha << 24) | (r << 16) | (g << 8) | b;

	          k += colStep;
	          a++;
	        }
	        base += baseStep;
	      }
	      return;
	    }

	    for (int row = startRow; row != endRow; row += rowStep) 
	    {
	      int k = base + startCol;
	      for (int j = lastCol; j >= 0; j--) 
	      {
	        int q = src[k];
	        int p = dst[a];
	        int qr = q >> 16 & 255;
	        int qg = q >> 8 & 255;
	        int qb = q & 255;
	        int pr = p >> 16 & 255;
	        int pg = p >> 8 & 255;
	        int pb = p & 255;
	        int r, g, b;

	        if (pr < 128) 
	        {
	          r = pr * qr >> 7;
	        } 
	        else 
	        {
	          r = 255 - ((255 - pr) * (255 - qr) >> 7);
	        }
	        if (pg < 128) 
	        {
	          g = pg * qg >> 7;
	        } 
	        else 
	        {
	          g = 255 - ((255 - pg) * (255 - qg) >> 7);
	        }
	        if (pb < 128) 
	        {
	          b = pb * qb >> 7;
	        } 
	        else 
	        {
	          b = 255 - ((255 - pb) * (255 - qb) >> 7);
	        }

	        dst[a] = (alpha << 24) | (r << 16) | (g << 8) | b;

	        k += colStep;
	        a++;
	      }
	      base += baseStep;
	    }
	  }

	  // Color dodge blend, used for flag 0x100
	  private static final void colorDodgeBlend(int[] src, int base, int startCol, int baseStep, int[] dst, int startRow,
	                               int rowStep, int endRow, int lastCol, int colStep, int alpha)
	  {
	    // Each channel is p*256/(255-q), clamped to 255. q of 255 goes straight to 255, so the
	    // divisor never reaches 0. p 50 with q 155 gives 12800/100 = 128; p 100 gives 256, clamped
	    // to 255.
	    int a = 0;

	    for (int row = startRow; row != endRow; row += rowStep) 
	    {
	      int k = base + startCol;
	      for (int j = lastCol; j >= 0; j--) 
	      {
	        int p = dst[a];
	        int q = src[k];

	        int pr = p >> 16 & 255;
	        int pg = p >> 8 & 255;
	        int pb = p & 255;
	        int qr = q >> 16 & 255;
	        int qg = q >> 8 & 255;
	        int qb = q & 255;
	        int r, g, b;

	        if (qr == 255) 
	        {
	          r = 255;
	        } 
	        else 
	        {
	          r = (pr << 8) / (255 - qr);
	          if (r > 255) 
	          {
	            r = 255;
	          }
	        }
	        if (qg == 255) 
	        {
	          g = 255;
	        } 
	        else 
	        {
	          g = (pg << 8) / (255 - qg);
	          if (g > 255) 
	          {
	            g = 255;
	          }
	        }
	        if (qb == 255) 
	        {
	          b = 255;
	        } 
	        else 
	        {
	          b = (pb << 8) / (255 - qb);
	          if (b > 255) 
	          {
	            b = 255;
	          }
	        }

	        dst[a] = (alpha << 24) | (r << 16) | (g << 8) | b;

	        k += colStep;
	        a++;
	      }
	      base += baseStep;
	    }
	  }

}
