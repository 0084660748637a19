/*
 * Bottom-sheet gift picker for a live room: a ViewPager of four-column GridViews, eight gifts per
 * page, plus a page-dot row, a slide-in quantity menu, a balance line and a send button.
 * setAdapter must come after inflation, because it builds the pages from the PresentAdapter's list
 * and writes into views that onFinishInflate looked up. Gift taps update the shared selectedIndex
 * across all pages, and menu taps update num. updateBalance and the send branch of onClick read
 * selectedIndex and num together. showPanel and hidePanel toggle visibility and notify the
 * onActionListener, and hidePanel first closes an open quantity menu.
 */
package com.synenix.live.present.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synenix.live.AppUser;
import com.synenix.live.R;
import com.synenix.live.present.adapter.EightAdapter;
import com.synenix.live.present.adapter.PresentAdapter;
import com.synenix.live.present.adapter.VpAdapter;
import com.synenix.live.present.bean.Present;
import com.synenix.live.util.AppAsyncHttpHelper;
import com.synenix.live.util.ApplicationUtil;
import com.synenix.live.util.AsyncHttpHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Every clickable child wired in onFinishInflate reports to the one onClick switch below.
 */
public class PresentPanel extends FrameLayout implements View.OnClickListener{

    public PresentPanel(Context context) {
        this(context, null);
    }

    public PresentPanel(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PresentPanel(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context,attrs,defStyleAttr);

        initView(context,attrs);
    }

    /**
     * Runs from the constructor, so the layout children exist before onFinishInflate looks them
     * up.
     */
    private void initView(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.layout_present_panel, this, true);

        TypedArray tA = context.obtainStyledAttributes(attrs, R.styleable.PresentPanel);

        //themeMode
        int themeModeValue = tA.getInt(0, 0);
        // The styleable int is used directly as an enum index, so any value other than 0 or 1
        // throws ArrayIndexOutOfBoundsException.
        themeMode = ThemeMode.values()[themeModeValue];

        //userMode
        userMode = UserMode.values()[0];

        tA.recycle();

        // The panel starts hidden and only appears through showPanel.
        setVisibility(GONE);
    }

    public enum ThemeMode{
        Dark,
        Light
    }

    public enum UserMode{
        MALE,
        FEMALE
    }

    /**
     * Page size for both paging and index maths: a gift's flat list index is page * 8 + position.
     */
    private static final int EIGHT_ITEM_SIZE = 8;

    private PresentAdapter adapter;
    private AnimatorSet hideAnimator,showAnimator;

    /**menu layout*/
    private LinearLayout menuLayout;
    private TextView menuNumText;
    private ImageView arrowImage;

    /**
     * Flat index into adapter.getList(), not a per-page position; it starts on the first gift.
     */
    private int selectedIndex = 0;
    /**
     * Quantity chosen in the menu; it multiplies the price in updateBalance and sets the count of
     * the gift that is sent.
     */
    private int num = 1;
    /**
     * Divisor that turns a raw price into the displayed amount in roundPrice, for example 100
     * turns 1999 into 19.99.
     */
    private int priceUnit = 100;

    private ThemeMode themeMode;

    private UserMode userMode;

    private TextView balanceText;

    private onActionListener actionListener;

    /**
     * Creates one GridView per group of eight gifts, and each page's EightAdapter takes the full
     * list plus its page number. It captures themeMode and userMode at this point, so those must
     * be set before the call.
     */
    private void buildGridPages(){
        gridViews = new ArrayList<>();

        // Rounds up so a partial last page still gets a grid: 17 gifts give 17/8 = 2.125, which
        // becomes 3 pages. An empty list gives 0 pages.
        int pageNum = (int)Math.ceil((float)adapter.getList().size() / EIGHT_ITEM_SIZE);

        for (int i = 0; i < pageNum; i++) {
            GridView gv = new GridView(getContext());

            gv.setNumColumns(4);
            gv.setGravity(Gravity.CENTER);

            gv.setAdapter(new EightAdapter(getContext(),themeMode,userMode,adapter.getList(),i));

            final int pageIndex = i;
            gv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The grid position is local to the page; selectItem turns it into the flat
                    // index before the balance is recomputed.
                    selectItem(pageIndex,position);
                    updateBalance();
                }
            });

            gridViews.add(gv);
        }

        // The pager is reset to page 0 with the new grids, and the listener added below keeps the
        // dot row in step with the current page.
        viewPager.setAdapter(new VpAdapter(gridViews));

        viewPager.setCurrentItem(0);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // ovalViews stays unset when there are fewer than two pages, because buildOvals
                // then returns early. The bounds check skips highlighting for pages without a dot.
                int size = ovalViews.size();
                if(ovalViews != null && position < size){
                    for (int i = 0; i < size; i++) {
                        View view = ovalViews.get(i);
                        view.setBackgroundResource(R.drawable.oval_normal);
                    }

                    View view = ovalViews.get(position);
                    view.setBackgroundResource(R.drawable.oval_selected);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private LinearLayout ovalsLayout;
    private List<View> ovalViews;
    private List<GridView> gridViews;

    /**
     * Adds one dot per grid page to ovalsLayout and marks the first as selected. With zero or one
     * page no dots are created.
     */
    private void buildOvals(){
        final int pointNum = gridViews.size();

        if(pointNum < 2){
            return;
        }

        ovalViews = new ArrayList<>();

        int w = this.dpToPx(5);
        int h = this.dpToPx(5);
        int mH = this.dpToPx(2);
        int mW = this.dpToPx(2);

        // One params object is shared by every dot: 5dp square with 2dp left and right margins.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h);
        params.setMargins(mH, 0, mW, 0);

        for(int i = 0;i < pointNum;i++){
            View view = new View(getContext());
            view.setLayoutParams(params);
            view.setBackgroundResource(R.drawable.oval_normal);
            view.setVisibility(View.VISIBLE);
            ovalsLayout.addView(view);

            ovalViews.add(view);
        }

        // The first dot is marked because buildGridPages resets the pager to page 0.
        ovalViews.get(0).setBackgroundResource(R.drawable.oval_selected);
    }

    /**
     * Adds 0.5 so the cast rounds to nearest: 5dp at density 1.5 is 7.5 + 0.5 = 8px.
     */
    private int dpToPx(int dp){
        float density = getResources().getDisplayMetrics().density;
        return (int)(dp * density + 0.5f);
    }

    /**
     * Only one gift may look selected across all pages, so every page's adapter is reset before
     * the tapped page marks its cell. Tapping the already selected gift changes nothing.
     */
    private void selectItem(int page,int newIndex){
        // Example: page 1, position 3 gives 1 * 8 + 3 = 11 in the full list.
        int newSelectedIndex = page * EIGHT_ITEM_SIZE + newIndex;
        if(this.selectedIndex != newSelectedIndex){
            this.selectedIndex = newSelectedIndex;

            int gvSize = gridViews.size();

            for (int i = 0; i < gvSize; i++) {
                EightAdapter eightAdapter = (EightAdapter) gridViews.get(i).getAdapter();
                eightAdapter.notifyReset();
            }

            ((EightAdapter)gridViews.get(page).getAdapter()).notifySelected(newIndex);
        }
    }

    /**
     * Builds the pages first, because buildOvals counts gridViews to decide how many dots to
     * create.
     */
    public void setAdapter(PresentAdapter adapter){
        this.adapter = adapter;

        buildGridPages();
        buildOvals();
    }

    /**
     * Stores userMode and priceUnit before building pages, because each EightAdapter is created
     * with the current userMode.
     */
    public void setAdapter(PresentAdapter adapter,UserMode userMode,int priceUnit,String presentText){

        this.userMode = userMode;
        this.priceUnit = priceUnit;

        this.setAdapter(adapter);

        TextView presentText1 = (TextView)findViewById(R.id.tv_present);
        presentText1.setText(presentText);

        // In FEMALE mode the charge button is hidden and all eight quantity unit labels get one
        // fixed string. MALE mode leaves the layout's labels as they are.
        if(userMode == UserMode.FEMALE) {
            findViewById(R.id.tv_charge).setVisibility(GONE);
            ((TextView) findViewById(R.id.tv_unit_1)).setText("个");
            ((TextView) findViewById(R.id.tv_unit_2)).setText("个");
            ((TextView) findViewById(R.id.tv_unit_3)).setText("个");
            ((TextView) findViewById(R.id.tv_unit_4)).setText("个");
            ((TextView) findViewById(R.id.tv_unit_5)).setText("个");
            ((TextView) findViewById(R.id.tv_unit_6)).setText("个");
            ((TextView) findViewById(R.id.tv_unit_7)).setText("个");
            ((TextView) findViewById(R.id.tv_unit_8)).setText("个");
        }
    }

    /**
     * MALE mode shows the given coin count. FEMALE mode ignores coinCount and shows the price of
     * the current selection instead.
     */
    public void setBalance(int coinCount){
        if(userMode == UserMode.MALE){
            balanceText.setText(Html.fromHtml(getResources().getString(R.string.text_balance,coinCount)));
        }else{
            updateBalance();
        }
    }

    /**
     * Divides by priceUnit and rounds half-up to two decimals: 2505 / 100 = 25.05, and 1 / 3 gives
     * 0.33. A priceUnit of 0 yields an infinite quotient, which the BigDecimal constructor rejects
     * with NumberFormatException.
     */
    private double roundPrice(int value){
        BigDecimal bd = new BigDecimal((double)value / priceUnit);
        bd = bd.setScale(2, RoundingMode.HALF_UP);

        return bd.doubleValue();
    }

    public void setOnItemClickListener(onActionListener actionListener){
        this.actionListener = actionListener;
    }

    /**
     * The gift count is only refreshed, and onShowStart only sent, when a listener has been
     * registered.
     */
    public void showPanel(){
        setVisibility(View.VISIBLE);
        if(actionListener != null) {
            refreshGiftCount();
            actionListener.onShowStart();
        }
    }

    /**
     * A first hide request while the quantity menu is open only closes the menu; the panel stays
     * until the next request.
     */
    public void hidePanel(){
        boolean menuClosed = closeMenuIfOpen();
        if(!menuClosed){
            dismiss();
        }
    }

    /**
     * Shared by hidePanel and hidePanelForce; it hides instantly with no animation, then sends
     * onHideEnd.
     */
    private void dismiss(){
        setVisibility(View.GONE);
        if(actionListener != null) actionListener.onHideEnd();
    }

    /**
     * Fetches the user's info and stores gift_count on the AppUser instance. It updates only when
     * the request succeeds, code is 200 and data.result is 1.
     */
    private void refreshGiftCount(){
        AppAsyncHttpHelper.httpsGet("/app/user/my_info.php", null, new AsyncHttpHelper.OnHttpListener<JSONObject>() {
            @Override
            public void onHttpListener(boolean isSuccess, JSONObject json) {
                if(!isSuccess) return;

                int code = json.optInt("code");
                if(code != 200){
                    return;
                }

                JSONObject dataJson = json.optJSONObject("data");
                int result = dataJson.optInt("result");
                if(result == 1){
                    JSONObject msgJson = dataJson.optJSONObject("msg");
                    String countStr = msgJson.optString("gift_count");

                    int count = 0;
                    // A non-numeric gift_count makes parseInt throw, and the stored count is then
                    // left unchanged.
                    try{
                        count = Integer.parseInt(countStr);
                        AppUser.getInstance().getUser().setGiftCount(count);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The animator set is built once and reused, so the screen width used for the slide distance
     * is the width at first use.
     */
    private void showMenu(){
        if(showAnimator == null) {
            showAnimator = new AnimatorSet();

            int screens = ApplicationUtil.getScreenWidth(getContext());

            ObjectAnimator menuAnimator = ObjectAnimator.ofFloat(menuLayout, "translationX", screens, 0);
            menuAnimator.setStartDelay(1L);
            menuAnimator.setDuration(100);
            menuAnimator.setInterpolator(new AccelerateInterpolator());
            // Visibility is set at start so the menu is on screen while it slides in and
            // closeMenuIfOpen sees it as open.
            menuAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    menuLayout.setVisibility(View.VISIBLE);
                }
            });

            ObjectAnimator arrowAnimator = ObjectAnimator.ofFloat(arrowImage, "rotation", 0, 180);
            arrowAnimator.setStartDelay(1L);
            arrowAnimator.setDuration(100);
            arrowAnimator.setInterpolator(new AccelerateInterpolator());

            // The menu slides in from the right edge while the arrow turns from 0 to 180 degrees,
            // both over 100ms.
            showAnimator.playTogether(menuAnimator, arrowAnimator);
        }

        showAnimator.start();
    }

    /**
     * Mirror of showMenu: the menu slides back out to the right and the arrow returns to 0
     * degrees.
     */
    private void hideMenu(){
        if(hideAnimator == null) {
            hideAnimator = new AnimatorSet();

            int screens = ApplicationUtil.getScreenWidth(getContext());

            ObjectAnimator menuAnimator = ObjectAnimator.ofFloat(menuLayout, "translationX", 0, screens);
            menuAnimator.setStartDelay(1L);
            menuAnimator.setDuration(100);
            menuAnimator.setInterpolator(new AccelerateInterpolator());
            // The menu only becomes GONE when the slide ends, so for those 100ms it still counts
            // as visible and a second close request restarts the hide.
            menuAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    menuLayout.setVisibility(View.GONE);
                }
            });

            ObjectAnimator arrowAnimator = ObjectAnimator.ofFloat(arrowImage, "rotation", 180, 0);
            arrowAnimator.setStartDelay(1L);
            arrowAnimator.setDuration(100);
            arrowAnimator.setInterpolator(new AccelerateInterpolator());

            hideAnimator.playTogether(menuAnimator, arrowAnimator);
        }

        hideAnimator.start();
    }

    public void hidePanelForce(){
        dismiss();
    }

    /**
     * Returns true when it started closing the menu, so callers can treat that tap as consumed.
     */
    private boolean closeMenuIfOpen(){
        boolean menuClosed = false;
        if(menuLayout.getVisibility() == View.VISIBLE){
            hideMenu();
            menuClosed = true;
        }

        return menuClosed;
    }

    /**
     * The quantity label uses a theme-specific HTML string resource with num filled in.
     */
    private void setNum(int num){
        this.num = num;

        if(menuNumText != null){
            if(themeMode == ThemeMode.Light){
                menuNumText.setText(Html.fromHtml(getContext().getString(R.string.text_light_menu_num,num)));
            }else{
                menuNumText.setText(Html.fromHtml(getContext().getString(R.string.text_dark_menu_num,num)));
            }
        }
    }

    /**
     * The eight quantity choices in the menu; each gets the click listener and, in Light theme,
     * the light selector background.
     */
    private final int[] layoutIds = {R.id.layout_1,
            R.id.layout_50,
            R.id.layout_5,
            R.id.layout_99,
            R.id.layout_10,
            R.id.layout_520,
            R.id.layout_30,
            R.id.layout_999};

    private final int[] textIds = {R.id.tv_1,
            R.id.tv_50,
            R.id.tv_5,
            R.id.tv_99,
            R.id.tv_10,
            R.id.tv_520,
            R.id.tv_30,
            R.id.tv_999};

    private ViewPager viewPager;

    /**
     * When the panel is inflated from XML this runs after the constructor, so themeMode is already
     * known for the menu backgrounds.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        viewPager = (ViewPager)findViewById(R.id.vp);
        ovalsLayout = (LinearLayout)findViewById(R.id.layout_ovals);

        balanceText = (TextView)findViewById(R.id.tv_balance);

        menuLayout = (LinearLayout)findViewById(R.id.layout_menu);
        menuNumText = (TextView)findViewById(R.id.tv_menu_num);
        arrowImage = (ImageView)findViewById(R.id.iv_arrow);

        findViewById(R.id.tv_charge).setOnClickListener(this);
        findViewById(R.id.tv_present).setOnClickListener(this);

        findViewById(R.id.layout_blank_0).setOnClickListener(this);

        findViewById(R.id.btn_menu).setOnClickListener(this);
        findViewById(R.id.layout_blank_1).setOnClickListener(this);
        findViewById(R.id.layout_blank_2).setOnClickListener(this);

        for (int id : layoutIds) {
            View layout = findViewById(id);
            layout.setOnClickListener(this);
            if(themeMode == ThemeMode.Light) {
                layout.setBackgroundResource(R.drawable.bg_num_menu_light_selector);
            }
        }

        // Writes the default quantity into the menu label once the label has been found.
        setNum(num);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){

            // Taps on the blank areas around the menu close it.
            case R.id.layout_blank_1:
            case R.id.layout_blank_2:
                hideMenu();
                break;

            // A tap outside the panel's content goes through hidePanel, so an open menu is closed
            // first.
            case R.id.layout_blank_0:
                hidePanel();
                break;

            case R.id.btn_menu:
                if(menuLayout.getVisibility() != View.VISIBLE) {
                    showMenu();
                }else{
                    hideMenu();
                }
                break;

            case R.id.tv_present:
                // While the menu is open a send tap only closes it; it also stops if there is no
                // listener, no list, or the selection is beyond the list.
                if(closeMenuIfOpen()) break;

                if(actionListener == null) break;
                if(adapter == null)    break;

                List<Present> list = adapter.getList();
                if(list == null) break;
                if(selectedIndex >= list.size()) break;

                Present present = list.get(selectedIndex);

                // For a quantity above one a copy carries the count, so the adapter's list entry
                // keeps its own count.
                if(num == 1){
                    actionListener.onPresent(present);
                }else{
                    Present newPresent = present.copy();
                    newPresent.setCount(num);
                    actionListener.onPresent(newPresent);
                }

                break;

            case R.id.layout_1:
            case R.id.layout_5:
            case R.id.layout_10:
            case R.id.layout_30:
            case R.id.layout_50:
            case R.id.layout_99:
            case R.id.layout_520:
            case R.id.layout_999:
                hideMenu();
                // The quantity comes from the clicked layout's tag, which must be a String holding
                // an int, or the cast or parseInt throws.
                int num = Integer.parseInt((String)v.getTag());
                setNum(num);

                updateBalance();
                break;

            case R.id.tv_charge:
                if(closeMenuIfOpen()) break;

                if(actionListener != null) actionListener.onCharge();
                break;
        }
    }

    /**
     * FEMALE mode only: shows price times quantity for the selected gift, scaled by roundPrice.
     * Example: price 1999, num 5 and priceUnit 100 give 9995 / 100 = 99.95.
     */
    private void updateBalance(){
        if(userMode == UserMode.FEMALE && adapter != null && adapter.getList() != null
                && this.selectedIndex < adapter.getList().size()){
            Present present = adapter.getList().get(this.selectedIndex);
            String count = String.valueOf(roundPrice(present.getPrice() * num));
            balanceText.setText(Html.fromHtml(getResources().getString(R.string.text_balance_female,count)));
        }
    }

    /**
     * Callbacks for the host: the charge tap, a gift to send, the end of hiding and the start of
     * showing.
     */
    public interface onActionListener{
        void onCharge();

        void onPresent(Present present);

        void onHideEnd();

        void onShowStart();
    }
}
