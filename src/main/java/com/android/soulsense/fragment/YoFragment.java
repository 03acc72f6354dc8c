package com.android.soulsense.fragment;

import android.graphics.Canvas;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import rx.Subscriber;
import rx.Subscription;

import com.android.soulsense.R;
import com.android.soulsense.SSApplication;
import com.android.soulsense.abs.LetterListener;
import com.android.soulsense.activity.HomeActivity;
import com.android.soulsense.adapter.LetterAdapter;
import com.android.soulsense.base.BaseFragment;
import com.android.soulsense.custom.GifView;
import com.android.soulsense.custom.recycler.LRecyclerView;
import com.android.soulsense.custom.recycler.LRecyclerViewAdapter;
import com.android.soulsense.custom.recycler.NoBugLinearLayoutManager;
import com.android.soulsense.custom.recycler.SSLoadingFooter;
import com.android.soulsense.custom.recycler.SSRefreshHeader;
import com.android.soulsense.data.UserInfoStore;
import com.android.soulsense.im.event.AppStateSubject;
import com.android.soulsense.im.event.ChangeEvent;
import com.android.soulsense.im.event.ConversationNotifier;
import com.android.soulsense.im.event.StateEvent;
import com.android.soulsense.im.login.ErrorReporter;
import com.android.soulsense.im.login.ImLoginHelper;
import com.android.soulsense.im.message.DraftConverter;
import com.android.soulsense.im.message.MessageFactory;
import com.android.soulsense.im.message.MessageItem;
import com.android.soulsense.modle.ImUserInfo;
import com.android.soulsense.modle.LetterInfo;
import com.android.soulsense.modle.RandYoInfo;
import com.android.soulsense.modle.UserInfo;
import com.android.soulsense.modle.UserSign;
import com.android.soulsense.net.ApiClient;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.net.HttpResult;
import com.android.soulsense.util.ActivityLauncher;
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
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.message.TIMConversationExt;
import com.tencent.imsdk.ext.message.TIMManagerExt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

/**
 * Conversation list for Yo letters. It observes AppStateSubject and ConversationNotifier for new
 * messages, and it is also the TIMCallBack for the IM login started from prepareUserSig.
 */
public class YoFragment extends BaseFragment implements View.OnClickListener, TIMCallBack, Observer {

    private NoBugLinearLayoutManager layoutManager;
    private LRecyclerViewAdapter recyclerAdapter;
    private LRecyclerView recyclerView;
    private ImageView yoImage;
    private List<LetterInfo> letterList;
    private LetterAdapter letterAdapter;
    private int delayMillis;
    private AppPreferences prefs;
    private FrameLayout loadLayout;
    private GifView loadingGif;
    private ApiService apiService;
    private Subscription randYoSubscription;
    private Subscription userInfoSubscription;
    private Subscription userSigSubscription;

    /**
     * Running unread total for the home badge. refreshConversations resets it to 0 and adds each
     * custom-message row's count. Deleting or opening a row subtracts that conversation's count.
     */
    private int unreadCount = 0;
    private View emptyView;

    private ItemTouchHelper.Callback swipeCallback = new ItemTouchHelper.Callback() {


        @Override
        public boolean isLongPressDragEnabled() {  //是否可拖拽
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {  //是否可滑动
            return true;
        }

        // Only a LinearLayoutManager list gets a swipe direction, and only START. Every layout
        // gets dragFlag 0, so rows never drag even though long-press drag is enabled.
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            //设置拖拽方向和滑动方向
            int dragFlag = 0;
            int swipeFlag;
            //瀑布流布局不可拖拽也不可滑动
            if (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
                dragFlag = 0;
            } else if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                swipeFlag = ItemTouchHelper.START;
                return makeMovementFlags(dragFlag, swipeFlag);
            }

            return makeMovementFlags(dragFlag, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            //拖拽
            return viewHolder.getItemViewType() == target.getItemViewType();
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // The result is used as an index into letterList, which is the list the inner adapter
            // draws.
            int position = recyclerAdapter.getAdapterPosition(true, viewHolder.getAdapterPosition());
            Log.e("YoFragment", "onSwiped position " + position);
            LetterInfo info = letterList.get(position);
            TIMConversation tmpConversation = info.getConversation();
            // The peer comes from the conversation: a row whose last message is our own holds our
            // id until the peer's profile is loaded.
            String userId = tmpConversation.getPeer();
            // Subtract this row's unread count before the row is removed, since the conversation
            // is read from the row itself.
            unreadCount -= getUnreadCount(tmpConversation);
            updateUnreadBadge();
            deleteConversation(TIMConversationType.C2C, userId);
            // The conversation is deleted in the SDK first, so updateEmptyView, which asks the SDK
            // rather than letterList, sees the new count.
            letterList.remove(position);
            letterAdapter.notifyItemRemoved(position);
            updateEmptyView();
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                float dX,
                                float dY,
                                int actionState,
                                boolean isCurrentlyActive) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                // Fades the row as it slides. For example, width 1000 and dX -250 gives alpha 1 -
                // 250/1000 = 0.75.
                float alphaPercent = 1-Math.abs(dX) / viewHolder.itemView.getWidth();
                viewHolder.itemView.setAlpha(alphaPercent);
                viewHolder.itemView.setTranslationX(dX);
            }
        }
    };


    @Override
    protected void initData() {
        // initRecyclerView uses recyclerView, which initView finds, so initView must have run
        // before this.
        prefs = AppPreferences.getInstance(SSApplication.getAppContext());
        apiService = ApiClient.getRetrofit(SSApplication.getAppContext()).create(ApiService.class);
        initRecyclerView();
        AppStateSubject.getInstance().addObserver(this);
        ConversationNotifier.getInstance().addObserver(this);
        // The preference is in seconds. For example, 3 gives a 3000 ms wait in sendYo before a Yo
        // goes out.
        delayMillis = prefs.getYoClickInterval() * 1000;
    }

    @Override
    protected void initViews(View mRootView) {
        recyclerView = (LRecyclerView) mRootView.findViewById(R.id.rv_card);
        yoImage = (ImageView) mRootView.findViewById(R.id.iv_yo);
        loadingGif = (GifView) mRootView.findViewById(R.id.iv_load);
        loadLayout = (FrameLayout) mRootView.findViewById(R.id.fl_yo_load);
        emptyView = mRootView.findViewById(R.id.v_empty);
        yoImage.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("YoFragment", "onResume");
        // The list is rebuilt from the SDK on every resume, so rows deleted or read elsewhere are
        // picked up here.
        refreshConversations();
    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_yo;
    }

    private void initRecyclerView() {
        Log.e("YoFragment", "initRecyclerView");
        letterList = new ArrayList<>();
        letterAdapter = new LetterAdapter(getActivity(), letterList);
        recyclerAdapter = new LRecyclerViewAdapter(letterAdapter);
        SSRefreshHeader header = new SSRefreshHeader(getActivity());
        recyclerView.setRefreshHeader(header);
        SSLoadingFooter footer = new SSLoadingFooter(getActivity());
        //添加底部默认style
        recyclerView.setLoadMoreFooter(footer);
        recyclerView.setAdapter(recyclerAdapter);

        layoutManager = new NoBugLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setRefreshProgressStyle(23);
        recyclerView.setArrowImageView(R.mipmap.ic_pulltorefresh_arrow);


        recyclerView.setLoadingMoreProgressStyle(22);
        recyclerView.setLoadMoreEnabled(false);
        recyclerView.setPullRefreshEnabled(false);
        // The adapter reports a row to delete or a row opened. Both paths keep unreadCount and the
        // badge in step with the list.
        letterAdapter.setListener(new LetterListener() {
            @Override
            public void onLetterInfoSelected(int position, LetterInfo info) {
                Log.e("YoFragment", "onSwiped position " + position);
                if (ListUtil.isNotEmpty(letterList)) {
                    if (info != null) {
                        TIMConversation tmpConversation = info.getConversation();
                        String userId = tmpConversation.getPeer();
                        unreadCount -= getUnreadCount(tmpConversation);
                        updateUnreadBadge();
                        deleteConversation(TIMConversationType.C2C, userId);
                        // Take the index before removing, because remove shifts later rows. An
                        // index of -1 means the row was already gone, and the range check then
                        // skips the notify.
                        int removePosition = letterList.indexOf(info);
                        letterList.remove(info);
                        // 删除后列表已少一项，最后一项的位置等于 size
                        if (removePosition >= 0 && removePosition <= letterList.size()) {
                            letterAdapter.notifyItemRemoved(removePosition);
                        }
                        updateEmptyView();
                    }
                }
            }

            @Override
            public void onLetterChanged(int position) {
                if (ListUtil.isNotEmpty(letterList) && position >= 0 && position < letterList.size()) {
                    LetterInfo info = letterList.get(position);
                    info.setUnreadNum(0);
                    TIMConversation tmpConversation = info.getConversation();
                    // The SDK count is read before markConversationRead, so the amount subtracted
                    // is what this row added to the total.
                    unreadCount -= getUnreadCount(tmpConversation);
                    markConversationRead(tmpConversation);
                    String userId = tmpConversation.getPeer();
                    String name = "";
                    String headUrl = "";
                    int vip =0;
                    int mode =0;
                    // For rows whose last message was our own, the parsed JSON describes us, so
                    // the peer's profile comes from the local store. If it is not cached, name and
                    // avatar stay "" and vip and mode stay 0.
                    if (info.isSelf()) {
                        UserInfo userInfo = UserInfoStore.queryByUserId(SSApplication.getAppContext(), userId);
                        if (userInfo != null) {
                            name = userInfo.getNickname();
                            headUrl = userInfo.getAvatar_large();
                            vip = userInfo.getVip();
                            mode = userInfo.getShield();
                        }
                    } else {
                        name = info.getNickName();
                        headUrl = info.getHeadPic();
                        vip = info.getVip();
                        mode = info.getShield();
                    }
                    ActivityLauncher.startChatActivity(getActivity(),userId, name, headUrl,vip,mode);
                    updateUnreadBadge();
                    letterAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppStateSubject.getInstance().deleteObserver(this);
        ConversationNotifier.getInstance().deleteObserver(this);
        if (randYoSubscription != null && !randYoSubscription.isUnsubscribed()) {
            randYoSubscription.unsubscribe();
        }
        if (userInfoSubscription != null && !userInfoSubscription.isUnsubscribed()) {
            userInfoSubscription.unsubscribe();
        }
        if (userSigSubscription != null && !userSigSubscription.isUnsubscribed()) {
            userSigSubscription.unsubscribe();
        }
    }

    private void requestRandomYo() {
        String url = "v2/api/yo/rand";
        // Called on each tap of the Yo button. On success it sends a Yo to the returned user and
        // fetches that user's profile with no row attached, so only the store and adapter are
        // updated.
        randYoSubscription = apiService.getRandYo(url)
                .compose(getRxTransformer())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("YoFragment", "随机yo失败" + e.toString());
                    }

                    @Override
                    public void onNext(Object o) {
                        handleRandYo((HttpResult<RandYoInfo>) o);
                    }

                    public void handleRandYo(HttpResult<RandYoInfo> httpResult) {
                        if (httpResult != null) {
                            RandYoInfo randYoInfo = httpResult.getData();
                            UserInfo userInfo = randYoInfo.getUser();
                            if (userInfo != null) {
                                String userId = userInfo.getUser_id();
                                sendYo(userId);
                                fetchUserInfo(userId, null);
                            }
                        }
                        Log.e("YoFragment", "随机yo成功" + httpResult.getcCode());
                    }
                });
    }


    /**
     * Visibility follows the SDK conversation list, not letterList, so system conversations or
     * rows still loading still count as "not empty".
     */
    private void updateEmptyView() {
        List<TIMConversation> list = TIMManagerExt.getInstance().getConversationList();
        Log.e("YoFragment", "list.size  " + list.size());
        if (!ListUtil.isNotEmpty(list)) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }


    /**
     * Clears the rows and the unread total, then asks the SDK for the latest message of each
     * non-system conversation. Callbacks arrive one by one and in any order, so each one re-sorts
     * and de-duplicates the whole list.
     */
    public void refreshConversations() {
        letterList.clear();
        List<TIMConversation> list = TIMManagerExt.getInstance().getConversationList();
        Log.e("YoFragment", "list.size  " + list.size());
        if (!ListUtil.isNotEmpty(list)) {
            emptyView.setVisibility(View.VISIBLE);
            // With no conversations and no IM login of this user, the login is redone. Its
            // onSuccess calls back into this method, which then finds the user logged in.
            if (!TextUtils.equals(prefs.getUserId(), TIMManager.getInstance().getLoginUser())) {
                prepareUserSig();
            }
        } else {
            emptyView.setVisibility(View.GONE);
        }
        unreadCount=0;
        for (final TIMConversation conversation : list) {
            if (conversation.getType() ==TIMConversationType.System){
                //不显示系统会话列表
            }else{
                TIMConversationExt conversationExt = new TIMConversationExt(conversation);
                // Fetches only the single most recent message.
                conversationExt.getMessage(1, null, new TIMValueCallBack<List<TIMMessage>>() {
                    @Override
                    public void onError(int code, String desc) {
                        Log.e("YoFragment", "get message error" + desc);
                    }

                    @Override
                    public void onSuccess(List<TIMMessage> messages) {
                        handleMessages(messages);
                    }

                    public void handleMessages(List<TIMMessage> messages) {
                        if (messages.size() > 0) {
                            TIMMessage message = messages.get(0);
                            LetterInfo letterInfo = new LetterInfo();
                            // Messages built by buildMessage carry the visible content at element
                            // 0 and the sender's JSON at element 1. Only messages whose element 1
                            // is custom become rows.
                            TIMElem timElem = message.getElement(1);
                            //获取当前元素的类型
                            TIMElemType elemType = timElem != null ? timElem.getType() : null;
                            if (elemType == TIMElemType.Custom) {
                                long unreadNum = getUnreadCount(conversation);
                                Log.i("YoFragment", "list unreadNum  " + unreadNum);
                                unreadCount = (int) (unreadCount+unreadNum);
                                TIMCustomElem customElem = (TIMCustomElem) timElem;
                                byte[] customContent = customElem.getData();
                                try {
                                    String tmpStr = new String(customContent, "UTF-8");
                                    Log.i("YoFragment", "totle  cumstom msg  " + tmpStr);
                                    // An empty custom payload falls back to the element's
                                    // description. If either parse throws, the row stays a blank
                                    // LetterInfo.
                                    if (!TextUtils.isEmpty(tmpStr))
                                        letterInfo = new Gson().fromJson(tmpStr, LetterInfo.class);
                                    else
                                        letterInfo = new Gson().fromJson(customElem.getDesc(), LetterInfo.class);
                                } catch (Exception ignored) {
                                }
                                TIMElem mTIMElem = message.getElement(0);
                                if (mTIMElem.getType() == TIMElemType.Text) {
                                    TIMTextElem textElem = (TIMTextElem) mTIMElem;
                                    String tmpStr = textElem.getText();
                                    Log.e("YoFragment", "getConversation cumstom msg  " + tmpStr);
                                    tmpStr = getLocalizedTip(tmpStr);
                                    letterInfo.setLastMessage(tmpStr);
                                } else if (mTIMElem.getType() == TIMElemType.Face) {
                                    TIMFaceElem faceElem = (TIMFaceElem) mTIMElem;
                                    int key = faceElem.getIndex();
                                    // Yo messages are sent as face index 0, so only that index is
                                    // shown as "Yo!". Other face indexes leave the last message
                                    // unset.
                                    if (key == 0) {
                                        letterInfo.setLastMessage("Yo!");
                                    }
                                } else if (mTIMElem.getType() == TIMElemType.Image) {
                                    letterInfo.setLastMessage("[图片]");
                                }

                                String userId = conversation.getPeer();
                                letterInfo.setSelf(message.isSelf());
                                if (message.isSelf()) {
                                    UserInfo userInfo = UserInfoStore.queryByUserId(SSApplication.getAppContext(), userId);
                                    if (userInfo != null) {
                                        letterInfo.setHeadPic(userInfo.getAvatar_large());
                                        letterInfo.setNickName(userInfo.getNickname());
                                        letterInfo.setUserId(userId);
                                        letterInfo.setVip(userInfo.getVip());
                                        letterInfo.setShield(userInfo.getShield());
                                    } else {
                                        fetchUserInfo(userId, letterInfo);
                                    }
                                } else {
                                    UserInfo userInfo = UserInfoStore.queryByUserId(SSApplication.getAppContext(), userId);
                                    if (userInfo != null) {
                                        letterInfo.setHeadPic(userInfo.getAvatar_large());
                                        letterInfo.setNickName(userInfo.getNickname());
                                        letterInfo.setUserId(userId);
                                        letterInfo.setVip(userInfo.getVip());
                                        letterInfo.setShield(userInfo.getShield());
                                    } else {
                                        // Only ask the server when the parsed JSON did not already
                                        // give a user id for the peer.
                                        if (TextUtils.isEmpty(letterInfo.getUserId())) {
                                            fetchUserInfo(userId, letterInfo);
                                        }
                                    }
                                }

                                letterInfo.setUnreadNum(unreadNum);
                                MessageItem messageItem = MessageFactory.getMessage(message);
                                long lastMessageTime = getLastMessageTime(messageItem, conversation);
                                String draftText = getDraftText(conversation);
                                // A draft replaces the last message text. It also competes for the
                                // row time in getLastMessageTime.
                                if (!TextUtils.isEmpty(draftText) ) {
                                    letterInfo.setLastMessage(draftText);
                                }
                                letterInfo.setLastMessageTime(lastMessageTime);
                                letterInfo.setConversation(conversation);
                                letterList.add(letterInfo);
                                Collections.sort(letterList);
                                ListUtil.removeDuplicates(letterList);
                                letterAdapter.notifyDataSetChanged();
                                updateUnreadBadge();
                            }
                        }
                    }
                });
            }
        }

    }

    /**
     * No network shows a toast and leaves the row as it is. On success the row is filled, the list
     * redrawn, and the profile cached, so later rebuilds find it in UserInfoStore.
     */
    private void fetchUserInfo(final String userId, final LetterInfo letterInfo) {
        if (!DeviceUtils.isNetworkAvailable(SSApplication.getAppContext())) {
            ToastUtils.showShortToast(SSApplication.getAppContext(), R.string.network_not_available);
            return;
        } else {
            String requestUrl = "api/userinfo/" + userId;
            userInfoSubscription = apiService.getUser(requestUrl)
                    .compose(getRxTransformer())
                    .subscribe(new Subscriber<Object>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        public void onNext(Object o) {
                            handleUserInfo((UserInfo) o);
                        }

                        public void handleUserInfo(UserInfo userInfo) {
                            if (userInfo != null) {
                                if (letterInfo != null) {
                                    letterInfo.setHeadPic(userInfo.getAvatar_large());
                                    letterInfo.setNickName(userInfo.getNickname());
                                    letterInfo.setUserId(userId);
                                    letterInfo.setVip(userInfo.getVip());
                                    letterInfo.setShield(userInfo.getShield());
                                }
                                letterAdapter.notifyDataSetChanged();
                                UserInfoStore.insert(SSApplication.getAppContext(), userInfo);
                            }
                        }
                    });
        }
    }


    public void markConversationRead(TIMConversation conversation) {
        TIMConversationExt ext = new TIMConversationExt(conversation);
        ext.setReadMessage(null, null);
    }


    /**
     * Sort time for a row is the later of last message and draft, and a tie goes to the message.
     * For example, message 100 and draft 120 give 120. With no draft and no message it returns 0.
     */
    public long getLastMessageTime(MessageItem lastMsg, TIMConversation mConversation) {
        TIMConversationExt conversationExt = new TIMConversationExt(mConversation);
        if (conversationExt.hasDraft()) {
            if (lastMsg != null && lastMsg.getMessage().timestamp() >= conversationExt.getDraft().getTimestamp()) {
                return lastMsg.getMessage().timestamp();
            }
            return conversationExt.getDraft().getTimestamp();
        }
        return lastMsg == null ? 0 : lastMsg.getMessage().timestamp();
    }


    /**
     * Returns "" when there is no draft. Callers treat "" as "keep the message text".
     */
    public String getDraftText(TIMConversation mConversation) {
        TIMConversationExt ext = new TIMConversationExt(mConversation);
        String text = "";
        if (ext.hasDraft()) {
            DraftConverter converter = new DraftConverter(ext.getDraft());
            text = SSApplication.getAppContext().getString(R.string.conversation_draft) + converter.getSummary();
        }
        return text;
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_yo:
                requestRandomYo();
                break;
        }

    }


    /**
     * Shows the loading layer for delayMillis and only then sends, so the Yo is held back by the
     * configured interval. The null check covers the layer being gone when the delay ends.
     */
    public void sendYo(final String userId) {
        loadLayout.setVisibility(View.VISIBLE);
        loadLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loadLayout != null) {
                    loadLayout.setVisibility(View.INVISIBLE);
                }
                TIMMessage yoMessage = buildMessage(2,"");
                sendMessage(yoMessage, userId);
            }
        }, delayMillis);

    }


    public void sendMessage(final TIMMessage pendingMessage, final String userId) {
        // Gets the C2C conversation for userId and sends through it.
        TIMConversation conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, userId);
        conversation.sendMessage(pendingMessage, new TIMValueCallBack<TIMMessage>() {
            @Override
            public void onError(int code, String desc) {
                Log.e("YoFragment", "onerror code " + code + " desc " + desc);
                // Only error 6011 gets a follow-up. The version-too-low tip is sent once instead.
                // If the tip itself fails with 6011, the text check stops a second resend and the
                // list just scrolls to the top.
                if (6011==code){
                    TIMElem elem = pendingMessage.getElement(0);
                    if (elem.getType() == TIMElemType.Text
                            && "PrivateLetter_ClientVersionTooLowTip:Msg".equalsIgnoreCase(((TIMTextElem) elem).getText())) {
                        recyclerView.scrollToPosition(0);
                    }else{
                        TIMMessage etherYoMessage = buildMessage(1,"PrivateLetter_ClientVersionTooLowTip:Msg");
                        sendMessage(etherYoMessage, userId);
                    }
                }
            }


            @Override
            public void onSuccess(TIMMessage message) {
                handleSendSuccess(message);
            }

            public void handleSendSuccess(TIMMessage message) {
                Log.e("YoFragment", "onSuccess ");
                // A null argument is ignored by update, so this notification only reaches other
                // observers.
                AppStateSubject.getInstance().notifyMessage(null);
                recyclerView.scrollToPosition(0);
            }
        });
        // Runs right after sendMessage is called, not in the callback, so the outgoing message
        // shows in the list before the send finishes.
        AppStateSubject.getInstance().notifyMessage(pendingMessage);
    }

    /**
     * number 1 builds a text message, 2 builds a Yo face, and 3 builds an image from the path in
     * textStr. The sender-info custom element is always added last, which puts it at index 1 after
     * the content element the readers in this class expect.
     */
    public TIMMessage buildMessage(int number,String textStr) {
        ImUserInfo imUserInfo = new ImUserInfo();
        imUserInfo.setConversitionType(1);
        imUserInfo.setUserId(prefs.getUserId());
        imUserInfo.setNickName(prefs.getNicName());
        imUserInfo.setHeadPic(prefs.getHeadUrl());
        String sendJson = new Gson().toJson(imUserInfo);
        Log.d("YoFragment", "sendJson " + sendJson);
        TIMMessage msg = new TIMMessage();
        if (number == 1){
            TIMTextElem elem = new TIMTextElem();
            elem.setText(textStr);
            // If the content element is refused, the message is returned without the custom
            // element.
            if (msg.addElement(elem) != 0) {
                Log.d("YoFragment", "addElement failed");
                return msg;
            }
        }else if (number == 2) {
            TIMFaceElem elem = new TIMFaceElem();
            elem.setIndex(0);
            int vip = prefs.getVip();
            int shield = prefs.getShield();
            // Picks one of the three colour tags. Only vip 1 with shield 3 can also draw the gold
            // tag (range 0 to 3).
            int randomNum = new Random().nextInt(3);
            if (vip == 1 && shield == 3){
                randomNum = new Random().nextInt(4);
            }
            Log.d("YoFragment", "random " + randomNum);
            String yoStr = "";
            switch (randomNum) {
                case 0:
                    yoStr = "PrivateLetter_Yo_Red";
                    break;
                case 1:
                    yoStr = "PrivateLetter_Yo_Blue";
                    break;
                case 2:
                    yoStr = "PrivateLetter_Yo_Green";
                    break;
                case 3:
                    yoStr = "PrivateLetter_Yo_Gold";
                    break;
                default:
                    yoStr = "PrivateLetter_Yo_Red";
                    break;
            }
            // The colour tag travels in the face data, while index 0 marks the face as a Yo.
            elem.setData(yoStr.getBytes());
            if (msg.addElement(elem) != 0) {
                Log.d("YoFragment", "addElement failed");
                return msg;
            }
        } else if (number == 3) {
            TIMImageElem elem = new TIMImageElem();
            elem.setPath(textStr);
            elem.setLevel(1);
            msg.addElement(elem);
        }
        TIMCustomElem customElem = new TIMCustomElem();
        customElem.setData(sendJson.getBytes());
        if (msg.addElement(customElem) != 0) {
            Log.d("YoFragment", "addElement customElem failed");
        }
        return msg;
    }

    @Override
    public void update(Observable o, Object arg) {
        Log.e("YoFragment", "update  ");
        if (o instanceof AppStateSubject) {
            if (arg instanceof TIMMessage) {
                TIMMessage message = (TIMMessage) arg;
                updateMessage(message);
                updateEmptyView();
            }
        } else if (o instanceof StateEvent) {
            StateEvent.StateNotice state = (StateEvent.StateNotice) arg;
            switch (state.type) {
                default:
                    break;
            }
        } else if (o instanceof ChangeEvent) {
            ChangeEvent.ChangeNotice event = (ChangeEvent.ChangeNotice) arg;
            switch (event.type) {
                default:
                    break;
            }
        } else if (o instanceof ConversationNotifier) {
            Log.e("YoFragment", "refresh  ");
        }
    }

    /**
     * Builds a row for one new message the same way refreshConversations does, then replaces any
     * existing row equal to it. It does not touch unreadCount.
     */
    public void updateMessage(TIMMessage msg) {
        Log.e("YoFragment", "updateMessage  ");
        if (msg == null) {
            return;
        }
        if (msg.getConversation().getType() == TIMConversationType.System){
            return;
        }
        LetterInfo letterInfo = new LetterInfo();
        TIMElem timElem = msg.getElement(1);
        TIMElemType elemType = timElem != null ? timElem.getType() : null;
        if (elemType == TIMElemType.Custom) {
            TIMCustomElem customElem = (TIMCustomElem) timElem;
            byte[] customContent = customElem.getData();
            try {
                String tmpStr = new String(customContent, "UTF-8");
                Log.i("YoFragment", "updateMessage totle  cumstom msg  " + tmpStr);
                if (!TextUtils.isEmpty(tmpStr))
                    letterInfo = new Gson().fromJson(tmpStr, LetterInfo.class);
            } catch (Exception ignored) {
            }
            TIMElem mTIMElem = msg.getElement(0);
            if (mTIMElem.getType() == TIMElemType.Text) {
                TIMTextElem textElem = (TIMTextElem) mTIMElem;
                String tmpStr = textElem.getText();
                Log.e("YoFragment", "updateMessage cumstom msg  " + tmpStr);
                tmpStr = getLocalizedTip(tmpStr);
                letterInfo.setLastMessage(tmpStr);
            } else if (mTIMElem.getType() == TIMElemType.Face) {
                TIMFaceElem faceElem = (TIMFaceElem) mTIMElem;
                int key = faceElem.getIndex();
                if (key == 0) {
                    letterInfo.setLastMessage("Yo!");
                }
            } else if (mTIMElem.getType() == TIMElemType.Image) {
                letterInfo.setLastMessage("[图片]");
            }
            TIMConversation conversation = msg.getConversation();
            String userId = conversation.getPeer();
            letterInfo.setSelf(msg.isSelf());
            // Our own message means the conversation is being viewed, so it is marked read here.
            // An uncached profile leaves blank fields until fetchUserInfo fills them.
            if (msg.isSelf()) {
                UserInfo userInfo = UserInfoStore.queryByUserId(SSApplication.getAppContext(), userId);
                if (userInfo != null) {
                    letterInfo.setHeadPic(userInfo.getAvatar_large());
                    letterInfo.setNickName(userInfo.getNickname());
                    letterInfo.setUserId(userId);
                    letterInfo.setVip(userInfo.getVip());
                    letterInfo.setShield(userInfo.getShield());
                } else {
                    letterInfo.setHeadPic("");
                    letterInfo.setNickName("");
                    letterInfo.setVip(0);
                    letterInfo.setShield(0);
                    fetchUserInfo(userId, letterInfo);
                }
                markConversationRead(conversation);
            } else {
                UserInfo userInfo = UserInfoStore.queryByUserId(SSApplication.getAppContext(), userId);
                if (userInfo != null) {
                    letterInfo.setHeadPic(userInfo.getAvatar_large());
                    letterInfo.setNickName(userInfo.getNickname());
                    letterInfo.setUserId(userId);
                    letterInfo.setVip(userInfo.getVip());
                    letterInfo.setShield(userInfo.getShield());
                }
                // Incoming messages take the SDK's unread count for the row.
                long unreadNum = getUnreadCount(conversation);
                letterInfo.setUnreadNum(unreadNum);
            }
            MessageItem messageItem = MessageFactory.getMessage(msg);
            long lastMessageTime = getLastMessageTime(messageItem, msg.getConversation());
            String draftText = getDraftText(msg.getConversation());
            if (!TextUtils.isEmpty(draftText)){
                letterInfo.setLastMessage(draftText);
            }
            letterInfo.setLastMessageTime(lastMessageTime);
            letterInfo.setConversation(msg.getConversation());
            // Only the first equal row is removed before adding. removeDuplicates after the sort
            // clears any others.
            Iterator<LetterInfo> iterator = letterList.iterator();
            while (iterator.hasNext()) {
                if (letterInfo.equals(iterator.next())) {
                    iterator.remove();
                    break;
                }
            }
            letterList.add(letterInfo);
            Collections.sort(letterList);
            ListUtil.removeDuplicates(letterList);
            letterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Maps known tip tokens from text messages to localized strings. Any other text is returned
     * unchanged.
     */
    private String getLocalizedTip(String tmpStr) {
        String strLabel=tmpStr;
        if ("PrivateLetter_ReportTip:Msg".equals(tmpStr)) {
            strLabel = SSApplication.getAppContext().getResources().getString(R.string.report_harass);
        } else if ("PrivateLetter_MeBannedWordsTip:Msg".equals(tmpStr)) {
            strLabel = SSApplication.getAppContext().getResources().getString(R.string.block_prompt);
        } else if ("PrivateLetter_EachOtherBlackMeTip:Msg".equals(tmpStr)) { //对方屏蔽我时
            strLabel = SSApplication.getAppContext().getResources().getString(R.string.eachother_black_me);
        } else if ("PrivateLetter_MeBlackEachOtherTip:Msg".equals(tmpStr)) {
            strLabel = SSApplication.getAppContext().getResources().getString(R.string.me_black_eachother);
        } else if ("PrivateLetter_MeYoEachotherTip:Msg".equals(tmpStr) || "PrivateLetter_AllNoneYoTip:Msg".equals(tmpStr) || "PrivateLetter_EachotherYoMeTip:Msg".equals(tmpStr)) {//Yo的提示
            strLabel = SSApplication.getAppContext().getResources().getString(R.string.eachother_yo);
        } else if ("PrivateLetter_ClientVersionTooLowTip:Msg".equals(tmpStr)) {//对方版本过低的提示
            strLabel = SSApplication.getAppContext().getResources().getString(R.string.eachother_low_version);
        }
        return strLabel;
    }

    /**
     * A null conversation counts as 0 unread.
     */
    public long getUnreadCount(TIMConversation conversation) {
        if (conversation == null) {
            return 0;
        }
        TIMConversationExt conversationExt = new TIMConversationExt(conversation);
        return conversationExt.getUnreadMessageNum();
    }

    private void updateUnreadBadge() {
        // getActivity is null once detached, and then the badge is not updated.
        HomeActivity homeActivity = (HomeActivity) getActivity();
        if (homeActivity != null) {
            homeActivity.updateYoBadge(unreadCount);
        }
    }

    public  boolean deleteConversation(TIMConversationType type, String sender){
        return TIMManagerExt.getInstance().deleteConversationAndLocalMsgs(type, sender);
    }




    /**
     * Reports 0, then fetches a new user signature. On success loginIm runs with it.
     */
    private void prepareUserSig() {
        ErrorReporter.init(SSApplication.getAppContext(), 0);
        fetchUserSig();
    }

    private void fetchUserSig() {
        if (!DeviceUtils.isNetworkAvailable(SSApplication.getAppContext())) {
            ToastUtils.showShortToast(SSApplication.getAppContext(), R.string.network_not_available);
            return;
        } else {
            userSigSubscription = apiService.getUserSign("api/battles/usersig")
                    .compose(getRxTransformer())
                    .subscribe(new Subscriber<Object>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            ToastUtils.showToast(SSApplication.getAppContext(), "获取登录sign失败");
                        }

                        @Override
                        public void onNext(Object o) {
                            handleUserSign((HttpResult<UserSign>) o);
                        }

                        public void handleUserSign(HttpResult<UserSign> httpResult) {
                            // A null result or null data skips the login, and the list stays
                            // empty.
                            if (httpResult != null) {
                                UserSign userSign = httpResult.getData();
                                if (userSign != null) {
                                    loginIm(userSign.getUsersig());
                                }
                            }
                        }
                    });
        }
    }

    public void loginIm(String sign) {
        ImLoginHelper.login(prefs.getUserId(), sign, this);
    }


    @Override
    public void onSuccess() {
        refreshConversations();
    }

    @Override
    public void onError(int code, String desc) {

    }
}
