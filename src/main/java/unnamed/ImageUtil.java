/*
 * Provides image helpers: readers for integers stored as transformed bytes, a copy of an image
 * with its alpha scaled, and a fill of the top of the screen with a translucent colour. fillAlpha
 * keeps up to ten 30 by 30 colour tiles in static arrays that init builds, so init must run before
 * the first fill. Each fill reuses a tile whose colour and alpha match, else takes an empty slot,
 * else overwrites slots in turn.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * 图片工具
 * 
 */
public final class ImageUtil
{

	private static Image[] images = null;
	//纯色图块的像素缓存
	private static int[] buffer = null;
	private static int[] colors = null;
	//透明度
	private static int[] alphas = null;
	//当前绘制的缓存图片索引
	private static int cachedIndex = -1;
	private static int currentIndex = -1;
	//图片缓存的个数
	private static final int MAX_CACHE = 10;
	// 缓存已满时下一个被替换的位置
	private static int nextSlot = 0;


	public static int readInt( final DataInputStream stream, final byte key )
		throws IOException
	{
		// Each of the four bytes is XORed with 0x3A, has key subtracted and is cut to 8 bits. The
		// bytes are then joined big-endian, first byte highest.
		return ((byte) ((stream.readByte()^0x3A)-key) & 0xFF) << 24 | ((byte) ((stream.readByte()^0x3A)-key) & 0xFF) << 16 |
			    ((byte) ((stream.readByte()^0x3A)-key) & 0xFF) << 8 | (byte) ((stream.readByte()^0x3A)-key) & 0xFF;
	}

	public static short readShort( final DataInputStream stream, final byte key )
			    throws IOException
	{
		return (short) (((byte) ((stream.readByte()^0x3A)-key) & 0xFF) << 8 | (byte) ((stream.readByte()^0x3A)-key) & 0xFF);
	}

	public static Image withAlpha( final Image src, int alpha )
	{
		if ( src == null )
		{
			return null;
		}

		// alpha is a percentage: below 0 it becomes 0, and above 100 the image comes back
		// unchanged.
		if ( alpha < 0 )
		{
			alpha = 0;
		}

		if ( alpha > 100 )
		{
			return src;
		}

		try
		{
			final int width = src.getWidth();
			final int height = src.getHeight();
			int pixelAlpha =  0;
			final int[] pixels = new int[width * height];
			src.getRGB( pixels, 0, width, 0, 0, width, height );

			for ( int i = 0; i < pixels.length; ++i )
			{
				if ( pixels[i] >>> 24 != -16777216 )
				{
					pixelAlpha = pixels[i] >>> 24;
					pixels[i] &= 16777215;
					// A pixel alpha of 255 at alpha 50 becomes 255 * 50 / 100 = 127.
					pixels[i] |= pixelAlpha * alpha / 100 << 24;
				}
			}

			return Image.createRGBImage( pixels, width, height, true );
		}
		catch ( Exception ex )
		{
			// On failure the message is built but not printed, and null is returned.
			new StringBuffer().append( "create rgb img error : " ).append( ex.getMessage() ).toString();
			return null;
		}
	}

	/*
	 * 以下方法用来绘制半透明的纯色区域
	 */
	public static void init()
	{
		if ( buffer == null )
		{
			// 900 ints hold one 30 by 30 tile.
			buffer = new int[900];
		}

		if ( images == null )
		{
			images = new Image[MAX_CACHE];
			colors = new int[MAX_CACHE];
			alphas = new int[MAX_CACHE];

			for ( int i = 0; i < MAX_CACHE; ++i )
			{
				// A colour of -1 marks a slot as empty for fillAlpha.
				colors[i] = -1;
				alphas[i] = -1;
			}

		}
	}

	private static void rebuildImage()
	{
		for ( int i = 0; i < buffer.length; ++i )
		{
			// The percentage is scaled to 0-255: 60 gives 60 * 255 / 100 = 153 in the top byte.
			buffer[i] = colors[currentIndex] | alphas[currentIndex] * 255 / 100 << 24;
		}

		try
		{
			images[currentIndex] = Image.createRGBImage( buffer, 30, 30, true );
		}
		catch ( Exception ex )
		{
			new StringBuffer().append( "create rgb img error : " ).append( ex.getMessage() ).toString();
		}

	}

	/**
	 * 用30x30的半透明纯色图块平铺屏幕顶部区域
	 *
	 * @param x      未使用
	 * @param y      未使用
	 * @param width  未使用
	 * @param height 绘制区域的高度
	 * @param color  颜色
	 * @param alpha  透明度(0-100)
	 */
	public static void fillAlpha( final int x, final int y, final int width, final int height, int color, int alpha )
	{
		Painter.screen.setClip( 0, 0, 240, height );
		boolean found = false;
		// The lookup runs only when the colour or alpha differs from the current slot's.
		if ( currentIndex < 0 || color != colors[currentIndex] || alpha != alphas[currentIndex] )
		{
			for ( int i = 0; i < MAX_CACHE; ++i )
			{
				if ( colors[i] == color && alphas[i] == alpha )
				{
					currentIndex = i;
					cachedIndex = i;
					found = true;
					break;
				}
			}

			if ( !found )
			{
				for ( int i = 0; i < MAX_CACHE; ++i )
				{
					if ( colors[i] == -1 )
					{
						alphas[i] = alpha;
						colors[i] = color;
						currentIndex = i;
						cachedIndex = i;
						rebuildImage();
						found = true;
						break;
					}
				}
			}

			if ( !found )
			{
				alphas[nextSlot] = alpha;
				colors[nextSlot] = color;
				currentIndex = nextSlot;
				cachedIndex = nextSlot;
				rebuildImage();
				nextSlot = ( ++nextSlot ) % MAX_CACHE;
			}
		}

		// For height 100 this gives 3 rows, then 4, so the tiles cover 120 pixels and the clip
		// cuts them at 100. Height 0 ends as one row.
		int rows = height / 30;
		if ( rows % 30 != 0 )
		{
			++rows;
		}

		if ( rows <= 0 )
		{
			rows = 1;
		}

		// Nine columns of 30 pixels span 270 pixels, past the 240-wide clip.
		for ( int i = 0; i < 9; ++i )
		{
			for ( int j = 0; j < rows; ++j )
			{
				Painter.screen.drawImage( images[cachedIndex], 0 + i * 30, 0 + j * 30, 20 );
			}
		}

		Painter.screen.setClip( 0, 0, 240, 320 );
	}
}
