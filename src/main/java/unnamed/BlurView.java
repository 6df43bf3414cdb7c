/*
 * Shows a rectangle of a background image blurred. The rectangle's pixels are copied once, and a
 * BlurFilter runs over them on every paint. The constructor sizes the filter buffers to the
 * rectangle and sets the filter's first centre, and blurAt moves that centre. paint redraws the
 * whole background and then the filtered rectangle over it, and release drops the pixel arrays and
 * the image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 图片模糊化,定义了一个对图像进行模糊化的视图类
 * 
 */
public final class BlurView {
	
    private int width;
    private int height;
    private int x;
    private int y;
    private int[] blurredPixels;
    private int[] sourcePixels;
    private Image background;
    private BlurFilter blur;
    private int centerX;
    private int centerY;
    
    public final void release()
    {
        this.blurredPixels = null;
        this.sourcePixels = null;
        this.background = null;
    }
    
    /**
     * @param background 背景图片
     * @param x 左上角x坐标
     * @param y 左上角y坐标
     * @param width 宽度
     * @param height 高度
     */
    public BlurView(Image background, int x, int y, int width, int height) {
        // For a 100 by 60 rectangle, each of the four int arrays holds 6000 pixels and the first
        // centre is (50, 30). Any exception is only printed, leaving later fields unset.
        try
        {
            this.background = background;
            this.width = width;
            this.height = height;
            this.x = x;
            this.y = y;
            blurredPixels = new int[this.width * this.height];
            sourcePixels = new int[this.width * this.height];
            this.background.getRGB(sourcePixels, 0, this.width, this.x, this.y, this.width, this.height );
            centerX = this.width >> 1;
            centerY = this.height >> 1;
            blur = new BlurFilter();
            if (blur.pixels != null) {
                blur.pixels = null;
            }
            if (blur.buffer != null) {
                blur.buffer = null;
            }
            blur.pixels = new int[this.width * this.height];
            blur.buffer = new int[this.width * this.height];
            blur.width = this.width;
            blur.height = this.height;
            blur.phase = 0;
            blur.phase = 0;
            blur.level = 16;
            // The initial centre is the middle of the region; blurAt later moves it with different
            // parameters and ignores its radius and strength arguments.
            blur.setCenter(centerX, centerY, 5, 150, blur.phase);
            blur.apply(sourcePixels, blurredPixels);
        }
		catch (Exception re)
		{
			re.printStackTrace();
		}
    }
    
    public final void paint( Graphics g )
    {
        g.drawImage( this.background, 0, 0, 20 );
        // The filter runs on every paint, so a centre moved by blurAt shows on the next frame.
        this.blur.apply( this.sourcePixels, this.blurredPixels );
        // The clip trims one pixel from each edge of the rectangle before the blurred pixels are
        // drawn.
        g.setClip( this.x + 1, this.y + 1, this.width - 2, this.height - 2 );
        g.drawRGB( this.blurredPixels, 0, this.width, this.x, this.y, this.width, this.height, false );
        g.setClip( 0, 0, 240, 320 );
    }
    
    public final void blurAt( int x, int y, int radius, int strength )
    {
        blur.setCenter( x, y, 3, 250, blur.phase );
    }
}
