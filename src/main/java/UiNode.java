import javax.microedition.lcdui.Graphics;

public final class UiNode {

	public UiNode( int type, int[]indices, Object value ){		
		this.type = type;
		this.indices = indices;
		this.value = value;
		labelIndex = -1;
		applyType( type ); 
	}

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
		
		if( labelIndex != -1 ) { // for labels of each node								
			
			v = GMIDlet.getFontHeight( 3 ) + 2; 
			GMIDlet.drawString( 3, GameScreen.strings[ labelIndex ], x, y, anchor );
			g.translate( 0, v );			

		}
					
		//=================== Paint the Value of the Node		
		
		if( value != null ) {

			switch( type ) {
			
			case UIFRAME:
				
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

				if( parent.animating ) { ( ( Sprite ) value ).update(); }
				int t = g.getTranslateX();
				int temp =g.getTranslateY();
				g.translate(-t, -temp);				
				( ( Sprite ) value ).draw( t + x , +  temp + y );
				g.translate(t, temp);
				break;

			case MULTIFONTTEXT:
			{
				String[] temps = ( ( String[] ) value );
				
				GMIDlet.drawString( font, temps[ 0 ], x, y, Graphics.TOP | Graphics.LEFT ); 
				int yTemp = 0; 
				if( ( GMIDlet.getStringWidth( font, temps[ 0 ] ) + GMIDlet.getStringWidth( font, temps[ 1 ] ) ) > x + index ) {						
					yTemp = GMIDlet.getFontHeight( font );							
				}							
				GMIDlet.drawString( font, temps[ 1 ] , ( x + index ) , ( yTemp + y ), Graphics.TOP | Graphics.RIGHT );	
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
				UiNode[] tempNode = ( UiNode[] )value;
				int translate = g.getTranslateX();
				for( int j = 0; j < tempNode.length; ++j ) {
					tempNode[j].paint( g, anchor );						
					g.translate( tempNode[j].getWidth(), 0 ); 
				}
				g.translate( translate - g.getTranslateX(), 0 );
				break;
			
			case LINE:
				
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
				
				scratchSprite.setFrame( ( ( byte[] ) value )[0], ( ( byte[] ) value )[1] );
				int t1 = g.getTranslateX();
				int temp1 = g.getTranslateY();
				g.translate(-t1, -temp1);				
				scratchSprite.draw(t1 + x , temp1 + y -  scratchSprite.getOffsetY() 
						+ scratchSprite.getHeight());
				g.translate(t1, temp1);
				break;
				
			default:
				break;
			}
			
			if( type == TEXT && ( value instanceof UiNode ||
					value instanceof UiNode[]) ){
				g.translate(0,-v);
				return;
			}				
		}
		
		if( indices != null ) {
			
			switch( type ) {
			
			case TEXT:
				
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
				int yTemp = 0;
				final int height = GMIDlet.getFontHeight( font ) + 2;
				for( int j = 0; j < indices.length; ++j ) {
					GMIDlet.drawString( font, GameScreen.strings[ indices[j] ], x, y + yTemp, anchor );
					yTemp += height;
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

	public final int getHeight() {
		//=========================== Height Adjustment for the Label
		int height = 0;
		if( labelIndex != -1 ) {
			height = GMIDlet.getFontHeight( 3 ) + 2;
		}

		if( value != null ) {
			
			switch( type ) {

			case UIFRAME:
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
				String[] temps = ( ( String[] ) value );				
				if( ( GMIDlet.getStringWidth( font, temps[ 0 ] ) + GMIDlet.getStringWidth( font, temps[ 1 ] ) ) > x + index ) {						
					height += y + GMIDlet.getFontHeight( font );							
				} 
				return height + GMIDlet.getFontHeight( font );
						
			case MULTILINETEXT:							

				return ( height + ( ( String[] ) value ).length * 
						( GMIDlet.getFontHeight( font ) + 2 ) );
						
			case UIROW:
				int max = 0;
				for( int i = 0; i < ( (UiNode[])value).length; ++i ){
					int t = ( (UiNode[])value)[i].getHeight();
					if( t > max )
						max = t;
				}				
				return( height + ( max ));	
				
			case LINE:
				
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

	public final int getWidth() {
		int width = 0;
		switch( type ) {

		case UITOOLTIP:
			
			scratchSprite.setFrame( ( ( byte[] ) value )[0], ( ( byte[] ) value )[1] );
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
				
				int temp = 0;
				byte[] temps = null;
				if( value instanceof byte[] ) {
					
					temps =  ( ( byte[] )value  );
				
				} else {
					
					temp = GMIDlet.getStringWidth( font, ( String ) ( (Object[]) value )[0] );
					temps = ( ( byte[] )( ( Object[] )value )[1] );
				}
				
				if( temps.length == 2 ) {
					
					width = temp + GMIDlet.getImageWidth( temps[ 0 ] );
				
				} else {								
					
					width = temp + GMIDlet.getImageWidth( temps[ 0 ] ) /  temps[ 1 ];
				}
			}
			
			break;

		case MULTILINETEXT:
			
			if( value != null ) {
				final String[] temp = ( ( String[] ) value );
				for( int j = 0; j < temp.length; ++j ) {
					width = Math.max( width, GMIDlet.getStringWidth( font, temp[j] ) );
				}
			}
			
			break;				

		case LINE:
			
			width = ( ( int[] )value )[0] ;			
			break;
			
		case UIROW:

			UiNode[] temp = ( UiNode[] ) value;
			for( int j = 0; j < temp.length; ++j ) {
				width +=temp[j].getWidth();
			}// for
			break;
      
		}
		
		if( labelIndex != -1 ) {
			
			int temp = GMIDlet.getStringWidth( 3, GameScreen.strings[ labelIndex ] );
			if( temp > width ) {
				width = temp;
			}			
		}
		
		return width;
	} 
	
	public final int getSize(){
		
		int temp = Integer.MAX_VALUE; 
		if( type == UIROW ) {
			try{
				int temp1;
				final UiNode[] node = (UiNode[])value;
				final String s = ( String ) node[ node.length - 1 ].value;
				temp1 =s.
		    		indexOf( "  " ) + "  ".length();
				temp = Integer.parseInt(s.
		    		substring( temp1 ));
		    	}
		       catch( NumberFormatException e ){
		    	   // not a number: keep Integer.MAX_VALUE
		        }
		}
		return temp;
	}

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
	public int index;
	public Object value;
	public int x, y = 1;
	
	public ListMenu parent;
	public int labelIndex;
	public boolean selected;
	
}
