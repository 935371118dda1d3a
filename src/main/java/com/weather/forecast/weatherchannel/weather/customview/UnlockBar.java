/*
 * Slide-to-unlock control made of a label image and a thumb image inflated from a layout. Dragging
 * the thumb to the right edge and lifting calls OnUnlockListener. onTouchEvent tracks the thumb in
 * thumbLeft, applies it as the thumb's left margin, and fades the label as the thumb moves.
 * Releasing short of the end animates the thumb back. After an unlock the thumb stays at the end
 * until reset is called.
 */
package com.weather.forecast.weatherchannel.weather.customview;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.weather.forecast.weatherchannel.R;

public class UnlockBar extends RelativeLayout {

    private OnUnlockListener unlockListener=null;
    private ImageView labelImage=null;
    private ImageView thumbImage=null;
    /**
     * Pixel width used for the touch-down hit test and the drag limit. It assumes a 40dp thumb, so
     * it must match the thumb image in the layout.
     */
    private int thumbWidth=0;

    boolean dragging=false;
    /**
     * Current left margin of the thumb in pixels, kept between 0 and getMeasuredWidth() -
     * thumbWidth while dragging.
     */
    private int thumbLeft=0;

    /**
     * dragStartLeft and dragStartX record where the thumb and finger were at touch-down. Each move
     * places the thumb at its start position plus the finger's travel.
     */
    int dragStartLeft=0;
    float dragStartX=0;

    public UnlockBar(Context context, AttributeSet attrs){
        super(context,attrs);
        init(context,attrs);
    }

    // Convert dp to pixel
    private int dpToPx(int dp){
        float density=getResources().getDisplayMetrics().density;
        // For example, 40dp at density 2.5 gives 100 pixels.
        return Math.round((float)dp*density);
    }

    // Initialize
    private void init(Context context,AttributeSet attrs){

        // Inflate XML layout
        LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.unlock_main,this,true);

        // Reference UI widget
        labelImage=(ImageView)findViewById(R.id.text_label);
        thumbImage=(ImageView)findViewById(R.id.img_thumb);
        thumbWidth=dpToPx(40); // 40:thumb icon width
    }

    // Set left margin of thumb icon
    private void setMarginLeft(int left){

        if(thumbImage==null){
            return;
        }

        // Get layout parameter
        RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)thumbImage.getLayoutParams();
        // Only the left margin positions the thumb; the other margins are set to 0.
        params.setMargins(left,0,0,0);
        thumbImage.setLayoutParams(params);
    }

    // Animate thumb back
    public void animateThumbBack(){

        final RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)thumbImage.getLayoutParams();

        // Animation
        ValueAnimator anim=ValueAnimator.ofInt(params.leftMargin,0);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator){
                int val=(Integer)valueAnimator.getAnimatedValue();
                params.leftMargin=val;
                // requestLayout is needed because a changed margin only takes effect in the next
                // layout pass.
                thumbImage.requestLayout();
            }
        });

        // Set lapse and start
        anim.setDuration((long)300);
        anim.start();

        // Set label alpha
        labelImage.setAlpha((float)1.0);
    }

    // Blink slide-to label
    public void blinkLabel(){

        final AlphaAnimation anim=new AlphaAnimation(0.2f,1.0f);

        anim.setDuration(300);
        // Repeats and reverses without end, so the label pulses between 20% and full opacity every
        // 300ms until reset clears it.
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setFillAfter(true);

        labelImage.startAnimation(anim);
    }

    // OnTouchEvent
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event){
        super.onTouchEvent(event);

        // Down
        if(event.getAction()==MotionEvent.ACTION_DOWN){

            // If touch-down on thumb
            if(event.getX()>thumbLeft && event.getX()<(thumbLeft+thumbWidth)){
                dragging=true;
                dragStartX=event.getX();
                dragStartLeft=thumbLeft;
            }
        }

        // Up, outside or cancel
        else if(event.getAction()==MotionEvent.ACTION_UP ||
                event.getAction()==MotionEvent.ACTION_OUTSIDE ||
                event.getAction()==MotionEvent.ACTION_CANCEL){

            // If thumb reached right (a cancelled drag never unlocks)
            if(event.getAction()!=MotionEvent.ACTION_CANCEL && thumbLeft>=(getMeasuredWidth()-thumbWidth)){
                // Unlocked!
                if(unlockListener!=null){
                    unlockListener.onUnlock();
                }
            }
            // Thumb not reached right
            else{
                dragging=false;
                thumbLeft=0;
                animateThumbBack();
            }
        }

        // Dragging
        else if(event.getAction()==MotionEvent.ACTION_MOVE && dragging){

            // Calculate thumb margin left
            thumbLeft=(int)((float)dragStartLeft+(event.getX()-dragStartX));
            // Dragging left of the start holds the thumb at 0.
            if(thumbLeft<=0){
                thumbLeft=0;
            }

            // If thumb margin left reached max
            if(thumbLeft>=(getMeasuredWidth()-thumbWidth)){
                thumbLeft=getMeasuredWidth()-thumbWidth;
            }
            // Change alpha of label
            else{
                // Example: a 340px bar and a 40px thumb give a 300px range. At thumbLeft 150,
                // percent is 50 and alpha is 1 - 0.02 * 50 = 0, so the label is gone at halfway.
                int percent=(int)((float)thumbLeft*100f/(getMeasuredWidth()-thumbWidth));
                labelImage.setAlpha(1.0f-0.02f*percent);
            }

            // Set left margin
            setMarginLeft(thumbLeft);
        }

        // Always consuming the event keeps MOVE and UP events coming to this view after the down.
        return true;
    }

    // Put the thumb back at the start at once, without animation
    public void reset(){
        dragging=false;
        thumbLeft=0;
        setMarginLeft(0);
        // Stops a blink started by blinkLabel. Its fill-after would otherwise keep the animation's
        // last alpha.
        labelImage.clearAnimation();
        labelImage.setAlpha((float)1.0);
    }

    // Set OnUnlock listener
    public void setOnUnlockListener(OnUnlockListener listener){
        unlockListener=listener;
    }

    // Interface: OnUnlock
    public interface OnUnlockListener{
        void onUnlock();
    }
}
