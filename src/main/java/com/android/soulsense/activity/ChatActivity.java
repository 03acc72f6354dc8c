/*
 * Runs a one-to-one chat screen. It loads pages of history from an IM conversation into a list of
 * LetterInfo rows shown by a recycler. It appends live and outgoing messages as two observable
 * singletons report them, and it sends text, Yo face and image messages that each carry a JSON
 * custom element with the sender's profile. Failed sends are mapped by error code to tip texts,
 * which are sent back through the same sendMessage path. REST calls fetch the peer's profile, yo
 * state and blacklist state and file reports, and onDestroy unsubscribes them. initData depends on
 * the views found in initViews, and the draft is restored on open and saved in onPause.
 */
package com.android.soulsense.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import rx.Subscriber;
import rx.Subscription;

import com.android.soulsense.R;
import com.android.soulsense.SSApplication;
import com.android.soulsense.abs.MessageListener;
import com.android.soulsense.adapter.YoChatAdapter;
import com.android.soulsense.base.BaseAnalyActivity;
import com.android.soulsense.custom.ReportPopup;
import com.android.soulsense.custom.mediapicker.entity.Media;
import com.android.soulsense.custom.recycler.LRecyclerView;
import com.android.soulsense.custom.recycler.LRecyclerViewAdapter;
import com.android.soulsense.custom.recycler.NoBugLinearLayoutManager;
import com.android.soulsense.custom.recycler.OnRefreshListener;
import com.android.soulsense.custom.recycler.SSRefreshHeader;
import com.android.soulsense.data.UserInfoStore;
import com.android.soulsense.im.event.AppStateSubject;
import com.android.soulsense.im.event.ConversationNotifier;
import com.android.soulsense.im.login.ErrorReporter;
import com.android.soulsense.im.login.ImLoginHelper;
import com.android.soulsense.im.message.DraftConverter;
import com.android.soulsense.im.message.MessageFactory;
import com.android.soulsense.im.message.MessageItem;
import com.android.soulsense.im.message.StatusMessageItem;
import com.android.soulsense.modle.BlackStateInfo;
import com.android.soulsense.modle.ChatErrorInfo;
import com.android.soulsense.modle.ImUserInfo;
import com.android.soulsense.modle.LetterInfo;
import com.android.soulsense.modle.UnreadNo;
import com.android.soulsense.modle.UserInfo;
import com.android.soulsense.modle.UserSign;
import com.android.soulsense.modle.YoStateInfo;
import com.android.soulsense.net.ApiClient;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.net.HttpResult;
import com.android.soulsense.net.RxBus;
import com.android.soulsense.util.ActivityCollector;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.ActivityLauncher2;
import com.android.soulsense.util.AppPreferences;
import com.android.soulsense.util.ListUtil;
import com.android.soulsense.util.DeviceUtils;
import com.android.soulsense.util.ToastUtils;
import com.google.gson.Gson;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMFaceElem;
import com.tencent.imsdk.TIMImageElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageStatus;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.message.TIMConversationExt;
import com.tencent.imsdk.ext.message.TIMMessageDraft;
import com.tencent.imsdk.ext.message.TIMMessageExt;
import com.tencent.imsdk.ext.message.TIMMessageLocator;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

/**
 * Implements TIMCallBack so it can be the callback for the IM login started from loginIm, and
 * Observer so update receives events from AppStateSubject and ConversationNotifier.
 */
public class ChatActivity extends BaseAnalyActivity implements TextWatcher, View.OnClickListener, View.OnTouchListener, TIMCallBack, Observer {
    private RelativeLayout postGuideLayout;
    private TIMConversationType conversationType;
    private TIMConversation conversation;
    private ApiService apiService;
    private AppPreferences userPrefs;
    private LRecyclerView recyclerView;
    private LRecyclerViewAdapter recyclerViewAdapter;
    private EditText inputEditText;
    private TextView sendButton;
    private ImageView albumButton, shareButton, backButton, yoButton;
    private FrameLayout editFrame;
    private TextView titleView;
    private NoBugLinearLayoutManager layoutManager;
    /**
     * Display rows with the oldest at index 0. setupRecyclerView gives this exact list instance to
     * the adapter, so later code changes it in place (add, remove, clear) and never reassigns it.
     */
    private List<LetterInfo> letters = new ArrayList<>();
    /**
     * Number of messages requested per history fetch, both for the first page and for each
     * pull-to-refresh.
     */
    private final int pageSize = 20;
    private ArrayList<Media> selectedMedia;
    private Subscription yoStateSubscription, isBlackSubscription, blackSubscription, reportSubscription, userInfoSubscription, userSigSubscription;
    private ReportPopup moreMenuDialog;
    /**
     * Set by both blacklist responses: true for states 1 and 3, false otherwise. showMoreMenu
     * passes it to the popup to choose which reasons to offer.
     */
    private boolean isBlocked;
    /**
     * Wrapper for every message appended or loaded. onSendError searches it by unique id and
     * refreshForLocator searches it by locator, and clearLetters empties it together with letters.
     */
    private List<MessageItem> pendingMessages = new ArrayList<>();
    /**
     * Guards loadMessages so only one history request is in flight at a time. Both SDK callbacks
     * reset it.
     */
    private boolean isLoading = false;
    /**
     * Wall-clock time of the last accepted Yo click. It is compared with sendIntervalMs in onClick
     * to throttle Yo sends.
     */
    private long lastSendTime = 0;
    /**
     * Milliseconds between allowed Yo sends. It is derived in initData from a preference stored in
     * seconds, so a value of 3 becomes 3000.
     */
    private int sendIntervalMs;
    private YoChatAdapter chatAdapter;
    /**
     * 通过 Intent 传入的聊天对象信息：id、昵称、头像、VIP、shield，以及进入聊天界面的来源类型
     */
    private String peerId, nickName, headUrl;
    private int fromType;
    private int vip;
    private int shield;
    /**
     * These tip descriptors are sent as plain text message bodies. onSendError compares a failed
     * message's text against them so that a tip which itself fails is not answered with another
     * tip.
     */
    private final String DESC_PRIVATE_LETTER_REPORT_TIP = "PrivateLetter_ReportTip:Msg";
    private final String DESC_PRIVATE_LETTER_MEYO_EACHOTHER_TIP = "PrivateLetter_MeYoEachotherTip:Msg";
    private final String DESC_PRIVATE_LETTER_EACHOTHER_YO_ME_TIP = "PrivateLetter_EachotherYoMeTip:Msg";
    private final String DESC_PRIVATE_LETTER_ALLNOYO_TIP = "PrivateLetter_AllNoneYoTip:Msg";
    private final String DESC_PRIVATE_LETTER_CLIENTVERSIONTOOLOW_TIP = "PrivateLetter_ClientVersionTooLowTip:Msg";
    private final String DESC_PRIVATE_LETTER_MEBANNEDWORD_TIP = "PrivateLetter_MeBannedWordsTip:Msg";
    private final String DESC_PRIVATE_LETTER_MEBLACK_EACHOTHER_TIP = "PrivateLetter_MeBlackEachOtherTip:Msg";
    private final String DESC_PRIVATE_LETTER_EACHOTHER_BLACK_ME_TIP = "PrivateLetter_EachOtherBlackMeTip:Msg";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_chat;
    }

    @Override
    protected void initViews() {
        // Reuses the shared header layout: it hides the logo image and shows the title text, which
        // holds the peer's name and opens their profile when tapped.
        findViewById(R.id.iv_logo).setVisibility(View.GONE);
        recyclerView = (LRecyclerView) findViewById(R.id.rv_card);
        inputEditText = (EditText) findViewById(R.id.et_input);
        sendButton = (TextView) findViewById(R.id.tv_send);
        titleView = (TextView) findViewById(R.id.tv_logo_desc);
        postGuideLayout = (RelativeLayout) findViewById(R.id.rl_post_guide);
        titleView.setVisibility(View.VISIBLE);

        editFrame = (FrameLayout) findViewById(R.id.fl_et);
        albumButton = (ImageView) findViewById(R.id.iv_album);
        shareButton = (ImageView) findViewById(R.id.iv_share);
        backButton = (ImageView) findViewById(R.id.iv_back);
        yoButton = (ImageView) findViewById(R.id.iv_chat_yo);
        shareButton.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);

        editFrame.setOnClickListener(this);
        albumButton.setOnClickListener(this);
        yoButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        titleView.setOnClickListener(this);
        postGuideLayout.setOnClickListener(this);
        // Touching the input focuses it, shows the keyboard and scrolls to the newest row.
        // Returning false leaves the touch unconsumed, so the EditText still handles it normally,
        // for example placing the cursor.
        inputEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                inputEditText.requestFocus();
                showKeyBoard(inputEditText);
                // The scroll is posted 250 ms later instead of run at once, so it happens after
                // the keyboard request has been handled.
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.scrollToPosition(letters.size());
                    }
                }, 250);
                return false;
            }
        });
        inputEditText.addTextChangedListener(this);
    }

    @Override
    protected void initData() {
        // Must run before registerObservers below, because loading messages uses chatAdapter and
        // layoutManager, which are created here.
        setupRecyclerView();
        apiService = ApiClient.getRetrofit(SSApplication.getAppContext()).create(ApiService.class);
        userPrefs = AppPreferences.getInstance(getApplicationContext());
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        //-------------------------------------获取传递过来的参数---开始----------------------------------------------//
        peerId = getIntent().getStringExtra("identify");
        nickName = getIntent().getStringExtra("nickName");
        headUrl = getIntent().getStringExtra("head_url");
        vip = getIntent().getIntExtra("vip", 0);
        shield = getIntent().getIntExtra("shield", 0);
        fromType = getIntent().getIntExtra("from_type", 0);
        conversationType = TIMConversationType.C2C;
        // The conversation has to exist before registerObservers, because loadMessages and the
        // draft lookup both read it.
        conversation = TIMManager.getInstance().getConversation(conversationType, peerId);
        titleView.setText(nickName);
        //-------------------------------------获取传递过来的参数---结束----------------------------------------------//
        sendIntervalMs = userPrefs.getYoClickInterval() * 1000;
        registerObservers();
        // The blacklist check and the yo state request are started in parallel and finish
        // asynchronously. The blacklist result only updates isBlocked.
        checkBlacklist(peerId);
        //从服务器获取与该用户的 yo 状态
        requestYoState(peerId);
        //从数据库中获取用户信息
        UserInfo userInfo = UserInfoStore.queryByUserId(SSApplication.getAppContext(), peerId);
        if (userInfo != null) {
            titleView.setText(userInfo.getNickname());
            headUrl = userInfo.getAvatar_large();
            vip = userInfo.getVip();
            shield = userInfo.getShield();
            loadUserInfo(peerId, true, userInfo.getIsPrompt());
        } else {
            loadUserInfo(peerId, false, false);
        }
        // The guide stays visible on every open until the user taps it, which stores the hide flag
        // in onClick.
        if (!userPrefs.isYoAgreeHide()) {
            postGuideLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setupRecyclerView() {
        // A fresh list is created and shared with YoChatAdapter. From here on, letters and the
        // adapter's data are the same object.
        letters = new ArrayList<>();
        chatAdapter = new YoChatAdapter(this, letters);
        recyclerViewAdapter = new LRecyclerViewAdapter(chatAdapter);
        recyclerView.setRefreshHeader(new SSRefreshHeader(this));
        recyclerView.setAdapter(recyclerViewAdapter);
        layoutManager = new NoBugLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        //设置下拉刷新 上拉加载
        recyclerView.setRefreshProgressStyle(23);
        recyclerView.setArrowImageView(R.mipmap.ic_pulltorefresh_arrow);
        recyclerView.setLoadingMoreProgressStyle(22);
        recyclerView.setLoadMoreEnabled(false);
        // Pulling down loads the page older than the top row's message. If the list is empty it
        // passes null, which fetches the latest page. Exceptions and Errors both go to
        // handleLoadError, which logs in to IM again.
        recyclerView.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                try {
                    loadMessages(letters.size() > 0 ? letters.get(0).getMessage() : null);
                } catch (Exception | Error e) {
                    handleLoadError();
                }
                // The refresh indicator is completed right after the request is issued, without
                // waiting for the asynchronous result.
                recyclerView.refreshComplete(5);
            }
        });

        // Resend from a failed row: the row is removed at its adapter position and the message is
        // sent again. sendMessage's notifyMessage then appends it again as a new row at the
        // bottom.
        chatAdapter.setSendListener(new MessageListener() {
            @Override
            public void onMessageReceived(TIMMessage timMessage, int position) {
                letters.remove(position);
                sendMessage(timMessage);//重新发送
            }
        });

        // Both overrides only call super. Scrolling triggers no extra behaviour here.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        // Touching the list runs this activity's onTouch, which clears focus and hides the
        // keyboard.
        recyclerView.setOnTouchListener(this);
        recyclerView.setOnClickListener(this);

        // When a row's image finishes loading, the list scrolls to the bottom again after 150 ms,
        // and only when there are rows.
        chatAdapter.setLoadListener(new YoChatAdapter.ImageLoadListener() {
            @Override
            public void onImageLoaded() {
                if (recyclerView != null && ListUtil.isNotEmpty(letters)) {
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.scrollToPosition(letters.size());
                        }
                    }, 150);
                }
            }
        });

    }

    public void registerObservers() {
        // Observers are registered before the first load, so messages arriving while history is
        // fetched are still delivered to update.
        AppStateSubject.getInstance().addObserver(this);
        ConversationNotifier.getInstance().addObserver(this);
        try {
            // A null anchor asks for the newest page. A stored draft is then appended to the
            // input, and any failure in either step triggers an IM re-login.
            loadMessages((TIMMessage) null);
            TIMConversationExt conversationExt = new TIMConversationExt(conversation);
            if (conversationExt.hasDraft()) {
                appendDraft(conversationExt.getDraft());
            }
        } catch (Error | Exception e) {
            handleLoadError();
        }
    }

    public void appendDraft(TIMMessageDraft draft) {
        // DraftConverter turns the draft's elements into text, which is appended after anything
        // already typed rather than replacing it.
        inputEditText.getText().append(DraftConverter.toText(draft.getElems(), this));
    }

    @Override
    public void update(Observable observable, Object data) {
        // AppStateSubject delivers either a TIMMessage (new or just sent), null (a finished send)
        // or a TIMMessageLocator. ConversationNotifier triggers a full reload.
        Log.e("ChatActivity", "update ");
        if (observable instanceof AppStateSubject) {
            if (data instanceof TIMMessage || data == null) {
                TIMMessage message = (TIMMessage) data;
                // A message from another peer or another conversation type is not added. The list
                // is only redrawn and scrolled.
                if (message != null && (!message.getConversation().getPeer().equals(conversation.getPeer()) || message.getConversation().getType() != conversation.getType())) {
                    chatAdapter.notifyDataSetChanged();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.scrollToPosition(letters.size());
                        }
                    }, 250);
                    return;
                }
                // A null message reaches appendMessage too, where it only redraws. Each case then
                // marks the conversation read and posts UnreadNo on RxBus so unread counters can
                // refresh.
                appendMessage(message);
                markRead();
                RxBus.getInstance().post(new UnreadNo());
            } else if (data instanceof TIMMessageLocator) {
                refreshForLocator((TIMMessageLocator) data);
            }
        } else if (observable instanceof ConversationNotifier) {
            // Clears both lists and reloads the newest page. If a load is already in flight,
            // loadMessages ignores this call.
            clearLetters();
            loadMessages((TIMMessage) null);
        }
    }

    public void markRead() {
        try {
            // If the SDK call throws, the conversation object is fetched again from TIMManager for
            // the same peer.
            new TIMConversationExt(conversation).setReadMessage(null, null);
        } catch (Exception e) {
            conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, peerId);
        }
    }

    public void refreshForLocator(TIMMessageLocator locator) {
        // Each pending message whose locator matches triggers a redraw. No list data is changed
        // here.
        for (MessageItem item : pendingMessages) {
            TIMMessageExt timMessageExt = new TIMMessageExt(item.getMessage());
            boolean isEquals = timMessageExt.checkEquals(locator);
            if (isEquals) {
                chatAdapter.notifyDataSetChanged();
            }
        }
    }

    public void appendMessage(TIMMessage msg) {
        // A null message only redraws.
        if (msg == null) {
            chatAdapter.notifyDataSetChanged();
            return;
        } else {
            pendingMessages.add(new MessageItem(msg));
            // Any index other than 0 appends, so 100 simply means "add at the bottom".
            insertLetter(msg, 100);
        }
        chatAdapter.notifyDataSetChanged();
        // Scrolls to the new bottom row after 250 ms, once the adapter has been notified.
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollToPosition(letters.size());
            }
        }, 250);
    }

    /**
     * Builds a row only when element 1 is a custom element. For messages from buildMessage,
     * element 0 is the content and element 1 is the sender's profile JSON, so a message without a
     * custom second element adds no row. The index 0 prepends; any other value appends.
     */
    private void insertLetter(TIMMessage msg, int index) {
        LetterInfo message = new LetterInfo();
        TIMElem elem = msg.getElement(1);
        if (elem.getType() == TIMElemType.Custom) {
            byte[] data = ((TIMCustomElem) elem).getData();
            try {
                // The custom data is decoded as UTF-8 JSON. When it is empty, the element's
                // description is parsed instead. A parse exception is ignored and keeps the blank
                // LetterInfo created above.
                String totleMsg = new String(data, "UTF-8");
                Log.i("ChatActivity", "totle  cumstom msg  " + totleMsg);
                if (TextUtils.isEmpty(totleMsg)) {
                    Gson gson = new Gson();
                    message = gson.fromJson(((TIMCustomElem) elem).getDesc(), LetterInfo.class);
                } else {
                    Gson gson = new Gson();
                    message = gson.fromJson(totleMsg, LetterInfo.class);
                }
            } catch (Exception e) {
            }
            message.setMessage(msg);
            message.setTimestamp(msg.timestamp());
            message.setSelf(msg.isSelf());
            // Own messages take the avatar, vip and shield from preferences. The peer's messages
            // take the current peer fields, which loadUserInfo may have updated since opening.
            if (msg.isSelf()) {
                message.setHeadPic(userPrefs.getHeadUrl());
                message.setVip(userPrefs.getVip());
                message.setShield(userPrefs.getShield());
            } else {
                if (!TextUtils.isEmpty(headUrl)) {
                    message.setHeadPic(headUrl);
                }
                message.setVip(vip);
                message.setShield(shield);
            }
            TIMElem element = msg.getElement(0);
            // Text content becomes the row text. A Face with index 0 is a Yo: the text defaults to
            // "Yo!" and is replaced by the face data decoded as UTF-8, which for messages built
            // here is one of the PrivateLetter_Yo_* names. Images set no text.
            if (element.getType() == TIMElemType.Text) {
                String text = ((TIMTextElem) element).getText();
                Log.e("ChatActivity", "cumstom msg  " + text);
                message.setLastMessage(text);
            } else if (element.getType() == TIMElemType.Face) {
                TIMFaceElem faceElem = (TIMFaceElem) element;
                int key = faceElem.getIndex();
                if (key == 0) {
                    message.setLastMessage("Yo!");
                    byte[] faceData = faceElem.getData();
                    if (faceData != null) {
                        try {
                            String strData = new String(faceData, "UTF-8");
                            message.setLastMessage(strData);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (element.getType() == TIMElemType.Image) {
            }
            if (ListUtil.isNotEmpty(letters)) {
                // The neighbour compared for the time header is the current first row when
                // prepending and the current last row when appending.
                LetterInfo lastLetter = letters.get(index == 0 ? 0 : letters.size() - 1);
                if (lastLetter != null) {
                    // A time header is shown when more than 300 seconds separate a row from the
                    // row above it. For example, 1000 and 1400 differ by 400 and get a header;
                    // 1000 and 1250 differ by 250 and get none. When inserting at the top, the
                    // new row gets a header and the former top row is compared against it.
                    if (index == 0) {
                        lastLetter.setHasTime((lastLetter.getTimestamp() - message.getTimestamp()) > 5 * 60L);
                        message.setHasTime(true);
                    } else {
                        message.setHasTime((message.getTimestamp() - lastLetter.getTimestamp()) > 5 * 60L);
                    }
                } else {
                    message.setHasTime(true);
                }
            } else {
                message.setHasTime(true);
            }
            if (index == 0)
                letters.add(0, message);
            else
                letters.add(message);
        }
    }

    public void clearLetters() {
        // Both lists are cleared together, so pendingMessages never holds wrappers for rows that
        // are no longer shown.
        letters.clear();
        pendingMessages.clear();
    }

    /**
     * 获取历史信息
     *
     * @param msg 历史记录最后一条回来之后取其前面的N条记录
     */
    public void loadMessages(@Nullable final TIMMessage msg) {
        // A call made while a request is pending is dropped, not queued. The SDK is asked for
        // pageSize messages older than msg, or for the newest ones when msg is null.
        if (!isLoading) {
            isLoading = true;
            new TIMConversationExt(conversation).getMessage(pageSize, msg, new TIMValueCallBack<List<TIMMessage>>() {

                @Override
                public void onError(int i, String s) {
                    // isLoading is reset before the re-login starts, so the reload in onSuccess
                    // after login can run.
                    isLoading = false;
                    handleLoadError();
                }

                @Override
                public void onSuccess(List<TIMMessage> timMessages) {
                    handleMessages(timMessages);
                }

                private void handleMessages(List<TIMMessage> messages) {
                    isLoading = false;
                    onMessagesLoaded(messages, msg);
                }
            });
        }
    }

    private void handleLoadError() {
        // Reinitialises error reporting and then fetches a new user signature to log in to IM
        // again. A successful login reloads the messages.
        ErrorReporter.init(getApplicationContext(), 0);
        requestUserSig();
    }

    private void requestUserSig() {
        // Without a network it only shows a toast and makes no login attempt.
        if (!DeviceUtils.isNetworkAvailable(this)) {
            ToastUtils.showShortToast(getApplicationContext(), R.string.network_not_available);
        } else {
            userSigSubscription = apiService.getUserSign("api/battles/usersig")
                    .compose(getRxTransformer())
                    .subscribe(new Subscriber() {
                        @Override
                        public void onNext(Object value) {
                            handleUserSig((HttpResult<UserSign>) value);
                        }

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            ToastUtils.showToast(getApplicationContext(), "获取登录sign失败");
                        }

                        private void handleUserSig(HttpResult<UserSign> result) {
                            // A null result or null data is silently ignored. Only a present
                            // signature starts the IM login.
                            if (result != null) {
                                UserSign userSign = result.getData();
                                if (userSign != null) {
                                    loginIm(userSign.getUsersig());
                                }
                            }
                        }
                    });
        }
    }

    public void loginIm(String userSig) {
        // This activity is the callback, so the result arrives in onError or onSuccess at the end
        // of this class.
        ImLoginHelper.login(userPrefs.getUserId(), userSig, this);
    }

    public void onMessagesLoaded(final List<TIMMessage> timMessages, final TIMMessage msg) {
        // Captured before rows are inserted, so the scroll after an older page can keep the reader
        // near the same message.
        final int lastVisible = layoutManager.findLastVisibleItemPosition();
        for (int i = 0; i < timMessages.size(); i++) {
            MessageItem item = MessageFactory.getMessage(timMessages.get(i));
            // Skips null items, messages marked deleted, and status items whose status is TYPING
            // or INVALID. Those produce no row and no pending entry.
            if (item != null && timMessages.get(i).status() != TIMMessageStatus.HasDeleted && (!(item instanceof StatusMessageItem) || (
                    ((StatusMessageItem) item).getStatus() != StatusMessageItem.MessageStatus.TYPING && ((StatusMessageItem) item).getStatus() != StatusMessageItem.MessageStatus.INVALID))) {
                // Each item is prepended, so the SDK's list ends up reversed on screen. For
                // example, [c, b, a] becomes a, b, c from top to bottom. That makes element i+1
                // the message shown just above, which is stored as the previous message; the last
                // element has none.
                if (i != timMessages.size() - 1) {
                    item.setPreviousMessage(timMessages.get(i + 1));
                } else {
                    item.setPreviousMessage(null);
                }
                pendingMessages.add(item);
                insertLetter(timMessages.get(i), 0);
                chatAdapter.notifyDataSetChanged();
            }

        }
        // For the first page (null anchor) the list jumps to the bottom. For an older page it
        // scrolls to loaded count + lastVisible + 1: with 20 loaded and row 3 last visible, that
        // is 24. Any exception from the scroll is ignored.
        if (msg == null) {
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollToPosition(letters.size());
                }
            }, 250);
        } else {
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        recyclerView.scrollToPosition(timMessages.size() + lastVisible + 1);
                    } catch (Exception e) {
                    }
                }
            }, 250);
        }
    }

    /**
     * 向对方发送信息
     *
     * @param message 封装好的发送信息
     */
    public void sendMessage(final TIMMessage message) {
        // Sending is asynchronous. Failures go to onSendError with the original message, and
        // success runs handleSent.
        conversation.sendMessage(message, new TIMValueCallBack<TIMMessage>() {
            @Override
            public void onError(int i, String s) {
                Log.e("ChatActivity", "code " + i + " desc " + s);
                onSendError(i, s, message);
            }

            @Override
            public void onSuccess(TIMMessage timMessage) {
                handleSent(timMessage);
            }

            private void handleSent(TIMMessage sentMessage) {
                // A null notification makes update redraw the list so the row shows its new
                // status.
                AppStateSubject.getInstance().notifyMessage(null);
                // The original message is inspected, not the returned one. Text bodies "Yo!" or
                // "yo" (any case) end here with no prompt.
                TIMElem element = message.getElement(0);
                if (element.getType() == TIMElemType.Text) {
                    String content = ((TIMTextElem) element).getText();
                    if ("Yo!".equalsIgnoreCase(content) || "yo".equalsIgnoreCase(content)) {
                        return;
                    }
                    // The first other text sent to a peer stored locally with the prompt flag
                    // unset triggers the report tip once. The flag is stored before the tip is
                    // sent, so the tip's own success does not start a second tip.
                    UserInfo userInfo = UserInfoStore.queryByUserId(SSApplication.getAppContext(), peerId);
                    if (userInfo != null && !userInfo.getIsPrompt()) {
                        userInfo.setIsPrompt(true);
                        UserInfoStore.update(SSApplication.getAppContext(), userInfo);
                        Log.e("ChatActivity", "sendPrompt " + userInfo.getIsPrompt());
                        sendTipMessage(DESC_PRIVATE_LETTER_REPORT_TIP);
                    }
                } else if (element.getType() == TIMElemType.Image) {
                }
            }
        });
        // Notified right after the send is queued, so update appends the outgoing message at once,
        // before the SDK reports the result.
        AppStateSubject.getInstance().notifyMessage(message);
    }

    public void onSendError(int errorCode, String errorMsg, TIMMessage message) {
        // Failed messages are matched to pending rows by unique id. Only code 80001 changes a row,
        // giving it the bad-content description.
        long timMsgUniqueId = message.getMsgUniqueId();
        for (MessageItem item : pendingMessages) {
            if (item.getMessage().getMsgUniqueId() == timMsgUniqueId) {
                switch (errorCode) {
                    case 80001:
                        item.setDesc(getString(R.string.chat_content_bad));
                        chatAdapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
            }
        }
        // Code 6011 answers with the version-too-low tip. If the message that failed is already
        // that tip, it returns at once, so a failing tip does not trigger another tip without end.
        if (6011 == errorCode) {
            TIMElem element = message.getElement(0);
            if (element.getType() == TIMElemType.Text) {
                String content = ((TIMTextElem) element).getText();
                if (DESC_PRIVATE_LETTER_CLIENTVERSIONTOOLOW_TIP.equalsIgnoreCase(content)) {
                    return;
                }
            }
            sendTipMessage(DESC_PRIVATE_LETTER_CLIENTVERSIONTOOLOW_TIP);
        }
        // Code 120004 carries a JSON error body parsed into ChatErrorInfo. For example, a type of
        // black with code 2 sends the "each other black me" tip. Failures of any of the six tips
        // listed here return early, for the same reason as above.
        if (errorCode == 120004 && !TextUtils.isEmpty(errorMsg)) {
            TIMElem element = message.getElement(0);
            if (element.getType() == TIMElemType.Text) {
                String content = ((TIMTextElem) element).getText();
                if (DESC_PRIVATE_LETTER_MEBANNEDWORD_TIP.equalsIgnoreCase(content)
                        || DESC_PRIVATE_LETTER_MEBLACK_EACHOTHER_TIP.equalsIgnoreCase(content) || DESC_PRIVATE_LETTER_EACHOTHER_BLACK_ME_TIP.equalsIgnoreCase(content)
                        || DESC_PRIVATE_LETTER_MEYO_EACHOTHER_TIP.equalsIgnoreCase(content) || DESC_PRIVATE_LETTER_ALLNOYO_TIP.equalsIgnoreCase(content)
                        || DESC_PRIVATE_LETTER_EACHOTHER_YO_ME_TIP.equalsIgnoreCase(content)
                        ) {
                    return;
                }
            }
            ChatErrorInfo chatErrorInfo = (new Gson()).fromJson(errorMsg, ChatErrorInfo.class);
            if (chatErrorInfo != null) {
                String action = chatErrorInfo.getType();
                int code = chatErrorInfo.getCode();
                if ("block".equals(action)) {
                    if (code == 3 || code == 1) {
                        sendTipMessage(DESC_PRIVATE_LETTER_MEBANNEDWORD_TIP);
                    }
                } else if ("black".equals(action)) {
                    if (code == 3 || code == 1) {
                        sendTipMessage(DESC_PRIVATE_LETTER_MEBLACK_EACHOTHER_TIP);
                    } else if (code == 2) {
                        sendTipMessage(DESC_PRIVATE_LETTER_EACHOTHER_BLACK_ME_TIP);
                    }
                } else if ("yo".equals(action)) {
                    if (code == 1) {
                        sendTipMessage(DESC_PRIVATE_LETTER_MEYO_EACHOTHER_TIP);
                    } else if (code == 0) {
                        sendTipMessage(DESC_PRIVATE_LETTER_ALLNOYO_TIP);
                    } else if (code == 2) {
                        sendTipMessage(DESC_PRIVATE_LETTER_EACHOTHER_YO_ME_TIP);
                    }
                }
            }
        }
        chatAdapter.notifyDataSetChanged();
    }

    public void sendTipMessage(String tipStr) {
        // Tips are plain text messages. Sending one also clears whatever the user had typed.
        sendMessage(buildMessage(1, tipStr));
        inputEditText.setText("");
    }

    public void sendInputText() {
        // Sends the trimmed input as text and clears the field. An empty input is still sent.
        TIMMessage message = buildMessage(1, inputEditText.getText().toString().trim());
        sendMessage(message);
        inputEditText.setText("");
    }

    public void sendYo() {
        // buildMessage ignores the text argument for type 2. A Yo is always a face element whose
        // data is a random colour name, and the input is not cleared.
        TIMMessage message = buildMessage(2, inputEditText.getText().toString().trim());
        sendMessage(message);
    }

    public void sendImage(String path) {
        // The local file path is handed to the image element, which the SDK uploads when the
        // message is sent.
        TIMMessage message = buildMessage(3, path);
        sendMessage(message);
    }

    /**
     * @param type 1 文本，2 Yo，3 图片
     */
    public TIMMessage buildMessage(int type, String data) {
        // The profile JSON built here becomes the custom element added last. That is the element
        // insertLetter reads as element 1 to fill each row.
        ImUserInfo im = new ImUserInfo();
        im.setConversitionType(1);
        im.setUserId(userPrefs.getUserId());
        im.setNickName(userPrefs.getNicName());
        im.setHeadPic(userPrefs.getHeadUrl());
        Gson gson = new Gson();
        String sendJson = gson.toJson(im);
        Log.d("ChatActivity", "sendJson " + sendJson);
        TIMMessage message = new TIMMessage();
        if (type == 1) {
            TIMTextElem elem = new TIMTextElem();
            elem.setText(data);
            // If adding the content element fails, the message is returned without the profile
            // element.
            if (message.addElement(elem) != 0) {
                Log.d("ChatActivity", "addElement failed");
                return message;
            }
        } else if (type == 2) {
            TIMFaceElem elem = new TIMFaceElem();
            elem.setIndex(0);
            int vipLevel = userPrefs.getVip();
            int shieldLevel = userPrefs.getShield();
            // Picks 0 to 2 (red, blue, green). When the sender's vip is 1 and shield is 3 it picks
            // 0 to 3, which adds gold.
            int random = new Random().nextInt(3);
            if (vipLevel == 1 && shieldLevel == 3) {
                random = new Random().nextInt(4);
            }
            Log.d("ChatActivity", "random " + random);
            String yoName = "PrivateLetter_Yo_Red";
            switch (random) {
                case 0:
                    yoName = "PrivateLetter_Yo_Red";
                    break;
                case 1:
                    yoName = "PrivateLetter_Yo_Blue";
                    break;
                case 2:
                    yoName = "PrivateLetter_Yo_Green";
                    break;
                case 3:
                    yoName = "PrivateLetter_Yo_Gold";
                    break;
            }
            // The colour name travels as the face data, and receivers show it as the row text.
            elem.setData(yoName.getBytes());
            if (message.addElement(elem) != 0) {
                Log.d("ChatActivity", "addElement failed");
                return message;
            }
        } else if (type == 3) {
            TIMImageElem elem = new TIMImageElem();
            elem.setPath(data);
            elem.setLevel(1);
            // The image element is added without checking the result, unlike text and Yo.
            message.addElement(elem);
        }
        TIMCustomElem elem = new TIMCustomElem();
        elem.setData(sendJson.getBytes());
        if (message.addElement(elem) != 0) {
            Log.d("ChatActivity", "addElement customElem failed");
        }
        return message;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the list hides the keyboard. Tapping the input frame or field focuses it and
            // scrolls to the bottom after 250 ms.
            case R.id.rv_card:
                inputEditText.clearFocus();
                hideKeyboard();
                break;
            case R.id.fl_et:
            case R.id.et_input:
                inputEditText.requestFocus();
                showKeyBoard(inputEditText);
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.scrollToPosition(letters.size());
                    }
                }, 250);
                break;
            case R.id.iv_chat_yo:
                // Throttle example: with a 3000 ms interval and the last send at 10000, a click at
                // 12500 gives 2500, which is not above 3000, so it shows a toast. A click at 13001
                // sends and becomes the new last send time.
                if (System.currentTimeMillis() - lastSendTime > sendIntervalMs) {
                    lastSendTime = System.currentTimeMillis();
                    sendYo();
                } else {
                    ToastUtils.showShortToast(getApplicationContext(), R.string.send_too_frequent);
                }
                break;
            case R.id.iv_album:
                // Opens the media picker and hides the keyboard. The chosen files come back
                // through onActivityResult.
                ActivityLauncher2.launchPicker(this, 9, 100, 600, 0, 1);
                hideKeyboard();
                break;
            case R.id.tv_send:
                sendInputText();
                break;
            case R.id.rl_post_guide:
                postGuideLayout.setVisibility(View.GONE);
                userPrefs.setYoAgreeHide(true);
                break;
            case R.id.iv_back:
                // When opened with from_type 5, the back button starts HomeActivity only if it is
                // not already alive, then finishes.
                if (5 == fromType) {
                    if (!ActivityCollector.isHomeActivityAlive()) {
                        ActivityLauncher.startActivity(this, HomeActivity.class);
                    }
                    finish();
                } else {
                    finish();
                }
                break;
            case R.id.iv_share:
                showMoreMenu(v);
                break;
            case R.id.tv_logo_desc:
                // Tapping the title opens the peer's home page with the peer id as uid.
                ActivityLauncher.startActivityWithSerializable(this, HomePageActivity.class, "uid", peerId);
                break;
        }
    }

    //---按下返回键的操作
    @Override
    public void onBackPressed() {
        // Unlike the back button, the system back key with from_type 5 always starts HomeActivity,
        // whether it is alive or not.
        if (5 == fromType) {
            ActivityLauncher.startActivity(this, HomeActivity.class);
            finish();
        } else {
            finish();
        }
        super.onBackPressed();
    }

    //---点击屏幕的任意地方隐藏软键盘
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the touch unconsumed, so the list still scrolls after the
        // keyboard is hidden.
        inputEditText.clearFocus();
        hideKeyboard();
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Typing swaps the album button for the send button, and an empty field swaps them back.
        if (charSequence != null && charSequence.length() > 0) {
            albumButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
        } else {
            albumButton.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void onPause() {
        super.onPause();
        //暂停时处理草稿逻辑
        try {
            // Non-empty input is stored as a conversation draft, and empty input clears it. Errors
            // are ignored so pausing always continues to markRead and hiding the keyboard.
            if (inputEditText.getText().length() > 0) {
                DraftConverter converter = new DraftConverter(inputEditText.getText());
                TIMMessage msg = converter.toMessage();
                saveDraft(msg);
            } else {
                saveDraft((TIMMessage) null);
            }
        } catch (Exception ignored) {
        }

        try {
            markRead();
        } catch (Exception e) {
        }
        hideKeyboard();
    }

    public void saveDraft(TIMMessage msg) {
        TIMConversationExt conExt = new TIMConversationExt(conversation);
        // The existing draft is always cleared first. A new one is stored only when the message
        // has at least one element, so null leaves no draft.
        conExt.setDraft((TIMMessageDraft) null);
        if (msg != null && msg.getElementCount() > 0L) {
            TIMMessageDraft draft = new TIMMessageDraft();
            for (int i = 0; i < msg.getElementCount(); ++i) {
                draft.addElem(msg.getElement(i));
            }
            conExt.setDraft(draft);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from the singleton subjects so they stop calling update on this finished
        // activity. Each REST subscription still running is then cancelled.
        removeObservers();
        if (yoStateSubscription != null && !yoStateSubscription.isUnsubscribed()) {
            yoStateSubscription.unsubscribe();
        }
        if (isBlackSubscription != null && !isBlackSubscription.isUnsubscribed()) {
            isBlackSubscription.unsubscribe();
        }
        if (blackSubscription != null && !blackSubscription.isUnsubscribed()) {
            blackSubscription.unsubscribe();
        }
        if (reportSubscription != null && !reportSubscription.isUnsubscribed()) {
            reportSubscription.unsubscribe();
        }
        if (userInfoSubscription != null && !userInfoSubscription.isUnsubscribed()) {
            userInfoSubscription.unsubscribe();
        }
        if (userSigSubscription != null && !userSigSubscription.isUnsubscribed()) {
            userSigSubscription.unsubscribe();
        }
    }

    public void removeObservers() {
        AppStateSubject.getInstance().deleteObserver(this);
        ConversationNotifier.getInstance().deleteObserver(this);
    }

    /**
     * 选取完图片之后的回调
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only request code 600. Each selected path is checked and valid images are sent
        // one message per file.
        if (data != null) {
            switch (requestCode) {
                case 600:
                    selectedMedia = data.getParcelableArrayListExtra("select_result");
                    if (ListUtil.isNotEmpty(selectedMedia)) {
                        for (int i = 0; i < selectedMedia.size(); i++) {
                            String imagePath = selectedMedia.get(i).path;
                            File imageFile = new File(imagePath);
                            if (imageFile.exists()) {
                                // inJustDecodeBounds reads only the image size, without loading
                                // pixels. A file with zero length and zero decoded width is
                                // treated as missing.
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(imagePath, options);
                                if (imageFile.length() == 0 && options.outWidth == 0) {
                                    Toast.makeText(this, getString(R.string.chat_file_not_exist), Toast.LENGTH_SHORT).show();
                                } else if (imageFile.length() > 10 * 1024 * 1024) {
                                    Toast.makeText(this, getString(R.string.chat_file_too_large), Toast.LENGTH_SHORT).show();
                                } else {
                                    sendImage(imagePath);
                                }
                            } else {
                                Toast.makeText(this, getString(R.string.chat_file_not_exist), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onError(int code, String desc) {
        // A failed IM login is only logged. No retry or message is shown.
        Log.e("ChatActivity", "login onError " + desc);
    }

    @Override
    public void onSuccess() {
        Log.e("ChatActivity", "login onSuccess ");
        // After login the conversation object is fetched again and the newest page reloaded,
        // without clearing the rows already shown.
        conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, peerId);
        loadMessages((TIMMessage) null);
    }

    /**
     * 向服务器请求与该用户的 Yo 状态
     */
    private void requestYoState(String userId) {
        // Posts the peer id as b_id. The response is only logged and changes no state.
        HashMap<String, String> param = new HashMap<>(1);
        param.put("b_id", userId);
        yoStateSubscription = apiService.postYoState("v2/api/yo/state", param)
                .compose(getRxTransformer())
                .subscribe(new Subscriber() {
                    @Override
                    public void onNext(Object value) {
                        handleYoState((HttpResult<YoStateInfo>) value);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("ChatActivity", "getYoState" + e.toString());
                    }

                    private void handleYoState(HttpResult<YoStateInfo> result) {
                        if (result != null) {
                            YoStateInfo yoStateInfo = result.getData();

                        }
                        Log.e("ChatActivity", "getYoState" + result.getcCode());
                    }
                });
    }

    private void showMoreMenu(View v) {
        // The popup is built once and reused. Each time it opens, its reasons are refreshed from
        // isBlocked.
        if (moreMenuDialog == null) {
            moreMenuDialog = new ReportPopup(ChatActivity.this, new ReportPopup.ReportSelectListener() {
                @Override
                public void onReasonSelected(String reason) {
                    // Choosing the cancel-blackout or defriend text toggles blocking through
                    // blockUser. Any other reason is sent as a report with that text.
                    if (getResources().getString(R.string.cancel_blackout).equals(reason) || getResources().getString(R.string.defriend).equals(reason)) {
                        blockUser(peerId);
                    } else {
                        reportUser(peerId, reason);
                    }
                }
            });
        }
        moreMenuDialog.updateReasons(isBlocked);
        moreMenuDialog.show(v);
    }

    /**
     * 拉黑或取消拉黑该用户
     */
    private void blockUser(String userId) {
        // Toggles blocking on the server. The returned state updates isBlocked the same way
        // checkBlacklist does: 1 and 3 mean blocked, anything else not. Errors are ignored.
        HashMap<String, String> param = new HashMap<>();
        param.put("user_id", userId);
        blackSubscription = apiService.postBlackState("v2/api/im/black", param)
                .compose(getRxTransformer())
                .subscribe(new Subscriber() {
                    @Override
                    public void onNext(Object value) {
                        handleBlackState((HttpResult<BlackStateInfo>) value);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    private void handleBlackState(HttpResult<BlackStateInfo> result) {
                        if (result != null) {
                            final BlackStateInfo info = result.getData();
                            switch (info.getState()) {
                                case 1:
                                case 3:
                                    isBlocked = true;
                                    break;

                                case 0:
                                case 2:
                                default:
                                    isBlocked = false;
                                    break;
                            }
                        }
                    }
                });
    }

    private void loadUserInfo(String userId, final boolean isUpdate, final boolean prompt) {
        Context context = SSApplication.getAppContext();
        // Without a network it only shows a toast and keeps the locally stored profile.
        if (!DeviceUtils.isNetworkAvailable(context)) {
            ToastUtils.showShortToast(context, R.string.network_not_available);
        } else {
            String url = "api/userinfo/" + userId;
            userInfoSubscription = apiService.getUser(url)
                    .compose(getRxTransformer())
                    .subscribe(new Subscriber() {
                        @Override
                        public void onNext(Object value) {
                            handleUserInfo((UserInfo) value);
                        }

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        private void handleUserInfo(UserInfo userInfo) {
                            if (userInfo != null) {
                                //update data
                                if (titleView != null) {
                                    titleView.setText(userInfo.getNickname());
                                }
                                // The prompt flag passed in from the stored row is copied onto the
                                // server profile, so saving it does not reset whether the report
                                // tip was already sent.
                                userInfo.setIsPrompt(prompt);
                                if (isUpdate) {
                                    UserInfoStore.update(SSApplication.getAppContext(), userInfo);
                                } else {
                                    UserInfoStore.insert(SSApplication.getAppContext(), userInfo);
                                }
                                // Rows inserted later read these peer fields. The adapter is also
                                // given the new avatar, vip and shield for the rows already shown.
                                headUrl = userInfo.getAvatar_large();
                                vip = userInfo.getVip();
                                shield = userInfo.getShield();
                                chatAdapter.setOtherHeadPic(headUrl);
                                chatAdapter.setOtherVipAndShield(vip, shield);
                                chatAdapter.notifyDataSetChanged();
                            }
                        }
                    });
        }
    }

    private void reportUser(String userId, String text) {
        // Two-step parameters: the map first serialises to a JSON content string such as
        // {"user_id":"42"}. It is then cleared and reused as the form, with type im, that content
        // and the chosen reason as description.
        HashMap<String, Object> param = new HashMap<>();
        param.put("user_id", userId);
        Gson gson = new Gson();
        String content = gson.toJson(param);
        param.clear();
        param.put("type", "im");
        param.put("content", content);
        param.put("description", text);

        reportSubscription = apiService.postObjectForm("v2/api/sns/report", param)
                .compose(getRxTransformer())
                .subscribe(new Subscriber() {
                    @Override
                    public void onNext(Object value) {
                        handleReportResult((HttpResult) value);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showToast(SSApplication.getAppContext(), "举报失败");
                    }

                    private void handleReportResult(HttpResult result) {
                        // Any non-null response shows the success toast. The result's contents are
                        // not inspected.
                        if (result != null) {
                            ToastUtils.showToast(SSApplication.getAppContext(), "举报成功");
                        }
                    }
                });
    }

    /**
     * 获取当前用户是否在黑名单中
     */
    private void checkBlacklist(String userId) {
        // Runs once from initData to learn the current blacklist state. It uses the same state
        // mapping as blockUser, and errors leave isBlocked false.
        HashMap<String, String> param = new HashMap<>();
        param.put("user_id", userId);
        isBlackSubscription = apiService.postBlackState("v2/api/im/isblack", param)
                .compose(getRxTransformer())
                .subscribe(new Subscriber() {
                    @Override
                    public void onNext(Object value) {
                        handleBlackState((HttpResult<BlackStateInfo>) value);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    private void handleBlackState(HttpResult<BlackStateInfo> result) {
                        if (result != null) {
                            final BlackStateInfo info = result.getData();
                            switch (info.getState()) {
                                case 1:
                                case 3:
                                    isBlocked = true;
                                    break;

                                case 0:
                                case 2:
                                default:
                                    isBlocked = false;
                                    break;
                            }
                        }
                    }
                });
    }
}
