/*
 * Keeps a grid of byte tile ids loaded from a stream and draws the visible part into a static
 * off-screen image that wraps around like a torus. scrollTo moves the wrap origin (scrollCol,
 * scrollRow) and redraws only the newly exposed edge row or column, or the whole window after a
 * jump of two or more tiles. paint copies that buffer to the screen in up to four clipped pieces
 * that undo the wrap. collectFlags and findFlaggedX/Y read per-tile flag bytes, and collectFlags
 * also starts scripts for object records on the cells a sprite covers. Call order: set
 * tilesetImage and tilesPerRow, createBuffer, construct, load, setBounds, then scrollTo before
 * each paint.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrollable tile map drawn through a wrapping off-screen buffer.
 */
public final class TileMap {
	
	/**
	 * View size in pixels; load may shrink it to the map's pixel size, and setBounds derives the
	 * tile window from it.
	 */
	public TileMap( int viewW, int viewH ) {
		viewWidth = viewW;
		viewHeight = viewH;
	}


	/** Sets the scroll offset of the rendered map.
	 * @param x the screen X coordinate
	 * @param y the screen Y coordinate
	 */
	public final boolean scrollTo( int x, int y ) {
		// The old top-left tile is kept to measure the move in whole tiles after clamping; right
		// after setBounds it holds a far-off sentinel, which forces a full redraw.
		int oldX = viewCol;
		int oldY = viewRow;

		// Pixels become tiles by shifting out 3 bits (8-pixel tiles), e.g. x 100 with offsetX 0
		// gives column 12; only the horizontal axis adds offsetX, as paint and the flag queries
		// do.
		viewCol = ( x + offsetX ) >> TILE_SHIFT;
		viewRow = y >> TILE_SHIFT;
		// Clamping to the setBounds limits keeps the whole viewCols by viewRows window inside the
		// scrollable range, so positions past either end stop at the edge.
		if( viewCol < minX ) {
			viewCol = minX;
		} 

		if( viewRow < minY ) {
			viewRow = minY;
		} 
		
		if( viewCol > maxX ) {
			viewCol = maxX;
		} 

		if( viewRow > maxY ) {
			viewRow = maxY;
		}

		final int dx = viewCol - oldX;
		final int dy = viewRow - oldY;
		if( dx == 0 && dy == 0 ) {

			return false;		
		}
		
		// w and h are exclusive end tile indices of the window, in unwrapped map coordinates.
		final int w = viewCol + viewCols;
		final int h = viewRow + viewRows;		

		// If we scrolled more than one tile, redraw everything.
		if( Math.abs( dx ) >= 2 || Math.abs( dy ) >= 2 ) {
			// The single-edge branch below only covers a one-tile step, so a larger jump resets
			// the wrap origin to the buffer's top-left and repaints every tile of the window.
			scrollCol = 0;
			scrollRow = 0;
			for( int j = viewCol; j < w; ++j ) {
				for( int i = viewRow; i < h; ++i ){
					drawTile( j, i );
				}
			}
			return true;
		}

		// Redraw the row and/or column before/under us.
		scrollCol = wrap( scrollCol + dx, viewCols );
		scrollRow = wrap( scrollRow + dy, viewRows );		
		// Only newly exposed edges are drawn: the bottom row when moving down, the top row when
		// moving up, and likewise the right or left column; a diagonal step draws one row and one
		// column.
		if( dy > 0 ) {

			for( int j = viewCol; j < w; ++j ) {
				drawTile( j, h - 1 );
			}
		}

		if( dy < 0 ) {			
			for( int j = viewCol; j < w; ++j ) {
				drawTile( j, viewRow );
			}
		}

		if( dx > 0 ) {			
			for( int i = viewRow; i < h; ++i ){
				drawTile( w - 1, i );
			}
		}
		if( dx < 0 ) {			
			for( int i = viewRow; i < h; ++i ) {
				drawTile( viewCol, i );
			}
		}
		return true;
	}

	/** Paints the map at the given screen coordinate.
	 * @param x the screen X coordinate
	 * @param y the screen Y coordinate
	 */
	public final void paint( int x, int y ) {
		// ox and oy are the pixel offsets inside the window's first tile, in 0..7 when x and y
		// match the last scrollTo call.
		x += offsetX;
		
		// Compute the off-screen coordinates of the top-left corner.
		final int ox = x - ( viewCol << TILE_SHIFT );
		final int oy = y - ( viewRow << TILE_SHIFT );
		// The screen is split where the wrapped buffer runs out. Example: viewCols 23, scrollCol
		// 20, ox 3, viewWidth 176 gives width1 21 and width2 155; piece one shows buffer pixels
		// 163..183 and piece two shows pixels 0..154 from screen x 21. Rows split the same way.
		final int width1 = Math.min( viewWidth, ( ( viewCols - scrollCol ) << TILE_SHIFT ) - ox );
		final int height1 = Math.min( viewHeight, ( ( viewRows - scrollRow ) << TILE_SHIFT ) - oy );
		final int width2 = viewWidth - width1;
		final int height2 = viewHeight - height1;
		// Paint each of the four parts separately.
		if( width1 > 0 && height1 > 0 ) {	
			GMIDlet.graphics.setClip( 0, 0, width1, height1 );		
			GMIDlet.graphics.drawImage( buffer, - ( ox + ( scrollCol << TILE_SHIFT ) ), 
					- ( oy + ( scrollRow << TILE_SHIFT ) ), Graphics.TOP | Graphics.LEFT );
		}

		if( width2 > 0 && height1 > 0 ) {
			GMIDlet.graphics.setClip( width1, 0, width2, height1 );
			GMIDlet.graphics.drawImage( buffer, width1, 
					- ( oy + ( scrollRow << TILE_SHIFT ) ), Graphics.TOP | Graphics.LEFT );
		}
		
		if( width1 > 0 && height2 > 0 ) {
			GMIDlet.graphics.setClip( 0, height1, width1, height2 );
			GMIDlet.graphics.drawImage( buffer, -( ox + ( scrollCol << TILE_SHIFT )),height1, Graphics.TOP | Graphics.LEFT );
		}
		
		if( width2 > 0 && height2 > 0 ) {
			GMIDlet.graphics.setClip( width1, height1, width2, height2 );
			GMIDlet.graphics.drawImage( buffer, width1, height1, Graphics.TOP | Graphics.LEFT );
		}
	}


	private void drawTile( int mapX, int mapY ) {
		// Map coordinates wrap into the tile array, so positions beyond the map repeat it; the
		// byte is read unsigned, giving ids 0 to 255.
		final int v = Sprite.toUnsigned( tiles[ ( wrap( mapX, cols ) ) + ( wrap( mapY, rows ) ) * cols ] );
		
		// Buffer cell is the tile's offset from the window start, rotated by the wrap origin and
		// scaled to pixels.
		final int x = wrap( mapX - viewCol + scrollCol, viewCols ) << TILE_SHIFT;
		final int y = wrap( mapY - viewRow + scrollRow, viewRows ) << TILE_SHIFT;

		int frame;  
		// Id 0 maps to frame tileCount, one past the count of 8x8 cells in the tileset; ids 1 and
		// 2 map to frames 0 and 1; higher ids read frameTable, which holds the stored frame minus
		// 3, so adding 2 gives the stored frame minus 1 (stored 10 gives 9).
		if( v == 0 ) {
			frame = tileCount;
		} else if( v <= 2 ) {
			frame = v - 1;
		} else {
			frame = frameTable[ v - 3 ] + 2;
		}

		// Clipping to one cell and shifting the tileset so that the frame's cell (column frame %
		// tilesPerRow, row frame / tilesPerRow) lands on it copies a single tile.
		bufferGraphics.setClip( x, y, TILE_WIDTH, TILE_HEIGHT );
		bufferGraphics.drawImage( tilesetImage, x - ((frame % tilesPerRow) << TILE_SHIFT), 
				y - (( frame / tilesPerRow ) << TILE_SHIFT), 
				Graphics.TOP | Graphics.LEFT );
	}


	/**
	 * Tiles outside the window are skipped, since their buffer cells currently belong to other
	 * tiles.
	 */
	private void drawTileIfVisible( final int tileX, final int tileY ) {	
		if( tileX >= viewCol && tileX < ( viewCol + viewCols ) && 
				tileY >= viewRow && tileY < ( viewRow + viewRows ) ) {
			drawTile( tileX, tileY );
		}
	}    

	/**
	 * ORs the flags of every in-bounds tile touched by the sprite's box into the result and starts
	 * scripts for objects on those cells. Right and bottom ends are inclusive.
	 */
	public final int collectFlags( final Sprite sprite, final boolean replace ) {
		int flags = 0;
		final int width = sprite.getWidth();

		// Tile range here, 4-pixel quarter range below: posX 10, offsetX 0, getOffsetX 0 and width
		// 8 give tile columns 1..2 and quarter columns 2..4.
		final int minTX = ( sprite.posX + offsetX + sprite.getOffsetX() ) >> TILE_SHIFT;
		final int maxTX = ( sprite.posX + offsetX + width ) >> TILE_SHIFT;
		final int minTY = ( sprite.posY + sprite.getOffsetY() ) >> TILE_SHIFT;
		final int maxTY = ( sprite.posY + sprite.getHeight() ) >> TILE_SHIFT;

		final int minHX = ( sprite.posX + offsetX + sprite.getOffsetX() ) >> HTILE_SHIFT;
		final int maxHX = ( sprite.posX + offsetX + width ) >> HTILE_SHIFT;
		final int minHY = ( sprite.posY + sprite.getOffsetY() ) >> HTILE_SHIFT;
		final int maxHY = ( sprite.posY + sprite.getHeight() ) >> HTILE_SHIFT;		

		for( int j = minTX; j <= maxTX; ++j ) {

			for( int i = minTY; i <= maxTY; ++i ) {		
				
				if( !inBounds( j, i ) ) {
					continue;
				}
				// cellX and cellY are public, so after the call they hold the last cell visited.
				cellX = wrap( j, cols );
				cellY = wrap( i, rows );								

				// Activate all map objects we intersect
				final int count = objects.length;
				// Object triples are column, row and script byte; -128 marks a cleared object, any
				// other byte is the unsigned script id, started with the cell as argument on every
				// call while the sprite overlaps that cell.
				for( int k=0; k<count; k+=3 ) {
					
					if(objects[k]==cellX && objects[k+1]==cellY && objects[k+2]!=-128) {
						GameScreen2.startScript( Sprite.toUnsigned(objects[k+2]), new short[]{(short)cellX,(short)cellY} );
					}					
				}

				// Find the flags of the tile we're in.
				final int tile = Sprite.toUnsigned( tiles[ cellY * cols + cellX ] );
				// A nonzero tileBits entry gives each 4-pixel quarter two flag bits: bits 0-1
				// top-left, 2-3 top-right, 4-5 bottom-left, 6-7 bottom-right. Only quarters inside
				// the sprite's quarter range contribute; otherwise the whole-tile tileFlags byte
				// is used.
				final byte bflags = tileBits [ tile ];
				if( bflags != 0 ) {
					final int iy = cellY << 1;
					final int ix = cellX << 1;
					byte flag;
					if( iy >= minHY && iy <= maxHY && ix >= minHX && ix <= maxHX ) {						
						flag = ( byte ) ( bflags & 0x3 );
						flags |= flag;					
					}
					
					flag = ( byte ) ( ( bflags >> 2 ) & 0x3 );
					if( iy >= minHY && iy <= maxHY && ix + 1 >= minHX && ix + 1 <= maxHX ) {						
						flags |= flag;					
					}
					
					flag = ( byte ) ( ( bflags >> 4 ) & 0x3 );
					if( iy + 1 >= minHY && iy + 1 <= maxHY && ix >= minHX && ix <= maxHX ) {						
						flags |= flag;					
					}
					
					flag = ( byte ) ( ( bflags >> 6 ) & 0x3 );					
					if( iy + 1 >= minHY && iy + 1 <= maxHY && ix + 1 >= minHX && ix + 1 <= maxHX ) {						
						flags |= flag;					
					}
					
				} else {
				    flags |= tileFlags[ tile ];
				}
			}
		}

		// Flags are ORed into sprite.flags, keeping bits already set there, and also returned.
		sprite.flags |= flags;
		return flags;
	}

	//====================================================== Helper Functions

	public static final int wrap( int val, int max ) {
		// Brings val into 0..max-1: -3 with max 10 gives 7, and 23 gives 3. max must be positive;
		// with zero, negative values loop forever and others throw ArithmeticException.
		while( val < 0 ) {

			val += max;		
		}

		if( val >= max ) { val %= max; }
		return val;
	}

	//============================================================ IO

	public final void load( DataInputStream dis ) throws IOException {
		// Stream layout starts with column and row counts as shorts, then cols*rows tile bytes row
		// by row.
		cols = dis.readShort();
		rows = dis.readShort();

		tiles = new byte[ cols * rows ];
		dis.readFully( tiles );
				// View size is capped at the map's pixel size.
				if( viewWidth > cols * TILE_WIDTH ){
			viewWidth -= viewWidth - cols * TILE_WIDTH;		
		}
		if( viewHeight > rows * TILE_HEIGHT  ){
			viewHeight -= viewHeight - rows * TILE_HEIGHT;
		}
		
		int i, j, count;
		count = Sprite.toUnsigned( dis.readByte() );
		int idCount = Sprite.toUnsigned( dis.readByte() ) + 1;
		
		// Each 8x8 cell is 64 pixels, so shifting by 6 counts cells in tilesetImage, which must be
		// set before loading; a 64 by 32 image gives 32.
		tileCount = ( tilesetImage.getWidth() * tilesetImage.getHeight() ) >> 6;
		frameTable = new int[ idCount ];
		
		// Each record is a short frame number and an id byte, both stored minus 3, with the id
		// indexing frameTable.
		while( count-- > 0 ) {
		    
			i = dis.readShort() - 3;
			j = Sprite.toUnsigned( dis.readByte() ) - 3;
			frameTable[ j ] = i;
		}
				
		// A default flag byte fills tileFlags for every id, ids 0 to 2 are then zeroed, and listed
		// (id, flags) pairs override single ids.
		j = dis.readByte();
		tileFlags = new byte[ idCount + 3 ];
		tileBits = new byte[ idCount + 3 ];
		
		for( i = tileFlags.length - 1; i >= 0; --i ) {
			tileFlags[ i ] = ( byte ) j;			
		} 
		
		tileFlags[0] = 0;
		tileFlags[1] = 0;
		tileFlags[2] = 0;
				
		count = dis.readShort();
		while( count-- > 0 ) {
			i = Sprite.toUnsigned( dis.readByte() );
			j = dis.readByte();
			tileFlags[ i ] = ( byte ) j;
		}

		// Ids not listed here keep tileBits 0 and use tileFlags in collectFlags.
		count = dis.readShort();
		while( count-- > 0 ) {
			i = Sprite.toUnsigned( dis.readByte() );
			j = dis.readByte();
			tileBits[ i ] = ( byte ) j;
		}
		// Object count as a short, then three bytes per object.
		objects = new byte[ dis.readShort() * 3 ];
		dis.readFully( objects );
	}

	public final void setBounds( final int minX, final int minY, final int maxX, final int maxY ) {
		// Bounds are in whole copies of the map: minX 0 and maxX 2 with 40 columns give 80 tiles,
		// 640 pixels.
		final int width = ( maxX - minX ) * cols;
		final int height = ( maxY - minY ) * rows;
		
		pixelWidth = ( width << TILE_SHIFT );
		pixelHeight = ( height << TILE_SHIFT );		

		// Window is the view rounded up with TILE_OFFSET + 1, plus one spare tile: viewWidth 176
		// gives 181 >> 3 = 22, plus 1, so 23 columns.
		viewCols = ( ( ( viewWidth + TILE_OFFSET + 1 ) >> TILE_SHIFT ) + 1 );
		viewRows = ( ( ( viewHeight + TILE_OFFSET + 1 ) >> TILE_SHIFT ) + 1 );

		// If the view is bigger than the map, shrink the view.
		if( viewCols> width ) { viewCols = width; }
		if( viewRows > height ) { viewRows = height; }

		this.minX = minX * cols;
		this.minY = minY * rows;
		// Largest top-left tile that keeps the whole window inside the range; load must run first,
		// as cols, rows and the capped view size are used.
		this.maxX = maxX * cols - viewCols;
		this.maxY = maxY * rows - viewRows;	
		// This sentinel makes the next scrollTo see a move far larger than one tile and repaint
		// the whole buffer.
		viewCol = -0x40000000;
	}	

	private boolean inBounds( final int tileX, final int tileY ) {

		// Accepts tiles from the minimum top-left tile through the last tile of the window at its
		// maximum position.
		if( tileX >= minX && tileX < ( maxX + viewCols ) && tileY >= minY && 
				tileY < ( maxY + viewRows ) ) {
			
			return true;
		}

		return false;    
	}

	public final void setTile( final int tileX, final int tileY, final byte tile ) {		

		// Tiles are indexed without wrapping, so tileX must lie in 0..cols-1 and tileY in
		// 0..rows-1; a visible tile is repainted in the buffer at once.
		tiles[ tileX + tileY * cols ] = tile;
		drawTileIfVisible( tileX, tileY );
	}

	/**
	 * Scans five columns, from two left to two right of the tile at (rawX, cy), left to right, for
	 * tileFlags bit 0x20, returning that column's centre x minus offsetX, or Integer.MAX_VALUE if
	 * none or out of bounds. Columns off the map are skipped, not wrapped.
	 */
	public final int findFlaggedX( int rawX, int cy ) {		
		final int offsetX = this.offsetX;
		rawX += offsetX;
		final int ty = cy >> TILE_SHIFT;
		
		if( !inBounds( rawX >> TILE_SHIFT, ty ) ) {
			return Integer.MAX_VALUE;
		}

		int cx = wrap( rawX >> TILE_SHIFT, cols );

		cy = wrap( ty, rows );		
		final int cols = this.cols;
		final int index = cy * cols;

		for( int j = cx - 2; j <= ( cx + 2 ); ++j ) {
			
			if( j >= 0 && j < cols && 
					( tileFlags[ Sprite.toUnsigned( tiles[ j + index ] ) ] & 0x20 ) != 0 ) {
				return ( j << TILE_SHIFT ) - offsetX + 4;
			}
		}
		
		return Integer.MAX_VALUE;
	}

	/**
	 * Same search along the tile column, top to bottom, returning the centre y of the first
	 * flagged row.
	 */
	public final int findFlaggedY( int rawX, int rawY ) {

		rawX += offsetX;
		final int tx = rawX >> TILE_SHIFT;
		final int ty = rawY >> TILE_SHIFT;		
		if( !inBounds( tx, ty ) ) {
			return Integer.MAX_VALUE;
		}

		final int cx = wrap( tx, cols );
		final int cy = wrap( ty, rows );          
		final int cols = this.cols;
		final int rows = this.rows;

		for( int i = cy - 2; i <= ( cy + 2 ); ++i ) {			
			if( i >= 0 && i < rows &&  
					( tileFlags[ Sprite.toUnsigned( tiles[ cx + ( i * cols ) ] ) ] & 0x20 ) != 0 ) {				
				return ( i << TILE_SHIFT ) + 4;
			}			
		}
			
		return Integer.MAX_VALUE;
	}

	/**
	 * Marks the first object at (x, y) with -128 so collectFlags stops starting its script;
	 * returns its triple's start index cast to byte, or -1 if none matches.
	 */
	public final byte removeObject( int x, int y ) {
	   	int count = objects.length;
		for(int i=0; i<count; i+=3){
			if(objects[i]==x && objects[i+1]==y){
				objects[i+2]=-128;
				return (byte)i;
			}
		}
		return -1;
	}
	public final void clearObject( int i ) {
		// i is a triple start index; an index whose script byte falls past the end is ignored.
		if( i+2 < objects.length )
			objects[i+2] = -128;
	}
	//============================================================ Static data

	public static final int TILE_WIDTH = 8;

	public static final int TILE_HEIGHT = 8;

	public static final int TILE_SHIFT = 3;

	public static final int HTILE_SHIFT = 2;
	
	public static final int TILE_OFFSET = 4;
	
	/**
	 * Shared by all maps; must be set before load and before any drawing.
	 */
	public static Image tilesetImage;

	public static int tilesPerRow;

	public static final void createBuffer( int width, int height ) {

		// Same tile-count formula as setBounds without its clamp, so the buffer fits the largest
		// window; it is static and shared by all maps.
		buffer = Image.createImage( ( ( ( width + TILE_OFFSET + 1 ) >> TILE_SHIFT ) + 1 ) << TILE_SHIFT, 
				( ( ( height + TILE_OFFSET + 1 ) >> TILE_SHIFT ) + 1 ) << TILE_SHIFT );
		bufferGraphics = buffer.getGraphics();
	}

	private static Image buffer;
	private static Graphics bufferGraphics;
	
	//============================================================ Data

	private int viewWidth;
	private int viewHeight;

	public int pixelWidth;
	public int pixelHeight;

	/**
	 * Horizontal shift added to every incoming x in scrolling, painting and flag queries.
	 */
	public int offsetX;
	
	private int minX, minY, maxX, maxY;
	private int viewCol, viewRow, scrollCol, scrollRow, viewCols, viewRows;

	private int tileCount;
	private int[] frameTable;
	public int cellX, cellY;

	private byte[] tiles;
	private byte[] objects;
	
	private byte[] tileFlags;
	private byte[] tileBits;

	private int cols;

	private int rows;

}
