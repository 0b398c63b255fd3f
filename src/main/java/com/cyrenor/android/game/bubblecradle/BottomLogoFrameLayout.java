/*
 * A frame that holds the banner ad and, once the ad is hidden, draws a tiled logo instead. While
 * isAdShowing is true it measures like a plain FrameLayout; after setAdShowing(false) and a new
 * layout pass, onMeasure gives it only the height left below a 9:14 area, and onDraw fills that
 * strip with copies of the banner bitmap.
 */
package com.cyrenor.android.game.bubblecradle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BottomLogoFrameLayout extends FrameLayout{
    private float mAspectRatioWidth;
    private float mAspectRatioHeight;
    /**
     * Starts true, so the frame measures normally until setAdShowing(false) is called and
     * requestLayout runs.
     */
    boolean isAdShowing=true;
    Rect rect=new Rect();
    Bitmap banner = BitmapFactory.decodeResource(getResources(), R.drawable.banner);
    
    public BottomLogoFrameLayout(Context context) {
        super(context);
        this.setWillNotDraw(false);
        Init(context, null);
    }
    public BottomLogoFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setWillNotDraw(false);
        Init(context, attrs);
    }
    public BottomLogoFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setWillNotDraw(false);
        Init(context, attrs);
    }
    /**
     * The ratio is fixed at 9 wide by 14 high; the attributes are not read.
     */
    private void Init(Context context, AttributeSet attrs) {
        mAspectRatioWidth = 9;
        mAspectRatioHeight = 14;
    }
    public void setAdShowing(boolean isAdShowing) {
        this.isAdShowing = isAdShowing;
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(isAdShowing) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }else {

            // Example: a 900x1600 spec gives 900*14/9 = 1400, which fits in 1600, so the 9:14 area
            // is 900x1400.
            int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
            int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

            int calculatedHeight = (int) (originalWidth * mAspectRatioHeight / mAspectRatioWidth);

            int finalWidth, finalHeight;
            if (calculatedHeight > originalHeight) {
                finalWidth = (int) (originalHeight * mAspectRatioWidth / mAspectRatioHeight);
                finalHeight = originalHeight;
            } else {
                finalWidth = originalWidth;
                finalHeight = calculatedHeight;
            }
            // The frame takes the height left over, not the 9:14 area: in the example it becomes
            // 1600-1400 = 200, so it is measured as 900x200.
            finalHeight=originalHeight-finalHeight;
            super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));

        }
    }
    /**
     * Draws five copies side by side, each scaled to the view height. The start is set so the
     * third copy is centred. Example: view 900x200 and banner 400x100 give drawWidth 800 and left
     * = 450-400-1600 = -1550, so the outer copies are clipped at the edges.
     */
    @Override protected void onDraw(Canvas canvas) {

        int drawHeight=this.getHeight();
        int drawWidth=banner.getWidth()*drawHeight/banner.getHeight();
        int left=(this.getWidth()/2-drawWidth/2)-drawWidth*2;
        rect.set(left, 0, left+drawWidth, this.getHeight());
        canvas.drawBitmap(banner, null,rect,null);
        
        left+=drawWidth;
        rect.set(left, 0, left+drawWidth, this.getHeight());
        canvas.drawBitmap(banner, null,rect,null);
        
        left+=drawWidth;
        rect.set(left, 0, left+drawWidth, this.getHeight());
        canvas.drawBitmap(banner, null,rect,null);
        
        left+=drawWidth;
        rect.set(left, 0, left+drawWidth, this.getHeight());
        canvas.drawBitmap(banner, null,rect,null);
        
        left+=drawWidth;
        rect.set(left, 0, left+drawWidth, this.getHeight());
        canvas.drawBitmap(banner, null,rect,null);
        
        
    }

}
