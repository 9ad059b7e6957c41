/*
 * A menu node whose type code picks how it draws value (a String, String array, child node or
 * nodes, byte frame spec, Sprite, or int pair) or the string-table ids in indices. getWidth and
 * getHeight repeat the same type switch so callers can lay nodes out before painting. index picks
 * one entry from an array value or from indices, an optional label from GameScreen.strings sits
 * above the content in font 3, and UIROW nodes place children side by side. Fields are public and
 * set by callers; parent must be set for SPRITE nodes and scratchSprite for UITOOLTIP nodes.
 */
import javax.microedition.lcdui.Graphics;

public final class UiNode {

	/**
	 * labelIndex -1 means no label.
	 */
	public UiNode( int type, int[]indices, Object value ){		
		this.type = type;
		this.indices = indices;
		this.value = value;
		labelIndex = -1;
		applyType( type ); 
	}

	/**
	 * A negative index leaves indices null, so no string id is drawn.
	 */
	public UiNode( int type, int index, Object value ) {
		
		this.type = type;		
		if( index < 0 ) {
			 
			this.indices = null;
			
		} else  {
			 
			this.indices = new int[1];
			this.indices[0] = index;	
		} 
		
		this.value = value;
		labelIndex = -1;
		applyType( type );		
	}

	public UiNode( int type, int index ) {
 
		this.type = type;		
		if( index < 0 ) {
			 
			this.indices = null;
			
		} else  {
			 
			this.indices = new int[1];
			this.indices[0] = index;	
		} 
		
		value = null;
		labelIndex = -1;
		
		applyType( type );
	}

	/**
	 * TEXT and MULTILINETEXT get font 0 and every other type font 3; a SPRITE value is reset and
	 * marked done, so it must already be a Sprite.
	 */
	private final void applyType( int type ) {
		switch( type ) {
		
			case TEXT:
			case MULTILINETEXT:				
				font = 0;
				break;
			
			case SPRITE:
				( ( Sprite ) value ).reset();
				( ( Sprite ) value ).done = true;			
				font = 3;
			break;
					
			default:
				font = 3;
			break;
		}
	}
	
	/**
	 * This method Paints the node
	 * @param g
	 * @param anchor
	 */
	public final void paint( Graphics g, int anchor ) {
		
		int v = 0;
		UiNode child = null;
		
		// The label takes font 3 height plus 2 pixels, and the translate puts the content below
		// it; each exit from paint translates back by v to restore the caller's origin.
		if( labelIndex != -1 ) { // for labels of each node								
			
			v = GMIDlet.getFontHeight( 3 ) + 2; 
			GMIDlet.drawString( 3, GameScreen.strings[ labelIndex ], x, y, anchor );
			g.translate( 0, v );			

		}
					
		//=================== Paint the Value of the Node		
		
		if( value != null ) {

			switch( type ) {
			
			case UIFRAME:
				
				// A two-byte spec goes to drawImageIndex; any other length passes its first five
				// bytes to drawFrame.
				if( value instanceof byte[] ) {
					if( ( ( byte [ ] ) value ).length == 2 )
						GMIDlet.drawImageIndex( ( ( byte [] ) value )[ 0 ], x, y, ( ( byte [] ) value )[ 1 ] );
					else
						GMIDlet.drawFrame( ( ( byte [] ) value )[ 0 ], x, y, ( ( byte [] ) value )[ 1 ], ( ( byte [] ) value )[ 2 ], ( ( byte [] ) value )[ 3 ], ( ( byte [] ) value )[ 4 ] );
				}
				
				break;
				
			case TEXT:
				
				if( value instanceof String ) {
					
					GMIDlet.drawString( font, ( String ) value, x, y, anchor );			
				
				} else if( value instanceof String[] ) {						
					
					// index picks the String or child node from an array; a child paints with its
					// own position and label.
					GMIDlet.drawString( font, ( ( String[] ) value )[ index ], x, y, anchor );											
				
				} else {						
					
					if( value instanceof UiNode ) { child = ( UiNode ) value;						
					
					} else { child = ( ( UiNode[] ) value )[ index ]; }						

					child.paint( g, anchor );							
				}
				
				break;

			case MENU:				
				
				GMIDlet.drawString( font, ( String ) value, x, y, anchor );
				
			break;
				
			case SPRITE:

				// The sprite advances only while the owning ListMenu is animating; its draw takes
				// absolute coordinates, so the translation is removed, added to x and y, and
				// restored.
				if( parent.animating ) { ( ( Sprite ) value ).update(); }
				int tx = g.getTranslateX();
				int ty =g.getTranslateY();
				g.translate(-tx, -ty);				
				( ( Sprite ) value ).draw( tx + x , +  ty + y );
				g.translate(tx, ty);
				break;

			case MULTIFONTTEXT:
			{
				String[] texts = ( ( String[] ) value );
				
				// Second string is right-aligned at x + index and drops one font line when both
				// widths exceed x + index: x 10, index 100, widths 60 and 70 give 130 > 110, so it
				// moves down.
				GMIDlet.drawString( font, texts[ 0 ], x, y, Graphics.TOP | Graphics.LEFT ); 
				int lineY = 0; 
				if( ( GMIDlet.getStringWidth( font, texts[ 0 ] ) + GMIDlet.getStringWidth( font, texts[ 1 ] ) ) > x + index ) {						
					lineY = GMIDlet.getFontHeight( font );							
				}							
				GMIDlet.drawString( font, texts[ 1 ] , ( x + index ) , ( lineY + y ), Graphics.TOP | Graphics.RIGHT );	
			}
			break;
			
			case MULTILINETEXT: {
				int offset = 0;
				final int height = GMIDlet.getFontHeight( font ) + 2; 
				for( int j = 0; j < ( ( String[] )value ).length; ++j ) {
					
					GMIDlet.drawString( font, ( ( String[] )value )[j], x, y + offset, anchor );
					offset += height;
				}				
			}
			break;
			
			case UIROW:
				UiNode[] row = ( UiNode[] )value;
				// Each child is followed by a translate of its width; the last translate returns
				// to the starting origin.
				int translate = g.getTranslateX();
				for( int j = 0; j < row.length; ++j ) {
					row[j].paint( g, anchor );						
					g.translate( row[j].getWidth(), 0 ); 
				}
				g.translate( translate - g.getTranslateX(), 0 );
				break;
			
			case LINE:
				
					// value is {length, colour}; the line is drawn at origin 0 on the screen
					// Graphics, ending at 0 for RIGHT anchors and centred on it for HCENTER.
					int[] line = ( int[] )value;
					GMIDlet.graphics.setColor( line[1] );
					int startX = 0;
					int len = line[0];
					if( ( anchor & Graphics.RIGHT ) != 0 ){
						
						startX = startX - len;
					
					} else if( ( anchor & Graphics.HCENTER ) != 0 ){
						
						startX = startX - ( len >> 1 );
					}
					GMIDlet.graphics.drawLine( startX, 0, ( startX + len ), 0 );					
				break;
				
			case UITOOLTIP:
				
				// value bytes select the scratchSprite frame, drawn in absolute coordinates with y
				// moved down by its height minus its vertical offset.
				scratchSprite.setFrame( ( ( byte[] ) value )[0], ( ( byte[] ) value )[1] );
				int translateX = g.getTranslateX();
				int translateY = g.getTranslateY();
				g.translate(-translateX, -translateY);				
				scratchSprite.draw(translateX + x , translateY + y -  scratchSprite.getOffsetY() 
						+ scratchSprite.getHeight());
				g.translate(translateX, translateY);
				break;
				
			default:
				break;
			}
			
			// A child node already drew the content, so the string-id pass is skipped and only the
			// label shift is undone.
			if( type == TEXT && ( value instanceof UiNode ||
					value instanceof UiNode[]) ){
				g.translate(0,-v);
				return;
			}				
		}
		
		if( indices != null ) {
			
			switch( type ) {
			
			case TEXT:
				
				// With several ids, index picks one if it is in range; otherwise the first id is
				// drawn.
				if( indices.length > 1 && index < indices.length ) {
					GMIDlet.drawString( font, GameScreen.strings[ indices[ index ] ], x, y, anchor );
				} else {
					GMIDlet.drawString( font, GameScreen.strings[ indices[ 0 ] ], x, y, anchor );
				}
				
				break;

			case MENU:
				
				GMIDlet.drawString( font, GameScreen.strings[ indices[0] ], x, y, anchor );				

				break;
				
			case MULTILINETEXT:
				int lineY = 0;
				final int height = GMIDlet.getFontHeight( font ) + 2;
				for( int j = 0; j < indices.length; ++j ) {
					GMIDlet.drawString( font, GameScreen.strings[ indices[j] ], x, y + lineY, anchor );
					lineY += height;
				}
				break;

			default:
				break;
			}
		}
		   g.translate(0,-v);
		
}

	public final boolean isFocusable() {
		return ( ( type == PROPERTY ) || ( type == TEXT ) || 
				( type == MULTILINETEXT ) || ( type == UIROW) );
	}

	/**
	 * Follows paint's layout: label height plus content height for the type, using indices when
	 * value is null.
	 */
	public final int getHeight() {
		//=========================== Height Adjustment for the Label
		int height = 0;
		if( labelIndex != -1 ) {
			height = GMIDlet.getFontHeight( 3 ) + 2;
		}

		if( value != null ) {
			
			switch( type ) {

			case UIFRAME:
				// The spec stands alone or is the second element of {label, frame}; a two-byte
				// spec uses the full image height, longer ones divide it by frame[2].
				if( value instanceof byte[] || value instanceof Object[] ) {
					// a label and a frame: the frame's height
					byte[] frame = value instanceof byte[] ? ( byte[] ) value : ( byte[] )( ( Object[] )value )[1];
					if( frame.length == 2 ) 
						
						return height + GMIDlet.getImageHeight( frame[ 0 ] );
					
					else 
						
						return height + GMIDlet.getImageHeight( frame[ 0 ] ) / frame[ 2 ];
				}

			case SPRITE:
				
				return  height - ( ( Sprite ) value ).getOffsetY() +
						( ( Sprite ) value ).getHeight();
					
			
			case MULTIFONTTEXT:
						
				// Adjustment 
				height = height - 2;
				String[] texts = ( ( String[] ) value );				
				if( ( GMIDlet.getStringWidth( font, texts[ 0 ] ) + GMIDlet.getStringWidth( font, texts[ 1 ] ) ) > x + index ) {						
					height += y + GMIDlet.getFontHeight( font );							
				} 
				return height + GMIDlet.getFontHeight( font );
						
			case MULTILINETEXT:							

				// One font height plus 2 per line, the spacing paint uses.
				return ( height + ( ( String[] ) value ).length * 
						( GMIDlet.getFontHeight( font ) + 2 ) );
						
			case UIROW:
				// A row is as tall as its tallest child.
				int max = 0;
				for( int i = 0; i < ( (UiNode[])value).length; ++i ){
					int itemHeight = ( (UiNode[])value)[i].getHeight();
					if( itemHeight > max )
						max = itemHeight;
				}				
				return( height + ( max ));	
				
			case LINE:
				
				// A line counts as 1 pixel high, label ignored.
				return( 1 );
			
			case UITOOLTIP:
				
				scratchSprite.setFrame( ( ( byte[] ) value )[0], ( ( byte[] ) value )[1] );
				return height + scratchSprite.getOffsetY() +
				scratchSprite.getHeight();
				
			case TEXT:
			case MENU:
				
				if( value instanceof UiNode ) {					
										
					return height + ( ( UiNode )value ).getHeight();
				
				} else if( value instanceof UiNode[] ) {
					
					return height +  ( ( UiNode[] ) value )[ index ]. getHeight();
				
				} else {
					
					return height + GMIDlet.getFontHeight( font );
					
				}
				
			default:				
				break;
			}			
		}

		if( indices != null ) {
			
			switch( type ) {
			
			case TEXT:
			case MENU:
				
				return height + GMIDlet.getFontHeight( font );
									
			case MULTILINETEXT:
				
				return ( height + indices.length * ( GMIDlet.getFontHeight( font ) + 2 ) );

			default:
				break;
			}
				
		}

		return height;
	}

	/**
	 * Content width for the type, widened to the label width when a label is set; unlisted types
	 * start from 0.
	 */
	public final int getWidth() {
		int width = 0;
		switch( type ) {

		case UITOOLTIP:
			
			scratchSprite.setFrame( ( ( byte[] ) value )[0], ( ( byte[] ) value )[1] );
			// After selecting the frame, scratchSprite's width minus its horizontal offset.
			width = - scratchSprite.getOffsetX() +
			scratchSprite.getWidth();
			break;
			
		case TEXT:
		case MENU:
			
			if( value != null ) {
				
				if( value instanceof String ) {

					width = GMIDlet.getStringWidth( font, ( String ) value );
					
				} else if( value instanceof String[] ) {

					width = GMIDlet.getStringWidth( font, ( ( String[] ) value )[ index ] );					
				
				} else if( value instanceof UiNode ) {					
										
					width = ( ( UiNode )value ).getWidth();
				
				} else if( value instanceof UiNode[] ) {
					
					width = ( ( UiNode[] ) value )[ index ]. getWidth();
				}				
				
			} else if( indices != null ) {
				
				if( indices.length > 1 && index < indices.length ) {
										
					width = GMIDlet.getStringWidth( font, GameScreen.strings[ indices[ index ] ] );
				
				} else {
					
					width = GMIDlet.getStringWidth( font, GameScreen.strings[ indices[ 0 ] ] );
				}
			}
			
			break;

		case UIFRAME:
			
			if( value != null ) {
				
				int labelWidth = 0;
				byte[] frame = null;
				if( value instanceof byte[] ) {
					
					frame =  ( ( byte[] )value  );
				
				} else {
					
					// In the {label, frame} form the label is measured in the node's font and
					// added; a multi-frame spec divides the image width by frame[1].
					labelWidth = GMIDlet.getStringWidth( font, ( String ) ( (Object[]) value )[0] );
					frame = ( ( byte[] )( ( Object[] )value )[1] );
				}
				
				if( frame.length == 2 ) {
					
					width = labelWidth + GMIDlet.getImageWidth( frame[ 0 ] );
				
				} else {								
					
					width = labelWidth + GMIDlet.getImageWidth( frame[ 0 ] ) /  frame[ 1 ];
				}
			}
			
			break;

		case MULTILINETEXT:
			
			if( value != null ) {
				final String[] lines = ( ( String[] ) value );
				for( int j = 0; j < lines.length; ++j ) {
					width = Math.max( width, GMIDlet.getStringWidth( font, lines[j] ) );
				}
			}
			
			break;				

		case LINE:
			
			width = ( ( int[] )value )[0] ;			
			break;
			
		case UIROW:

			UiNode[] row = ( UiNode[] ) value;
			// Sum of children's widths, matching how paint advances across the row.
			for( int j = 0; j < row.length; ++j ) {
				width +=row[j].getWidth();
			}// for
			break;
      
		}
		
		if( labelIndex != -1 ) {
			
			int labelWidth = GMIDlet.getStringWidth( 3, GameScreen.strings[ labelIndex ] );
			if( labelWidth > width ) {
				width = labelWidth;
			}			
		}
		
		return width;
	} 
	
	/**
	 * For a UIROW, parses the text after the first double space in the last child's String: "Sword
	 * 150" gives start 7 and price 150. Non-numeric text and other types give Integer.MAX_VALUE.
	 */
	public final int getPrice(){
		
		int price = Integer.MAX_VALUE; 
		if( type == UIROW ) {
			try{
				int start;
				final UiNode[] node = (UiNode[])value;
				final String s = ( String ) node[ node.length - 1 ].value;
				start =s.
		    		indexOf( "  " ) + "  ".length();
				price = Integer.parseInt(s.
		    		substring( start ));
		    	}
		       catch( NumberFormatException e ){
		    	   // not a number: keep Integer.MAX_VALUE
		        }
		}
		return price;
	}

	/**
	 * Shared sprite that UITOOLTIP nodes set to their frame before measuring or drawing.
	 */
	public static Sprite scratchSprite;
	
	//=============================================== Static Fields
		
	public static final int UIFRAME = 4;
	public static final int SPRITE = 6;
	public static final int UITOOLTIP = 11;
	public static final int LINE = 10;
	
	public static final int MULTIFONTTEXT = 7;
	public static final int UIROW = 9;
	public static final int MULTILINETEXT = 8;
	public static final int TEXT = 0;
	public static final int MENU = 1;	
	public static final int PROPERTY = 3;
		
	//=============================================== Template Values
	
	public final int type; 
	public int font;
	
	public int[] indices;
	/**
	 * Selects an entry of an array value or of indices; for MULTIFONTTEXT it is the offset from x
	 * of the second string's right edge.
	 */
	public int index;
	public Object value;
	/**
	 * Only y is initialised, to 1; x starts at 0.
	 */
	public int x, y = 1;
	
	/**
	 * Owning menu, read by SPRITE nodes for its animating flag.
	 */
	public ListMenu parent;
	public int labelIndex;
	public boolean selected;
	
}
