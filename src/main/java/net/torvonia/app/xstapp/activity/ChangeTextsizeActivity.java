/*
 * Lets the user pick one of five text size scales (0.8, 1.0, 1.2, 1.3 or 1.4) by tapping or
 * dragging a circle along five marks, with a sample text view previewing each size. Positions come
 * from the laid-out views, so the circle radius, the half-gap between marks and the initial
 * selection are computed only in a one-time global layout callback. Touches on the surrounding
 * layout move the circle and preview sizes while dragging. On release the chosen mark is
 * committed: the circle snaps to it and the scale is stored through XSTApp.instance.
 */
package net.torvonia.app.xstapp.activity;

import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;

public class ChangeTextsizeActivity extends CenterTitleActivity {
    View size1View,size2View,size3View,size4View,size5View,circleView;
    TextView sizeDetailView;
    /**
     * touchStartX is captured on each press to measure drag offsets, while circleRadius and
     * sizeOffset are set only once layout has happened.
     */
    int touchStartX,circleRadius,sizeOffset;
    LinearLayout linearLayout;
    /**
     * firstSizeLeft and fifthSizeLeft bound how far the circle can be dragged, and circleStartLeft
     * is the circle's left at the moment of the press.
     */
    int firstSizeLeft,fifthSizeLeft,circleStartLeft=0;
    /**
     * True only when the press started inside the circle's horizontal span.
     */
    boolean dragging=false;
    RelativeLayout.LayoutParams circleLayoutParams;
    /**
     * Stops the layout callback from repeating its setup on devices where the listener cannot be
     * removed.
     */
    boolean firstLayout=true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_textsize);
        setupToolbar();
        setToolbarTitle("字体大小");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        size1View=findViewById(R.id.size1);
        size2View=findViewById(R.id.size2);
        size3View=findViewById(R.id.size3);
        size4View=findViewById(R.id.size4);
        size5View=findViewById(R.id.size5);
        circleView=findViewById(R.id.txt_circle);
        linearLayout=(LinearLayout)findViewById(R.id.linear);
        sizeDetailView=(TextView)findViewById(R.id.size_detail);
        ((RelativeLayout)findViewById(R.id.relativeLayout)).setOnTouchListener(touchListener);
        // The sample text starts at the stored scale times the base dimension, before any mark is
        // chosen.
        sizeDetailView.setTextSize(TypedValue.COMPLEX_UNIT_PX, XSTApp.instance.getTextSizeScale() * getResources().getDimensionPixelSize(R.dimen.textsize_detail));
        sizeDetailView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from API 16. Below that the listener stays
                // attached, and the firstLayout flag keeps the setup to a single run.
                if (Build.VERSION.SDK_INT > 15) {
                    sizeDetailView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                if (!firstLayout) return;
                circleLayoutParams = (RelativeLayout.LayoutParams) circleView.getLayoutParams();
                // Example: with marks whose lefts are 100 and 200 and a circle 40 px wide,
                // circleRadius is 20 and sizeOffset is 50, the half-way distance used by
                // selectSizeAtX.
                circleRadius = (circleView.getRight() - circleView.getLeft()) / 2;
                sizeOffset = (size2View.getLeft() - size1View.getLeft()) / 2;
                firstLayout = false;
                // Exact float comparison against the five values the select methods store. Any
                // other stored scale leaves the circle where the layout put it.
                if (XSTApp.instance.getTextSizeScale() == 0.8f) {
                    selectSmall(true);
                } else if (XSTApp.instance.getTextSizeScale() == 1.0f) {
                    selectNormal(true);
                } else if (XSTApp.instance.getTextSizeScale() == 1.2f) {
                    selectLarge(true);
                } else if (XSTApp.instance.getTextSizeScale() == 1.3f) {
                    selectLarger(true);
                } else if (XSTApp.instance.getTextSizeScale() == 1.4f) {
                    selectLargest(true);
                }
            }
        });
    }


    View.OnTouchListener touchListener=new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:{
                    firstSizeLeft=size1View.getLeft();
                    fifthSizeLeft=size5View.getLeft();
                    // Start positions are captured on every press, so ACTION_MOVE measures offsets
                    // from them.
                    circleStartLeft=circleView.getLeft();
                    touchStartX= (int) event.getRawX();
                    // Raw X inside the circle's left-to-right span starts a drag. A touch outside
                    // it jumps straight to the mark whose widened span contains the touch, if
                    // there is one.
                    if(touchStartX>=circleView.getLeft()&&touchStartX<=circleView.getRight()){
                        dragging=true;
                    }else{
                        dragging=false;
                        selectSizeNearX(touchStartX,true);
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE:{
                    if(dragging){
                        int offsetX= (int) (event.getRawX()-touchStartX);
                        // The new left must stay strictly between the circle's positions at the
                        // first and fifth marks, each being that mark's left minus the radius.
                        // Outside that range the circle keeps its current left.
                        if(circleStartLeft+offsetX>firstSizeLeft-circleRadius&&circleStartLeft+offsetX<fifthSizeLeft-circleRadius){
                            circleLayoutParams.leftMargin=circleStartLeft+offsetX;
                            // During a drag only the preview text changes; passing false leaves
                            // the stored scale and the circle's snapped position alone.
                            selectSizeNearX(circleLayoutParams.leftMargin+circleRadius,false);
                        }else{
                            circleLayoutParams.leftMargin=circleView.getLeft();
                        }
                        // topMargin is taken from the current top so the reapplied layout params
                        // keep the circle's vertical position.
                        circleLayoutParams.topMargin=circleView.getTop();
                        circleView.setLayoutParams(circleLayoutParams);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:{
                    // On release, the circle's final left decides the mark, and changeScale true
                    // snaps the circle to it and stores the scale.
                    selectSizeAtX(circleView.getLeft(),true);
                }
            }
            return true;
        }
    };

    /**
     * Boundaries lie half-way between adjacent circle positions. With lefts 100, 200, 300, 400 and
     * 500, radius 20 and offset 50, they fall at 130, 230, 330 and 430, so a circle left of 180
     * picks the second mark and one at 460 picks the fifth.
     */
    private void selectSizeAtX(int x,boolean changeScale){
        if(x<size1View.getLeft()+sizeOffset-circleRadius){
            selectSmall(changeScale);
        }else if(x>size1View.getLeft()+sizeOffset-circleRadius&&x<size2View.getLeft()+sizeOffset-circleRadius){
            selectNormal(changeScale);
        }else if(x>size2View.getLeft()+sizeOffset-circleRadius&&x<size3View.getLeft()+sizeOffset-circleRadius){
            selectLarge(changeScale);
        }else if(x>size3View.getLeft()+sizeOffset-circleRadius&&x<size4View.getLeft()+sizeOffset-circleRadius){
            selectLarger(changeScale);
        }else if(x>size4View.getLeft()+sizeOffset-circleRadius){
            selectLargest(changeScale);
        }
    }
    /**
     * Matches x against each mark's span widened by circleRadius on both sides, and the first
     * match wins. With radius 20, a mark spanning 100 to 120 accepts x from 81 to 139. Returns
     * true only when x is near no mark, in which case nothing changes.
     */
    private boolean selectSizeNearX(int x, boolean changeScale){
        if(x>size1View.getLeft()-circleRadius&&x<size1View.getRight()+circleRadius){
            selectSmall(changeScale);
        }else if(x>size2View.getLeft()-circleRadius&&x<size2View.getRight()+circleRadius){
            selectNormal(changeScale);
        }else if(x>size3View.getLeft()-circleRadius&&x<size3View.getRight()+circleRadius){
            selectLarge(changeScale);
        }else if(x>size4View.getLeft()-circleRadius&&x<size4View.getRight()+circleRadius){
            selectLarger(changeScale);
        }else if(x>size5View.getLeft()-circleRadius&&x<size5View.getRight()+circleRadius){
            selectLargest(changeScale);
        }else {
            return true;
        }
        return false;
    }
    /**
     * Every select method updates the preview size. Only with changeScale does it also snap the
     * circle to its mark (the mark's left minus the radius) and store the scale in
     * XSTApp.instance.
     */
    void selectSmall(boolean changeScale){
        sizeDetailView.setTextSize(TypedValue.COMPLEX_UNIT_PX,0.8f*getResources().getDimensionPixelSize(R.dimen.textsize_detail));
        if(!changeScale)return;
        circleLayoutParams.leftMargin = size1View.getLeft() - circleRadius;
        circleView.setLayoutParams(circleLayoutParams);
        XSTApp.instance.setTextSizeScale(0.8f);
    }
    void selectNormal(boolean changeScale){
        sizeDetailView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1.0f * getResources().getDimensionPixelSize(R.dimen.textsize_detail));
        if(!changeScale)return;
        circleLayoutParams.leftMargin = size2View.getLeft() - circleRadius;
        circleView.setLayoutParams(circleLayoutParams);
        XSTApp.instance.setTextSizeScale(1.0f);
    }
    void selectLarge(boolean changeScale){
        sizeDetailView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1.2f * getResources().getDimensionPixelSize(R.dimen.textsize_detail));
        if(!changeScale)return;
        circleLayoutParams.leftMargin = size3View.getLeft() - circleRadius;
        circleView.setLayoutParams(circleLayoutParams);
        XSTApp.instance.setTextSizeScale(1.2f);
    }
    void selectLarger(boolean changeScale){
        sizeDetailView.setTextSize(TypedValue.COMPLEX_UNIT_PX,1.3f*getResources().getDimensionPixelSize(R.dimen.textsize_detail));
        if(!changeScale)return;
        circleLayoutParams.leftMargin = size4View.getLeft() - circleRadius;
        circleView.setLayoutParams(circleLayoutParams);
        XSTApp.instance.setTextSizeScale(1.3f);
    }
    void selectLargest(boolean changeScale){
        sizeDetailView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1.4f * getResources().getDimensionPixelSize(R.dimen.textsize_detail));
        if(!changeScale)return;
        circleLayoutParams.leftMargin = size5View.getLeft() - circleRadius;
        circleView.setLayoutParams(circleLayoutParams);
        XSTApp.instance.setTextSizeScale(1.4f);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button just closes the screen, because the scale was already stored when the
        // circle was released.
        if(item.getItemId()==android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
