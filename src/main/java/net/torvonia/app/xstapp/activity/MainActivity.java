/*
 * Hosts the app's main screen: a five-page ViewPager whose pages come from MainPagerAdapter, a row
 * of four tab buttons, and a split toolbar title whose two halves switch between page 0 and page
 * 4. onCreate wires the adapter, tabs and listeners. It then saves the default message sessions on
 * first run, routes the launching intent to a session screen and starts StartupHelper; onNewIntent
 * routes later intents the same way. onResume and onPause set the chat service's chatting account
 * and the store's background flag, and onResume also runs the registered ResumeCallbacks and a
 * token-expiry check. The options menu opens contact selection or a QR scan, whose result
 * onActivityResult dispatches by its text prefix.
 */
package net.torvonia.app.xstapp.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.ArrayList;
import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.fragment.MessageSessionFragment;
import net.torvonia.app.xstapp.fragment.PhoneFragment;
import net.torvonia.app.xstapp.fragment.ServiceFragment;
import net.torvonia.app.xstapp.fragment.contact.SortSchoolContact;
import net.torvonia.app.xstapp.interactive.InteractiveListFragment;
import net.torvonia.app.xstapp.manager.ActionTracker;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.manager.InteractiveAppManager;
import net.torvonia.app.xstapp.messagelist.MessageDetailActivity;
import net.torvonia.app.xstapp.messagelist.MessageListActivity;
import net.torvonia.app.xstapp.messagelist.NoticeListActivity;
import net.torvonia.app.xstapp.model.CurrentInfo;
import net.torvonia.app.xstapp.model.CurrentInfo_StudentClassInfo;
import net.torvonia.app.xstapp.model.CurrentInfo_TeachClassInfo;
import net.torvonia.app.xstapp.model.XSTContact;
import net.torvonia.app.xstapp.model.XSTMessage;
import net.torvonia.app.xstapp.model.XSTMessageSession;
import net.torvonia.app.xstapp.utils.BadgeView;
import net.torvonia.app.xstapp.utils.CommonUtils;
import net.torvonia.app.xstapp.utils.StartupHelper;

import org.json.JSONObject;

import timber.log.Timber;

public class MainActivity
        extends CenterTitleActivity
        implements MessageSessionFragment.UnreadCountListener
{

    /**
     * Shows the unread count passed to onUnreadCountChanged and is hidden when that count is zero.
     */
    private BadgeView badgeView;

    private MainPagerAdapter pagerAdapter;

    private ViewPager viewPager;

    private DrawerLayout drawerLayout;

    private ImageView photoView;

    private TextView titleView;

    private TextView phoneTitleView;

    /**
     * Receives every raw page-scroll event from the pager, but only while it is non-null.
     */
    private PageScrollCallback pageScrollListener;

    /**
     * Title shown while page 1 is selected; it stays empty until setCurrentSchool is called.
     */
    private String currentSchool = "";

    /**
     * Kept as a field, unlike the other tabs, because setCurrentSchool and the title click
     * listener read its selected state.
     */
    private TabButton interactiveTab;

    private View mineMessageView;

    /**
     * Tinted with the accent color in onCreate and visible only while page 1 is selected.
     */
    public ImageView topBarArrow;

    /**
     * Records which of page 0 or page 4 the message tab should open; the two title halves set it.
     */
    private boolean inPhoneMode = false;


    /**
     * Called by taps on the main title while the interactive tab is selected.
     */
    public interface ViewClickCallback {
        void onViewClicked(View v);
    }

    public interface PageScrollCallback {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
    }

    public ViewClickCallback clickCallback;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Timber.d("MainActivity onCreate");

        InteractiveAppManager.getInstance().fetchAppList();
        setupToolbar();
        phoneTitleView = (TextView) findViewById(R.id.centertitle_phone);
        titleView = (TextView) findViewById(R.id.centertitle);

        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        topBarArrow = (ImageView) findViewById(R.id.topbararrow);

        topBarArrow.setColorFilter(getResources().getColor(R.color.colorAccent));

        // Set up the ViewPager with the sections adapter.
        viewPager = (ViewPager) findViewById(R.id.container);
        badgeView = (BadgeView) findViewById(R.id.badge);

        photoView = (ImageView) findViewById(R.id.photo);

        mineMessageView = findViewById(R.id.mine_message);


        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(4);

        // Syncs contacts only when the local contact table is empty and a user id is set. The
        // check is posted through the config helper rather than run inline in onCreate.
        XSTApp.instance.getConfigHelper().postBackground(new Runnable() {
            @Override
            public void run() {
                if (XSTContact.allContactCount() < 1) {
                    if (XSTApp.instance.getCurrentUserId().length() > 0) {
                        XSTApp.instance.getSession().syncContacts();
                    }
                }
            }
        });

        // Each tab wraps a layout holding an image and a text view; setIcons takes the active icon
        // first and the inactive icon second.
        final View messageIcon = findViewById(R.id.button);
        final TabButton messageTab = new TabButton(messageIcon);
        messageTab.setIcons(R.drawable.ic_message_active, R.drawable.ic_message_active_gray);

        final View contactIcon = findViewById(R.id.button2);
        final TabButton contactTab = new TabButton(contactIcon);
        contactTab.setIcons(R.drawable.ic_contact, R.drawable.tongxunlu_01);


        final View interactiveIcon = findViewById(R.id.button3);
        interactiveTab = new TabButton((interactiveIcon));
        interactiveTab.setIcons(R.drawable.ic_hudong, R.drawable.ic_hudong_);

        // Page order differs from tab order: button3 opens page 1, button2 opens page 2 and
        // button4 opens page 3.
        final View shichuang = findViewById(R.id.button4);
        final TabButton windowTab = new TabButton(shichuang);
        windowTab.setIcons(R.drawable.ic_shichuang, R.drawable.ic_shichuang_);


        // Left title half. getCurrentItem() % 4 == 0 is true for page 0 and page 4, so from page 4
        // (4 % 4 = 0) a tap jumps back to page 0; from page 2 (2 % 4 = 2) it does nothing.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (interactiveTab.selected)
                    clickCallback.onViewClicked(v);
                if (viewPager.getCurrentItem() % 4 == 0) {


                    viewPager.setCurrentItem(0, false);


                    messageTab.setSelected(true);
                    inPhoneMode = false;

                    // A disabled view delivers no clicks, so disabling the half that is showing
                    // leaves only the other half tappable.
                    phoneTitleView.setEnabled(true);
                    titleView.setEnabled(false);

                }

            }
        });
        // Right title half: it switches from the message page to the phone page, page 4. The
        // message tab stays selected because page 4 belongs to the message tab.
        phoneTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewPager.getCurrentItem() % 4 == 0) {

                    inPhoneMode = true;

                    phoneTitleView.setEnabled(false);
                    titleView.setEnabled(true);

                    viewPager.setCurrentItem(4, false);

                    messageTab.setSelected(true);
                    contactTab.setSelected(false);
                    windowTab.setSelected(false);
                    interactiveTab.setSelected(false);

                }
            }
        });

        // Set explicitly because the page-change listener below is added afterwards and does not
        // fire for the starting page.
        setToolbarTitle(pagerAdapter.getPageTitle(0));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (pageScrollListener != null) {
                    pageScrollListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Folds page 4 onto 0, so the phone page shares the message page's title and split
                // header; for example, position 4 gives i = 0 and the title from getPageTitle(0).
                int i = position % 4;

                // Told the raw position on every page change, so it can tell page 0 from page 4.
                phoneCallback.onLevelChanged(position);

                setToolbarTitle(pagerAdapter.getPageTitle(i));
                hideKeyboard();

                // The message and phone pages show both title halves at 16sp with a left-rounded
                // background; every other page shows a single 20sp title with a transparent
                // background.
                if (i == 0) {

                    phoneTitleView.setVisibility(View.VISIBLE);

                    phoneTitleView.setTextSize(16);
                    titleView.setTextSize(16);
                    titleView.setBackgroundResource(R.drawable.radius_left_msg_bg);
                } else {


                    // Page 0 may have left this title disabled, and it has to be enabled so taps
                    // on page 1 reach clickCallback.
                    titleView.setEnabled(true);
                    phoneTitleView.setVisibility(View.GONE);

                    titleView.setTextSize(20);
                    titleView.setBackgroundColor(0);
                }

                // Hidden on every change and shown again only in case 1 of the switch below.
                topBarArrow.setVisibility(View.GONE);

                // Page 1 replaces the adapter's title with the stored school name.
                if (position == 1) {
                    setToolbarTitle(currentSchool);
                }

                // Switches on the raw position, so page 4 has its own case; it selects the same
                // tab as page 0.
                switch (position) {
                    case 0:
                        messageTab.setSelected(true);
                        contactTab.setSelected(false);
                        windowTab.setSelected(false);
                        interactiveTab.setSelected(false);

                        break;
                    case 1:
                        messageTab.setSelected(false);
                        contactTab.setSelected(false);
                        windowTab.setSelected(false);
                        interactiveTab.setSelected(true);

                        topBarArrow.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        messageTab.setSelected(false);
                        contactTab.setSelected(true);
                        windowTab.setSelected(false);
                        interactiveTab.setSelected(false);
                        // Contacts are synced again each time the contacts page is selected, in
                        // addition to the empty-table sync at startup.
                        XSTApp.instance.getSession().syncContacts();
                        break;
                    case 3:
                        messageTab.setSelected(false);
                        contactTab.setSelected(false);
                        windowTab.setSelected(true);
                        interactiveTab.setSelected(false);
                        break;
                    case 4:
                        messageTab.setSelected(true);
                        contactTab.setSelected(false);
                        windowTab.setSelected(false);
                        interactiveTab.setSelected(false);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Returns to whichever of page 0 or page 4 the title halves last chose; the enabled states
        // mirror that choice, so the half matching the page shown is the disabled one.
        messageIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleView.setEnabled(inPhoneMode);
                phoneTitleView.setEnabled(!inPhoneMode);

                if (inPhoneMode) {
                    viewPager.setCurrentItem(4, false);
                } else {
                    viewPager.setCurrentItem(0, false);
                }
            }
        });
        contactIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(2, false);
            }
        });
        shichuang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(3, false);
            }
        });
        interactiveIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1, false);
            }
        });

        // Needed because onPageSelected does not run for the starting page.
        messageTab.setSelected(true);

        // On first run this saves the default sessions before handleIntent looks up the session
        // named by the intent.
        initSessions();
        handleIntent(getIntent());

        // When the store is exiting, the activity finishes right after routing the intent, and the
        // drawer, avatar and startup steps below are skipped.
        if (XSTApp.instance.getStore().exiting) {
            finish();
            return;
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawers();


        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.i("open");
                drawerLayout.openDrawer(Gravity.START);
            }
        });


        XSTApp.instance.refreshCurrentUser();


        (new StartupHelper(this)).start();


        viewPager.setCurrentItem(0);

    }


    /**
     * Refreshes the access token when it expires in more than ten minutes but less than one day.
     *
     * @return false if a refresh was started, true otherwise
     */
    private boolean checkExpiry() {
        // Both limits are in milliseconds: 600,000 and 86,400,000. Each product fits in an int, so
        // nothing overflows before the value is widened to long.
        long shouldRenewTime = 10 * 60 * 1000; // ten minutes
        long oneDay = 24 * 60 * 60 * 1000;

        // Time left on the token, which is negative once it has expired. For example, two hours
        // left gives 7,200,000, which lies between the two limits and starts a refresh; five
        // minutes left, or an expired token, starts none.
        long expiryTime = XSTApp.instance.getTokenValidMillis() - System.currentTimeMillis();
        if (expiryTime > shouldRenewTime && expiryTime < oneDay) {
            XSTApp.instance.refreshAccessToken(this);
            return false;
        } else {
            return true;
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The database helper is opened on every start of the activity.
        XSTApp.instance.getDbHelper().open();
    }


    /**
     * Run in registration order on each resume. Entries stay for the activity's lifetime, so
     * adding the same callback twice makes it run twice per resume.
     */
    List<ResumeCallback> resumeCallbacks = new ArrayList<>();

    @Override
    protected void onResume() {
        super.onResume();

        // Set to "all" while the activity is in the foreground and reset to
        // MSG_CHATTING_ACCOUNT_NONE in onPause, so the two calls stay paired.
        NIMClient.getService(MsgService.class)
                .setChattingAccount("all", SessionTypeEnum.None);


        // False while visible; onPause sets it back to true.
        XSTApp.instance.getStore().inBackground = false;
        XSTApp.instance.getStore().refresh();

        // The avatar reloads one second after each resume. Posting on photoView runs the load on
        // the UI thread.
        photoView.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAvatar();
            }
        }, 1000);

        if (resumeCallbacks != null) {
            for (ResumeCallback callback : resumeCallbacks) {
                callback.onResumed();
            }
        }

        // The return value is not used here; a refresh, when due, is started with this activity.
        checkExpiry();

        XSTApp.instance.refreshDisplayMetrics();
    }


    /**
     * Runs on every page change and hides the soft keyboard only when the input method is active
     * and some view has focus.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = MainActivity.this.getCurrentFocus();
        if (imm.isActive() && focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }


    @Override
    protected void onPause() {
        super.onPause();

        NIMClient.getService(MsgService.class)
                .setChattingAccount(MsgService.MSG_CHATTING_ACCOUNT_NONE, SessionTypeEnum.None);
        XSTApp.instance.getStore().inBackground = true;
    }


    public static interface ResumeCallback {
        public void onResumed();
    }

    /**
     * Stores the callback for every later onResume call; it is not run immediately.
     */
    public void addResumeCallback(ResumeCallback callback) {
        resumeCallbacks.add(callback);
    }

    /**
     * Set through setPhoneCallback and called from onPageSelected with the raw page position.
     */
    PhoneFragment.LevelListener phoneCallback;

    public void setPhoneCallback(PhoneFragment.LevelListener messageCallback) {
        this.phoneCallback = messageCallback;
    }


    /**
     * Changes the visible title at once only while the interactive tab is selected; otherwise the
     * name is stored for the next selection of page 1. The activity's onCreate must already have
     * run, because interactiveTab is read here.
     */
    public void setCurrentSchool(String schoolName) {
        if (interactiveTab.selected) {
            setToolbarTitle(schoolName);
        }
        currentSchool = schoolName;
        Timber.d("setCurrSchool:" + schoolName);
    }

    /**
     * Parses the stored user-info JSON into CurrentInfo with Gson. When parsing yields null or the
     * image URL is empty, the current picture is left in place.
     */
    private void loadAvatar() {
        String userInfo = XSTApp.instance.getUserInfoJson();
        CurrentInfo info = (new com.google.gson.Gson()).fromJson(userInfo, new com.google.gson.reflect.TypeToken<CurrentInfo>() {
        }.getType());
        if (info != null && !TextUtils.isEmpty(info.image)) {
            Picasso.with(this).load(info.image).into(photoView);
        }
    }


    @Override
    public void onUnreadCountChanged(int unreadCount) {
        if (unreadCount != 0) {
            badgeView.setVisibility(View.VISIBLE);

            badgeView.setText("" + unreadCount);
            if (unreadCount > 99) {
                badgeView.setText("99+");
            }
        } else {
            badgeView.setVisibility(View.GONE);
        }


    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }


    /**
     * Works out a session id and opens the matching screen. The "sid" extra sets it, defaulting to
     * -1. A notification payload with exactly one message replaces it when that message's uuid is
     * found locally; a payload with several messages only moves to page 0 and keeps "sid".
     */
    private void handleIntent(Intent intent) {
        long sessionId = intent.getLongExtra("sid", -1);
        java.io.Serializable serializable = intent.getSerializableExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT");

        if (serializable != null) {
            // The extra is cast directly to a list of IMMessage without checking its element type.
            ArrayList<IMMessage> iMessages = (ArrayList<IMMessage>) serializable;
            if (iMessages.size() == 1) {
                IMMessage iMessage = iMessages.get(0);
                XSTMessage m = XSTMessage.findByUUID(iMessage.getUuid());
                if (m != null) {
                    sessionId = m.xstSessionId;
                }

            } else if (iMessages.size() > 0) {
                viewPager.setCurrentItem(0);
            }
        }

        Timber.d("handIntent sessionId:%d", sessionId);
        XSTMessageSession findSession = XSTMessageSession.findById(sessionId);
        // The intent is ignored when no session is found for the id or the session belongs to a
        // different account than the current one.
        if (findSession == null || !findSession.owner.equals(XSTApp.instance.currentAccount)) {
            return;
        }
        viewPager.setCurrentItem(0);


        // Single chats always open the message list, and group or class chats open it only when
        // their group info needs no update. A group that still needs an update matches none of
        // these branches, so the activity only shows page 0.
        if (findSession.sessionType == XSTMessageSession.TYPE_SINGLE ||
                (!findSession.needUpdateGroupInfo &&
                        (findSession.sessionType == XSTMessageSession.TYPE_GROUP ||
                                findSession.sessionType == XSTMessageSession.TYPE_CLASS))
                ) {
            Intent mainIntent = new Intent(this, MessageListActivity.class);
            mainIntent.putExtra("xstsession", sessionId);
            startActivity(mainIntent);
        } else if (findSession.sessionType == XSTMessageSession.TYPE_COORDINATION ||
                findSession.sessionType == XSTMessageSession.TYPE_ATTEND) {

            Intent mainIntent = new Intent(this, NoticeListActivity.class);
            mainIntent.putExtra("xstsession", sessionId);
            startActivity(mainIntent);

        } else if (findSession.sessionType == XSTMessageSession.TYPE_NOTICE) {
            // Notice sessions open the detail of the message named by the "uuid" extra; with that
            // extra missing, or with no local message for it, nothing opens.
            String externalMsgUUID = intent.getStringExtra("uuid");

            if (externalMsgUUID != null) {
                XSTMessage m = XSTMessage.findByUUID(externalMsgUUID);

                if (m != null) {
                    MessageDetailActivity.start(this, m.uuid, m.isReceive);
                }
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);

        // mutate() gives this icon its own state, so the tint does not change other users of the
        // same drawable.
        Drawable drawable = menu.findItem(R.id.action_add).getIcon();
        if (drawable != null) {
            drawable.mutate();
            drawable.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        }
        // Users of type 0 do not see the create-session item.
        if (XSTApp.instance.getUserType() == 0) {
            MenuItem item = menu.findItem(R.id.action_createsession);
            item.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        int type = ((XSTApp) this.getApplication()).getUserType();

        if (id == R.id.action_createsession) {
            Intent intent = new Intent(this, ContactSelectMainActivity.class);
            // The current account is passed as the "schoolid" extra.
            intent.putExtra("schoolid", XSTApp.instance.account);

            startActivity(intent);
            return true;
        }

        if (id == R.id.action_scancode) {
            startQrScan();
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts a zxing scan for QR codes only, with a custom capture activity and no orientation
     * lock. The result comes back to onActivityResult under IntentIntegrator.REQUEST_CODE.
     */
    public void startQrScan() {
        com.google.zxing.integration.android.IntentIntegrator integrator = new com.google.zxing.integration.android.IntentIntegrator(this);
        integrator.setCaptureActivity(AnyOrientationCaptureActivity.class);
        integrator.setDesiredBarcodeFormats(com.google.zxing.integration.android.IntentIntegrator.QR_CODE);
        integrator.setPrompt("扫描二维码");
        integrator.setOrientationLocked(false);
        integrator.initiateScan();
    }


    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Otherwise the task moves to the background instead of
        // finishing, so the activity stays alive.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
            return;
        }
        moveTaskToBack(true);
    }

    /**
     * Displays one tab's selected or unselected state. setIcons must be called before setSelected,
     * because setSelected indexes iconResIds.
     */
    class TabButton {
        public final ImageView iconView;
        public final TextView textView;
        /**
         * Read by the outer class to tell whether this tab is the current one.
         */
        private boolean selected = false;
        private int[] iconResIds;

        public TabButton(View root) {
            iconView = (ImageView) root.findViewById(R.id.imageitem);
            textView = (TextView) root.findViewById(R.id.textitem);
        }

        public void setIcons(int activeResId, int inactiveResId) {
            // Index 0 holds the selected icon and index 1 the unselected icon.
            iconResIds = new int[]{activeResId, inactiveResId};
        }

        public void setSelected(boolean newSelected) {
            selected = newSelected;
            if (selected) {
                iconView.setImageResource(iconResIds[0]);
                textView.setTextColor(getResources().getColor(R.color.colorAccent));
            } else {
                getResources().getDrawable(iconResIds[1]).setColorFilter(0xFF9A9A9A, PorterDuff.Mode.SRC_ATOP);
                iconView.setImageResource(iconResIds[1]);
                textView.setTextColor(getResources().getColor(R.color.text_mainbottom));
            }

        }
    }


    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Fragments need a public no-argument constructor so the framework can recreate them.
         */
        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // The section number is kept in the arguments Bundle, so it survives the fragment
            // being recreated.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            TextView textView = (TextView) rootView.findViewById(R.id.section_label);
            textView.setText(getString(R.string.section_format, getArguments().getInt(ARG_SECTION_NUMBER)));
            return rootView;
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class MainPagerAdapter extends FragmentPagerAdapter {

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this once per position and afterwards reuses the fragment
         * held by the FragmentManager. Together with the offscreen limit of 4, each of the five
         * pages stays alive once created.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            if (position == 0) {
                fragment = MessageSessionFragment.newInstance();
            } else if (position == 1) {
                fragment = new InteractiveListFragment();
            } else if (position == 3) {
                fragment = new ServiceFragment();
            } else if (position == 2) {
                fragment = new SortSchoolContact();
            } else if (position == 4) {
                fragment = new PhoneFragment();
            } else {
                fragment = PlaceholderFragment.newInstance(position + 1);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Show 5 total pages.
            int count = 4 + 1; //+1 for the phone page
            return count;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            switch (position) {
                case 0:
                    title = "消息";
                    break;
                case 1:
                    title = "学事通";
                    break;
                case 2:
                    title = "联系人";
                    break;
                case 3:
                    title = "视窗";
                    break;
                case 4:
                    break;
            }
            return title;
        }
    }

    /**
     * Runs its body only while the stored local log count is zero. It saves six default sessions,
     * sets the count to 1 so the step does not repeat, and then checks the user info. The identity
     * check and the class check can each open a dialog, so both may appear one after the other.
     */
    void initSessions() {
        if (XSTApp.instance.getLocalLogCount() > 0) {
            return;
        }

        XSTMessageSession.findAttendSession(true).save();
        XSTMessageSession.findHomeWorkSession(true).save();
        XSTMessageSession.findFormSession(true).save();
        XSTMessageSession.findExamineSession(true).save();
        XSTMessageSession.findSystemNotiSession(true).save();
        XSTMessageSession.findNoticeSession(true).save();

        XSTApp.instance.setLocalLogCount(1);
        // The dialog buttons below start activities through this field, which is assigned only
        // here on the path that shows them.
        context = this;
        String userInfo = XSTApp.instance.getUserInfoJson();
        CurrentInfo info = (new com.google.gson.Gson())
                .fromJson(userInfo, new com.google.gson.reflect.TypeToken<CurrentInfo>() {
                }.getType());
        if (info == null) {
            return;
        }
        checkStudentIdentity(info);
        checkTeachClass(info);
    }

    /**
     * Assigned in initSessions and read by the dialog click handlers.
     */
    Context context;


    /**
     * Takes the first teaching class with a non-empty name. For example, with two entries whose
     * names are both empty, className stays empty and a user of type above 0 is asked to pick a
     * class; with no teaching classes the method returns and shows nothing.
     */
    void checkTeachClass(CurrentInfo info) {
        String className = "";

        if (info.teachClass == null || info.teachClass.size() <= 0) {
            return;
        } else {
            for (CurrentInfo_TeachClassInfo teachClassInfo : info.teachClass) {
                if (!TextUtils.isEmpty(teachClassInfo.className)) {
                    className = teachClassInfo.className;
                    break;
                }
            }
        }

        if (XSTApp.instance.getUserType() > 0 && TextUtils.isEmpty(className)) {


            AlertDialog.Builder builder = CommonUtils.createAlertBuilder(this);


            AlertDialog dialog = builder.setMessage("是否去任职班级？")
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Toast.makeText(MainActivity.this,
                                    "如果您需要去任职,可以点击本页左上角人物头像，选择所在班级进行任职",
                                    Toast.LENGTH_LONG).show();
                        }
                    })
                    .setPositiveButton("去任职", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Intent intent = new Intent(context,
                                    ClassAddTeacherActivity.class);
                            context.startActivity(intent);
                        }
                    })
                    .create();
            // This dialog cannot be dismissed by touching outside it, so the user has to choose a
            // button.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }


    /**
     * Takes the first student class with a non-empty call name and asks the user to set an
     * identity when none has one. With no student classes it returns and shows nothing.
     */
    void checkStudentIdentity(CurrentInfo info) {
        String callName = "";

        if (info.studentClass == null || info.studentClass.size() <= 0) {
            return;
        } else {
            for (CurrentInfo_StudentClassInfo classInfo : info.studentClass) {
                if (!TextUtils.isEmpty(classInfo.callName)) {
                    callName = classInfo.callName;
                    break;
                }
            }
        }


        if (TextUtils.isEmpty(callName)) {
            AlertDialog.Builder builder = CommonUtils.createAlertBuilder(this);
            AlertDialog dialog = builder
                    .setMessage("是否要去设置身份？")
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Intent intent = new Intent(context,
                                    SystemResetParentActivity.class);
                            context.startActivity(intent);
                        }
                    }).create();
            // The cancel button does nothing, and a touch outside this dialog dismisses it by
            // default.
            dialog.show();


        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // parseActivityResult is called before the request code is checked; only results under
        // IntentIntegrator.REQUEST_CODE with RESULT_OK and non-empty content go further.
        com.google.zxing.integration.android.IntentResult result = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (requestCode == com.google.zxing.integration.android.IntentIntegrator.REQUEST_CODE) {
            if (resultCode == RESULT_OK && result != null) {
                final String result2 = result.getContents();
                if (TextUtils.isEmpty(result2)) {
                    return;
                }

                ActionTracker.report(ActionTracker.ActionType.扫一扫_完成);

                // "xstlogin:" may appear anywhere in the text. The login screen opens only when
                // verifyCode reports success, and it receives the full scanned text.
                if (result2.contains("xstlogin:")) {
                    XSTApp.instance.getRequestManager().verifyCode(result2, 1,
                            new ApiClient.ResponseCallback<JSONObject>() {
                                @Override
                                public void onResult(boolean success, String message, JSONObject jobj, int code) {
                                    if (success) {
                                        Intent intent = new Intent(XSTApp.instance, QRCScanLoginActivity.class);
                                        intent.putExtra("code", result2);
                                        startActivity(intent);
                                    }
                                }
                            });
                } else if (result2.startsWith("XSTCARD01:")) {
                    // Strips the first "XSTCARD01:", so "XSTCARD01:abc" opens the card screen with
                    // "abc". replaceFirst takes a regex, but these characters carry no special
                    // meaning in one.
                    XSTCardInfoActivity.start(this, result2.replaceFirst("XSTCARD01:", ""));

                } else {
                    // When formatLinks finds no link, the raw text is offered for copying;
                    // otherwise the formatted link opens in an ACTION_VIEW activity.
                    String withLinkText = CommonUtils.formatLinks(result2);
                    if (TextUtils.isEmpty(withLinkText)) {
                        CommonUtils.showConfirm(this, result2, "复制", "取消", new CommonUtils.DialogCallback() {
                            @Override
                            public void onPositiveClick(DialogInterface dialog, int which) {
                                ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                cmb.setPrimaryClip(ClipData.newPlainText("XST_qrc", result2));
                                Toast.makeText(MainActivity.this, "已复制到粘贴板", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onNegativeClick(DialogInterface dialog, int which) {
                            }
                        });
                    } else {

                        Intent intent1 = new Intent(Intent.ACTION_VIEW);
                        intent1.setData(Uri.parse(withLinkText));
                        startActivity(intent1);
                    }
                }
            }
        }
    }

}
