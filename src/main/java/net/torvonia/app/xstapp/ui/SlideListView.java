/*
 * A ListView whose touched row can be dragged sideways, with the row's content scrolled inside its
 * own bounds, and then animated open or shut. ACTION_DOWN records the row and its limits.
 * ACTION_MOVE checks on each move, until sliding begins, whether the drag is horizontal and in an
 * allowed direction, and then scrolls the row with the finger. ACTION_UP hands off to settle,
 * which starts a Scroller that computeScroll advances frame by frame.
 */
package net.torvonia.app.xstapp.ui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Scroller;

public class SlideListView extends ListView {
    /**
     * The values are 0, 1, 2 and 3 (BOTH is LEFT|RIGHT), but mode is compared with ==, so only
     * these exact values select behaviour.
     */
    public static int MODE_NONE=0;
    public static int MODE_LEFT=1;
    public static int MODE_RIGHT=1<<1;
    public static int MODE_BOTH=1<<1|1;
    private int mode=MODE_NONE;

    private int downY;
    private int downX;
    private int downPosition;
    private View touchedView;//滑动中的view
    /**
     * Limits are stored as negated paddings: a row with paddingRight 80 gets rightLimit -80.
     */
    private int leftLimit=0;
    private int rightLimit=0;

    private boolean isSliding =false;
    private int touchSlop;
    /**
     * Set to true when an open animation starts and to false when a close starts, so it marks a
     * row that was left open.
     */
    private boolean isAnimating=false;
    private Scroller scroller;
    private SwipeRefreshLayout refreshLayout;

    public SlideListView(Context context) {
        this(context,null);
    }
    public SlideListView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }
    public SlideListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroller=new Scroller(context);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public void setMode(int mode){
        this.mode=mode;
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action=ev.getAction();
        int x = (int) ev.getX();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                System.out.println("touch-->down");
                if(refreshLayout!=null){
                    refreshLayout.setEnabled(false);
                }
                if(mode==MODE_NONE){
                    return super.onTouchEvent(ev);
                }
                // A touch while a row is open closes that row and returns false for the down
                // event, so the rest of this gesture is not delivered to the list.
                if(isAnimating){
                    animateClose();
                    return false;
                }
                // Touches that arrive while a settle animation is still running are refused in the
                // same way.
                if(!scroller.isFinished()){
                    return false;
                }
                downX = (int) ev.getX();
                downY = (int) ev.getY();
                downPosition = pointToPosition(downX, downY);
                if (downPosition == AdapterView.INVALID_POSITION) {
                    return super.onTouchEvent(ev);
                }
                touchedView = getChildAt(downPosition - getFirstVisiblePosition());
                if(mode==MODE_BOTH){
                    leftLimit=-touchedView.getPaddingLeft();
                    rightLimit=-touchedView.getPaddingRight();
                }else if(mode==MODE_LEFT){
                    leftLimit=-touchedView.getPaddingLeft();
                }else if(mode==MODE_RIGHT){
                    rightLimit=-touchedView.getPaddingRight();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                System.out.println("touch-->move");
                if(!isSliding ){
                    if(downPosition != AdapterView.INVALID_POSITION){
                        // Sliding starts only once the finger has moved past touchSlop
                        // horizontally while staying within it vertically.
                        if(Math.abs(ev.getX()-downX) > touchSlop && Math.abs(ev.getY() - downY) < touchSlop ){
                            // delta is positive when the finger moved left; for example, down at
                            // x=200 and now at x=150 gives 50.
                            int delta = downX - x;
                            if(delta>0  && (mode==MODE_BOTH || mode==MODE_RIGHT)){
                                isSliding=true;
                            }else if(delta<0 && (mode==MODE_BOTH || mode==MODE_LEFT)){
                                isSliding=true;
                            }else{
                                isSliding = false;
                            }
                            // A synthetic cancel passed back through onTouchEvent reaches
                            // ListView's own handling and cancels its press and click; it is sent
                            // even when the direction is not allowed.
                            MotionEvent cancelEvent = MotionEvent.obtain(ev);
                            cancelEvent.setAction(MotionEvent.ACTION_CANCEL | (ev.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                            onTouchEvent(cancelEvent);
                        }
                    }
                }
                if(isSliding){
                    if(refreshLayout!=null){
                        refreshLayout.setEnabled(false);
                    }
                    // Stops parent views from intercepting the rest of the gesture while the row
                    // follows the finger.
                    requestDisallowInterceptTouchEvent(true);
                    int scrollX;
                    int delta = downX - x;
                    if(delta<0 && (mode==MODE_BOTH || mode==MODE_LEFT)){
                        scrollX=delta;
                        touchedView.scrollTo(scrollX, 0);
                    }else if(delta>0 && (mode==MODE_BOTH || mode==MODE_RIGHT)){
                        scrollX=delta;
                        touchedView.scrollTo(scrollX, 0);
                    }else{
                        touchedView.scrollTo(0, 0);
                    }
                    return true;
                }
                // falls through: a move that is not sliding re-enables the refresh layout
            case MotionEvent.ACTION_UP:
                System.out.println("touch-->up");
                if(refreshLayout!=null){
                    refreshLayout.setEnabled(true);
                }
                if(isSliding){
                    isSliding=false;
                    settle();
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Chooses open or close from the sign of the row's scroll and the mode. Because the limits are
     * negated paddings, the quarter threshold is at most 0: scrollX 30 with rightLimit -80
     * compares 30 >= -20 and opens to the right.
     */
    private void settle(){
        if(mode==MODE_NONE){
            return;
        }
        if(touchedView.getScrollX()>0 && (mode==MODE_BOTH || mode==MODE_RIGHT)){
            if(touchedView.getScrollX() >= rightLimit/4){
                animateOpenRight();
            }else{
                animateClose();
            }
        }else if(touchedView.getScrollX()<0 && (mode==MODE_BOTH || mode==MODE_LEFT)){
            if(touchedView.getScrollX() <= -leftLimit/4){
                animateOpenLeft();
            }else{
                animateClose();
            }
        }else{
            animateClose();
        }
    }

    private void animateOpenLeft(){
        isAnimating=true;
        // The scroll ends at -leftLimit and lasts as many milliseconds as pixels travelled.
        int delta=leftLimit+touchedView.getScrollX();
        scroller.startScroll(touchedView.getScrollX(), 0, -delta, 0, Math.abs(delta));
        postInvalidate();
    }
    private void animateOpenRight(){
        isAnimating=true;
        // The scroll ends at rightLimit; from scrollX 30 with rightLimit -80, delta is -110, run
        // over 110 ms.
        int delta=(rightLimit-touchedView.getScrollX());
        scroller.startScroll(touchedView.getScrollX(), 0, delta, 0, Math.abs(delta));
        postInvalidate();
    }

    private void animateClose(){
        isAnimating=false;
        scroller.startScroll(touchedView.getScrollX(),0,-touchedView.getScrollX(),0, Math.abs(touchedView.getScrollX()));
        postInvalidate();
    }

    @Override
    public void computeScroll() {
        if(scroller.computeScrollOffset()){
            touchedView.scrollTo(scroller.getCurrX(),scroller.getCurrY());
            postInvalidate();
        }
    }

    /**
     * Acts on touchedView, which only a down event on a row assigns.
     */
    public void close(){
        animateClose();
    }

    /**
     * The given layout is disabled on each down event and re-enabled on up or on any move that
     * does not turn into a slide.
     */
    public void setParentView(SwipeRefreshLayout refreshLayout) {
        this.refreshLayout = refreshLayout;
    }
}
