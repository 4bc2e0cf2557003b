/*
 * Hosts child fragments in a ViewPager under a row of text tabs, with a cursor image that slides
 * beneath the selected tab. Subclasses call addFragmentPage after onActivityCreated. Each call
 * adds a tab view, a fragment and an analytics mark at the same index, and the tab's view id is
 * that index. Pager callbacks store the page position and scroll offset, and cursorDraw turns them
 * into the cursor's left margin and width. When isMaxFour is set, tabs take fixed widths from
 * tabWidthDivisors, and the strip can be dragged sideways through a GestureDetector or eased
 * toward its ends by SlowRunnable, both by changing paddingX; otherwise the tabs share the width
 * equally. Once a page settles, the tabs are recoloured and a MobclickAgent event can be sent.
 */
package hd.com.lorvenia.crazysight.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvenia.crazysight.pad.BaseFragment;
import com.lorvenia.crazysight.pad.R;
import com.lorvenia.crazysight.pad.util.MB;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class FlowTabFragment extends BaseFragment implements View.OnTouchListener, ViewPager.OnPageChangeListener,GestureDetector.OnGestureListener
{
	public final static String DEBUG="FlowTabFragment";
	
    /**
     * Tab Fragment 子类
     */
    private View mainView;
    private LinearLayout tabsContainer;
    private ImageView mCursor;
    private ViewPager viewPager;
    private Context mContext;
    /**
     * Number of tabs added so far; addTab increments it, the adapter reports it as the page count,
     * and the equal-width cursor math divides by it.
     */
    private int tabCount = 0;
    /**
     * Tab views, fragments and analytics marks share indexes: entry i of each list belongs to page
     * i.
     */
    private List<View> mTabViews = new ArrayList<View>();
    private List<Fragment> mFragments = new ArrayList<Fragment>();
    /**
     * Optional listener that each ViewPager callback is forwarded to after this class has handled
     * it.
     */
    private ViewPager.OnPageChangeListener mOnPageChangeListener = null;
    private static final String TAG_TAB = "TAB";

    private FlowTabFragmentAdapter mAdapter;
 
	
    /**
     * Page index and fraction (0 to 1) toward the next page, from the latest onPageScrolled or
     * onPageSelected; cursorDraw reads both.
     */
    private int currentPosition;
    private float currentPositionOffset;
    /**
     * Page whose tab is coloured blue; tabViewChanged greys it before the new tab is coloured.
     */
    private int lastPosition;
    private int mobPosition;
    private DisplayMetrics dm = null;
    
    //主要用来画滚动条的
    protected boolean isMaxFour = false;
    private GestureDetector mGestureDetector = null;
    
    private Handler mHandler = new Handler();
    /**
     * Strip margin last reached by a SlowRunnable; the edge checks compare it with 0 to decide
     * whether to animate.
     */
    private int originX = 0;
	/**
	 * Sum of all fixed tab widths, so widthPixels - totalWidth is the most negative left margin
	 * the strip may take.
	 */
	private int totalWidth = 0;
	
	/**
	 * Width of each tab in pixels in fixed-width mode, or 0 per tab otherwise; cursorDraw may
	 * append zeros so that index currentPosition + 1 exists.
	 */
	private ArrayList<Integer> itemTabWs = new ArrayList<Integer>();
	
	private List<String> mobList = new ArrayList<String>();
	
	/**
	 * Screen-width divisor for each tab index in fixed-width mode; with six entries, that mode
	 * takes at most six tabs.
	 */
	private float[] tabWidthDivisors={4.8f,4.8f,4.8f,3.8f,3.8f,3.8f};
	
	private boolean isFirstIn = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState)
    {
    	mainView  = inflater.inflate(R.layout.flowtabfragment_view, container, false);
    	tabsContainer = (LinearLayout) mainView.findViewById(R.id.cw_tabs);
        mCursor = (ImageView) mainView.findViewById(R.id.cw_cursor);
        viewPager = (ViewPager) mainView.findViewById(R.id.near_content_pager);
        return mainView;
    }
    
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		this.mContext = this.getActivity();
        // Screen metrics give the widths for tabs and cursor; onConfigurationChanged reads them
        // again after rotation.
        dm = this.getResources().getDisplayMetrics();
        mGestureDetector = new GestureDetector(mContext, this);
        // The child fragment manager is used because the pages are nested inside this fragment.
        mAdapter = new FlowTabFragmentAdapter(this.getChildFragmentManager());
        viewPager.setAdapter(mAdapter);
        viewPager.setOnPageChangeListener(this);
        // The container gets the touch listener, and with it strip dragging, only if isMaxFour was
        // set before this point.
        if(isMaxFour){
        	tabsContainer.setOnTouchListener(this);
        }
	}
    
	@Override
	public void onResume() {
		super.onResume();
		
		// Returns to the page kept in lastPosition when the fragment comes back.
		viewPager.setCurrentItem(lastPosition);
	}


	/**
	 * 子类在这里添加fragment及对应的tab
	 */
    protected void addFragmentPage(Fragment f,String tabTitle) {
        addFragmentPage(f,tabTitle,"");
    }
    
    /**
     * Needs mContext and mAdapter, which onActivityCreated sets, so pages are added after it. The
     * tab id equals its index, and onTouch passes that id to setCurrentItem; an empty mobMark
     * sends no analytics event.
     */
    protected void addFragmentPage(Fragment f,String tabTitle,String mobMark) {
        TextView tab = new TextView(mContext);
        tab.setText(tabTitle);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setTextSize(16);
        tab.setTextColor(0xff888888);
        tab.setId(mTabViews.size());
        tab.setTag(TAG_TAB);
        // addTab runs before initCursor, so tabCount is already at least 1 when initCursor divides
        // by it.
        this.addTab(tab);
        initCursor();
        // Greys and then blues tab 0, so the first tab stays highlighted as more tabs are added.
        tabViewChanged(0, 0);
        mFragments.add(f);
        mobList.add(mobMark);
        mAdapter.notifyDataSetChanged();
    }
    
    protected void notifyDataSetChanged(){
    	mAdapter.notifyDataSetChanged();
    }

    public void addTab(View v) {
        v.setOnTouchListener(this);
        LinearLayout.LayoutParams  params = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1);
        if(isMaxFour){
        	// For example, widthPixels 1080 gives 1080/4.8 = 225 px for tabs 0 to 2 and 1080/3.8 =
        	// 284 px for tabs 3 to 5. The sum can exceed the screen, which is why the strip can
        	// scroll.
        	params = new LinearLayout.LayoutParams((int) (dm.widthPixels/tabWidthDivisors[tabCount]), ViewGroup.LayoutParams.MATCH_PARENT);
        	itemTabWs.add(params.width);
        	totalWidth += params.width;
        }else{
        	// Equal-weight mode stores a 0 placeholder so itemTabWs stays index-aligned with the
        	// tabs.
        	itemTabWs.add(0);
        }
        tabsContainer.addView(v, params);
        mTabViews.add(v);
        tabCount++;
    }

    private void initCursor() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = mCursor.getLayoutParams();
        
        if(isMaxFour){
        	// Takes the width of the tab just added; cursorDraw then interpolates the width from
        	// currentPosition.
        	params.width = itemTabWs.get(tabCount-1);
        }else{
        	// For example, 1080 px and 3 tabs give a 360 px cursor.
        	params.width = dm.widthPixels / tabCount;
        }
        mCursor.setLayoutParams(params);
    }

    private void tabViewChanged(int oldPosition,int newPosition) {
        ((TextView) mTabViews.get(oldPosition)).setTextColor(0xff888888);
        ((TextView) mTabViews.get(newPosition)).setTextColor(getResources().getColor(R.color.blue));
    }

	@Override
	public void onPageScrollStateChanged(int state) {
		// Tab colours, the analytics event and edge scrolling are only applied once a swipe
		// settles.
		if(state == ViewPager.SCROLL_STATE_IDLE){
			tabViewChanged(lastPosition, currentPosition);
			// lastPosition already holds the page just settled on by onPageSelected, so the page
			// last reported is kept in mobPosition. isFirstIn lets the first visit report once
			// even though the position did not change.
			if(mobPosition != currentPosition || isFirstIn){
				// An empty mark sends no event and leaves isFirstIn set.
				if(!"".equals(mobList.get(lastPosition))){
					isFirstIn = false;
					MobclickAgent.onEvent(getActivity(), mobList.get(lastPosition));
				}
			}
			
			 lastPosition = currentPosition;
			 mobPosition = currentPosition;
			 
			 // In fixed-width mode, settling on page 0 eases the strip back to margin 0, and
			 // settling on page 4 eases it to its far end; for example, width 1080 and totalWidth
			 // 1434 target -354.
			 if(isMaxFour){
				if(currentPosition == 0){
					if(originX != 0){
						mHandler.post(new SlowRunnable(originX,0));
					}
				}else if(currentPosition == 4){
					if(originX == 0){
						 mHandler.post(new SlowRunnable(originX,(dm.widthPixels-totalWidth)));
					 }
				}
			 }
			 cursorDraw(); 
		}
		
		if(mOnPageChangeListener != null){
			mOnPageChangeListener.onPageScrollStateChanged(state);
		}
	}

	
	@Override
	public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
		// Called repeatedly during a swipe, so the cursor follows the finger between tabs.
		this.currentPosition = position;
		this.currentPositionOffset = positionOffset;
		cursorDraw();
		if(mOnPageChangeListener != null){
			mOnPageChangeListener.onPageScrolled(position,positionOffset,positionOffsetPixels);
		}
	}
	
	@Override
	public void onPageSelected(int position) {
		
		Log.i("LOG_TAG", lastPosition+" =="+position);
		// Colours the new tab at once; onPageScrollStateChanged colours again when the pager goes
		// idle.
		tabViewChanged(lastPosition, position);
		this.currentPosition = position;
		this.lastPosition = position;
		this.currentPositionOffset = 0;
		if(mOnPageChangeListener != null){
			mOnPageChangeListener.onPageSelected(position);
		}
	}
	
	/**
	 * Left margin of the tab strip in pixels, kept between widthPixels - totalWidth and 0. Drags
	 * and SlowRunnable change it, and it stays 0 while isMaxFour is false.
	 */
	private float paddingX = 0;
	
	

	private void cursorDraw(){
		
		if(isMaxFour){
			
			// Clamps to the lower bound first, so when the tabs are narrower than the screen the
			// lower bound is positive and the next check brings the value back to 0.
			if(paddingX < dm.widthPixels - totalWidth){
				 paddingX = dm.widthPixels - totalWidth;
			}
			
			if(paddingX > 0){
				 paddingX = 0;
			}
			
			 // The layout params are cast to RelativeLayout, so the tabs container, and the cursor
			 // below, must sit in a RelativeLayout.
			 RelativeLayout.LayoutParams tabsParams = ( RelativeLayout.LayoutParams) tabsContainer.getLayoutParams();
			 tabsParams.leftMargin = (int) paddingX;
			 tabsContainer.setLayoutParams(tabsParams);
		}
		
		//以下是画导航条的
		int lineLeft = currentPosition * dm.widthPixels / tabCount;
		int firstX = -1;
    	// Equal mode keeps lineLeft = currentPosition * widthPixels / tabCount, for example 360
    	// for position 1 of 3 tabs at 1080 px; fixed mode replaces it here.
    	if(isMaxFour){
    		firstX = itemTabWs.get(currentPosition);
    		// Fixed-width tabs: the cursor starts where the tabs before the current one end.
    		lineLeft = 0;
    		for (int i = 0; i < currentPosition; i++) {
    			lineLeft += itemTabWs.get(i);
    		}
    	}
    	
    	// firstX is the distance the cursor travels across the current tab; in equal mode it is
    	// still -1 here and becomes widthPixels/tabCount.
    	if(firstX <= 0){
    		firstX  = dm.widthPixels/tabCount;
    	}
		// For example, 360 + 0.5 * 360 + 0 = 540 halfway from tab 1 to tab 2; paddingX moves the
		// cursor along with the scrolled strip.
		lineLeft = (int) ((currentPositionOffset * firstX) + lineLeft + paddingX);
		
		RelativeLayout.LayoutParams cursorParams = (RelativeLayout.LayoutParams) mCursor.getLayoutParams();
		
		if(isMaxFour){
			// Pads with zeros so the next index exists on the last page, where the offset is 0 and
			// the padded width drops out.
			while (currentPosition+1 >= itemTabWs.size()) {
				itemTabWs.add(0);
			}
			float f = itemTabWs.get(currentPosition);
			f = f*(1-currentPositionOffset);
			// Blends the current and next tab widths: 225 and 284 at offset 0.5 give 112.5 + 142 =
			// 254 px.
			cursorParams.width = (int) (f+ itemTabWs.get(currentPosition+1)*currentPositionOffset );
		}
		cursorParams.leftMargin = lineLeft;
		mCursor.setLayoutParams(cursorParams);
	}
	
	 public void setmOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
	        this.mOnPageChangeListener = listener;
	    }

	private float firstDownX = 0;
	
    @Override
    public boolean onTouch(View v, MotionEvent event) {
    	
    	// Each touch on a tab or the container goes to the detector, so a horizontal drag can move
    	// the strip.
    	if(isMaxFour){
    		mGestureDetector.onTouchEvent(event);
    	}
    	
        if (TAG_TAB.equals(v.getTag())) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                firstDownX = event.getX();
                v.setBackgroundResource(R.drawable.grey_bg);
            } else if(event.getAction() == MotionEvent.ACTION_UP){
            	v.setBackgroundResource(R.drawable.alpha_white_bg);
            	// An up within 10 px of the down counts as a tap and selects the page whose index
            	// is the tab id; a longer move is treated as a drag.
            	if(Math.abs(firstDownX-event.getX()) < 10){
            		viewPager.setCurrentItem(v.getId());
            	}
            }else if(event.getAction() == MotionEvent.ACTION_CANCEL){
            	v.setBackgroundResource(R.drawable.alpha_white_bg);
            }
            
        }
        // Returning true keeps the rest of the gesture coming after ACTION_DOWN and stops the
        // view's own onTouchEvent from handling it.
        return true;
    }

    /**
     * FragmentPagerAdapter 装载 Fragment 子类
     */
    private class FlowTabFragmentAdapter extends FragmentPagerAdapter {
    	
        public FlowTabFragmentAdapter(FragmentManager fmanager) {
            super(fmanager);
        }

        @Override
        public Fragment getItem(final int position) {
        	
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            // Uses tabCount, which addTab raises before the fragment is in mFragments;
            // addFragmentPage notifies the adapter only after both are added.
            return tabCount;
        }
    }
    
    /**
     * Toggled on each onScroll, so only every second scroll event moves the strip.
     */
    private boolean scrollFlag = false;
    
	@Override
	public boolean onDown(MotionEvent e)
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1 , MotionEvent e2 , float distanceX , float distanceY)
	{
		scrollFlag = !scrollFlag;
		
		if(!scrollFlag && isMaxFour){
			// 每隔一次滚动事件才移动一次，位移取反并放大两倍
			paddingX -= 2*distanceX; 
			
			// cursorDraw clamps the new paddingX and moves the strip and the cursor together.
			cursorDraw();
		}
		
		Log.i("LOG_TAG", paddingX+"");
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
		
	}

	@Override
	public boolean onFling(MotionEvent e1 , MotionEvent e2 , float velocityX , float velocityY)
	{
		return false;
	}
	
	/**
	 * Eases the strip from st to ed in three equal steps, one per Handler post; for example, 0 to
	 * -354 moves -118 on each run.
	 */
	private class SlowRunnable implements Runnable {
		float oriX;
		float dx;
		private int count = 0;
		
		public SlowRunnable(float st,float ed) {
			oriX = st;
			dx = (ed-st)/3.0f;
		}

		@Override
		public void run() {
			oriX += dx;
			// Records the strip position for the edge checks in onPageScrollStateChanged.
			originX = (int) oriX;
			paddingX +=dx;
			cursorDraw();
			count++;
			if(count < 3){
				mHandler.post(this);
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Reads the new screen size, then recomputes the cursor width and position.
		dm = this.getResources().getDisplayMetrics();
		
		initCursor();
		cursorDraw();
		MB.print("MBDebug", "111111111000000000000");
	}
    
    
}
