/*
 * Plays one segment of a scripted text as dialogue. Lines load from a stream and are split into
 * segments at lines reading "split", then shown one line at a time with an optional speaker head.
 * showLine strips a head marker, wraps the line and starts a colour fade. update runs the fade or
 * a 20-pixel scroll and draws the wrapped rows, and onKey moves to the next row or line. Once the
 * segment's last line has passed, update or onCommand switches screens and updates XiangqiGame's
 * progress fields. loadSegment or start must run first, since they set the segment bounds and the
 * first line.
 */
package unnamed;

import java.io.DataInputStream;

/**
 * 滚动字幕
 * 
 */
public final class TextPager
{

	private TextResource textData;

	private static String separator = "split";

	private int segmentCount = 0;

	private int[] segmentOffsets;

	private byte[] lineLengths;

	private int wrappedLine = 0;

	private int lineIndex = 0;

	private int pageIndex = 0;

	private int segmentStart = 0;

	private int segmentEnd = 0;

	private String text = "";

	private ChessScreen host;

	public int leftHead = -1;

	public int rightHead = -1;

	private int scrollOffset = 0;

	private int textY = 270;

	/**
	 * 0 means idle, 1 to stateLimit means scrolling and 100 to 108 means fading in. onKey acts
	 * only at 0.
	 */
	private int state = 0;

	/**
	 * Fade colours, used from the last entry back to the first.
	 */
	private int[] lineColors = { 4008720, 7428667, 11501888, 13279332, 14331245, 14465142 };

	private int textColor = 0;

	private int stateLimit = 10;

	private boolean busy = false;

	public final void reset()
	{
		text = "";
		pageIndex = 0;
		leftHead = -1;
		rightHead = -1;
	}

	/**
	 * Unlike reset, this also drops the segment tables and the text resource, so loadSegment,
	 * start and showLine need a new pager afterwards.
	 */
	public final void release()
	{
		text = "";
		pageIndex = 0;
		leftHead = -1;
		rightHead = -1;
		segmentOffsets = null;
		lineLengths = null;
		textData.release();
		textData = null;
	}

	public TextPager( final DataInputStream stream, final ChessScreen host )
	{
		leftHead = -1;
		rightHead = -1;
		text = "";
		this.host = host;
		try
		{
			this.textData = new TextResource();
			this.textData.load( stream );
			stream.close();
			int count = 0;
			// Example: lines A, split, B, C give segmentCount 2 and segmentOffsets {0, 1, 4}.
			for ( int i = 0; i < this.textData.lineCount; ++i )
			{
				if ( this.textData.getLine( i ).equals( separator ) )
				{
					++count;
				}
			}
			this.segmentCount = count + 1;
			this.segmentOffsets = new int[this.segmentCount + 1];
			this.segmentOffsets[0] = 0;
			this.segmentOffsets[this.segmentCount] = this.textData.lineCount;
			count = 0;
			for ( int i = 0; i < this.textData.lineCount; ++i )
			{
				if ( this.textData.getLine( i ).equals( separator ) )
				{
					this.segmentOffsets[count + 1] = i;
					++count;
				}
			}

		}
		catch ( Exception ex )
		{
			// A load failure is swallowed, leaving segmentOffsets null.
			ex.getClass().getName();
		}

	}

	public final void update()
	{
		if ( this.isFinished() )
		{
			// busy is set by loadSegment and cleared by start, so the two entry points end
			// differently once the text is done.
			if ( this.busy )
			{
				ChessScreen.switchScreen( 12, false );
				Painter.setView( ChessScreen.mainView );
				XiangqiGame.lastCompleted = '\uffff';
				ChessScreen.scene.saveProgress();
				Painter.refresh();
				return;
			}

			if ( this.pageIndex == 0 )
			{
				XiangqiGame.bestCompleted = 0;
				ChessScreen.switchTo( 13 );
				this.host.applyPendingState();
				ChessScreen.scene.storyPager.start( 1 );
			}
			else if ( XiangqiGame.bestCompleted > 0 && XiangqiGame.bestCompleted < '\uffff' )
			{
				ChessScreen.switchScreen( 12, false );
				Painter.setView( ChessScreen.mainView );
				XiangqiGame.bestCompleted = '\uffff';
				ChessScreen.scene.saveProgress();
				Painter.refresh();
			}

			if ( XiangqiGame.bestCompleted == 0 )
			{
				ChessScreen.scene.unlockCity( 0, true );
				if ( this.pageIndex == 0 )
				{
					XiangqiGame.bestCompleted = 0;
					ChessScreen.switchTo( 13 );
					this.host.applyPendingState();
					return;
				}
				else
				{
					if ( this.pageIndex == 1 )
					{
						XiangqiGame.bestCompleted = '\uffff';
						ChessScreen.scene.saveProgress();
						Painter.refresh();
					}

					ChessScreen.switchScreen( 12, false );
					Painter.setView( ChessScreen.mainView );
					return;
				}
			}
			else
			{
				ChessScreen.switchScreen( 12, false );
				Painter.setView( ChessScreen.mainView );
				return;
			}
		}
		else
		{
			// With stateLimit 10 the scroll runs through states 1 to 10: ten frames of 2 pixels
			// lift textY by 20 pixels, one row's spacing.
			if ( this.state > 0 && this.state < 100 )
			{
				this.textY -= 2;
				++this.state;
				if ( this.state > this.stateLimit )
				{
					this.state = 0;
				}
			}

			// 状态100以上为淡入，逐步切换文字颜色
			if ( this.state >= 100 )
			{
				++this.state;
				if ( this.state >= 103 )
				{
					// State 103 uses lineColors[5] and 108 uses lineColors[0] before the state
					// drops to 0, so the text steps through all six colours.
					this.textColor = this.lineColors[108 - this.state];
					if ( this.state > 107 )
					{
						this.state = 0;
					}
				}
			}
			// States 101 and 102 only draw the icons inside a widening clip and return before any
			// text is drawn.
			if ( this.state == 101 )
			{
				Painter.screen.setClip( 105, 305, 60, 15 );
			}

			if ( this.state == 102 )
			{
				Painter.screen.setClip( 60, 290, 120, 30 );
			}

			this.host.drawFlashingIcons();
			Painter.screen.setClip( 0, 0, 240, 320 );
			if ( this.state == 101 || this.state == 102 )
			{
				return;
			}

			int start = 0;
			int end = 0;
			// lineLength comes from the raw line at lineIndex, but the substring bound is
			// clamped to the stripped text length.
			int lineLength = this.textData.getLine( this.lineIndex ).length();

			// lineLengths[0] is the wrapped line count, and lineLengths[i] are the per-line lengths
			// that are summed to get each start.
			for ( int i = 0; i < this.lineLengths[0]; ++i )
			{
				if ( i == 0 )
				{
					start = 0;
				}
				else
				{
					start += this.lineLengths[i];
				}

				if ( i + 1 >= this.lineLengths[0] )
				{
					end = lineLength;
				}
				else
				{
					end = start + this.lineLengths[i + 1];
				}

				Painter.screen.setColor( this.textColor );
				Painter.screen.setClip( 0, 270, 240, 40 );
				// With lineLengths {3, 5, 4, 2}, the rows are the characters in [0,5), [5,9) and
				// from 9 to the end of the line, drawn 20 pixels apart. The clip from y 270 to 310
				// shows two rows, and each scroll lifts the next one into view.
				Painter.screen.drawString( this.text.substring( start, end > this.text.length() ? this.text.length() : end ), 22, this.textY + i * 20, 20 );
				Painter.screen.setClip( 0, 0, 240, 320 );
			}

		}
	}

	public final void onKey( final int cmd )
	{
		switch ( cmd )
		{
		case -4:
		case -3:
		case -2:
		case -1:
		case 56:
			if ( this.isFinished() )
			{
				return;
			}

			// Keys are ignored while a scroll or fade is running.
			if ( this.state != 0 )
			{
				return;
			}

			++this.wrappedLine;
			// With 3 wrapped rows, the first key scrolls to show rows 1 and 2, and the second key
			// moves to the next raw line. With 1 or 2 rows the first key moves on at once.
			if ( this.wrappedLine + 1 >= this.lineLengths[0] )
			{
				++this.lineIndex;
				if ( this.isFinished() )
				{
					return;
				}

				this.showLine( this.lineIndex );
			}
			else
			{
				this.state = 1;
			}
		default:
		}
	}

	public final void onCommand( final int cmd )
	{
		switch ( cmd )
		{
		case -7:
			// lastKey is cleared before leaving. The branches follow update's finished case, but
			// with bestCompleted 0 this always ends on screen 12.
			Painter.lastKey = Painter.NO_KEY;
			if ( this.busy )
			{
				ChessScreen.switchScreen( 12, false );
				Painter.setView( ChessScreen.mainView );
				XiangqiGame.lastCompleted = '\uffff';
				ChessScreen.scene.saveProgress();
				Painter.refresh();
				return;
			}

			if ( this.pageIndex == 0 )
			{
				XiangqiGame.bestCompleted = 0;
				ChessScreen.switchTo( 13 );
				this.host.applyPendingState();
				ChessScreen.scene.storyPager.start( 1 );
			}
			else if ( XiangqiGame.bestCompleted > 0 && XiangqiGame.bestCompleted < '\uffff' )
			{
				ChessScreen.switchScreen( 12, false );
				Painter.setView( ChessScreen.mainView );
				XiangqiGame.bestCompleted = '\uffff';
				ChessScreen.scene.saveProgress();
				Painter.refresh();
			}

			if ( XiangqiGame.bestCompleted == 0 )
			{
				ChessScreen.scene.unlockCity( 0, true );
				if ( this.pageIndex == 1 )
				{
					XiangqiGame.bestCompleted = '\uffff';
					ChessScreen.scene.saveProgress();
					Painter.refresh();
				}

				ChessScreen.switchScreen( 12, false );
				Painter.setView( ChessScreen.mainView );
				return;
			}

			ChessScreen.switchScreen( 12, false );
			Painter.setView( ChessScreen.mainView );
		default:
		}
	}

	private boolean isFinished()
	{
		// segmentEnd is the index of the next "split" line or the line count, so the last line
		// shown is segmentEnd - 1.
		if ( this.lineIndex >= this.segmentEnd )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public final void loadSegment( final int index, final boolean ignored )
	{
		this.busy = true;
		this.pageIndex = index;
		this.segmentStart = this.segmentOffsets[this.pageIndex];
		this.segmentEnd = this.segmentOffsets[this.pageIndex + 1];
		if ( this.segmentStart != 0 )
		{
			++this.segmentStart;
		}

		this.showLine( this.segmentStart );
	}

	public final void start( final int index )
	{
		// The same as loadSegment except that busy is false, which changes what update and
		// onCommand do when the segment ends.
		this.busy = false;
		this.pageIndex = index;
		this.segmentStart = this.segmentOffsets[this.pageIndex];
		this.segmentEnd = this.segmentOffsets[this.pageIndex + 1];
		if ( this.segmentStart != 0 )
		{
			++this.segmentStart;
		}

		this.showLine( this.segmentStart );
	}

	/**
	 * 显示一行文字，行首可带"@L编号@"或"@R编号@"指定左右头像
	 */
	private void showLine( final int lineIndex )
	{
		// For "@L12@Hello" the marker sits between indexes 0 and 4, so idText is "12", leftHead
		// becomes 12, rightHead -1 and the shown text is "Hello". A non-numeric id clears both
		// heads.
		this.lineIndex = lineIndex;
		this.wrappedLine = 0;
		String line = this.textData.getLine( this.lineIndex );
		int first = line.indexOf( "@" );
		int second = line.indexOf( "@", first + 1 );
		int headId = 0;
		boolean isLeft = false;
		// A marker with no closing '@' is a format error, and the line is shown as it is.
		if ( first >= 0 && second < 0 )
		{
			System.out.println( new StringBuffer().append( "\u683c\u5f0f\u9519\u8bef\uff1a" ).append( line ).toString() );
		}
		else if ( first >= 0 )
		{
			String idText = line.substring( first + 2, second );
			System.out.println( idText );
			if ( line.substring( first + 1, first + 2 ).startsWith( "L" ) )
			{
				isLeft = true;
			}

			try
			{
				headId = Integer.parseInt( idText );
			}
			catch ( Exception ex )
			{
				headId = -1;
			}

			if ( headId == -1 )
			{
				this.rightHead = -1;
				this.leftHead = -1;
			}
			else if ( isLeft )
			{
				this.leftHead = headId;
				this.rightHead = -1;
			}
			else
			{
				this.leftHead = -1;
				this.rightHead = headId;
			}

			line = line.substring( second + 1 );
			System.out.println( new StringBuffer().append( "leftHead: " ).append( this.leftHead ).append( "rightHead:" ).append( this.rightHead ).append( " >> " ).toString() );
		}

		this.text = line;
		// wrapLines(line, 195, 8) supplies the row table. textY goes back to 270 and state 100
		// starts the fade-in for the new line.
		this.lineLengths = TextResource.wrapLines( line, 195, 8 );
		this.scrollOffset = 0;
		this.textY = 270;
		this.state = 100;
	}
}
