/*
 * Drives card reads carried out by a separate reader service app. Each read is requested by
 * starting that app's service with a command action. Results come back as success or warning
 * broadcasts, which two receivers handle. A main-thread handler acts as a watchdog and reports a
 * no-answer failure when neither broadcast arrives within 7 seconds. The receivers, the handler
 * and the public methods share the flags enFlag, enReadFlag and alwaysRead: results reach the
 * listener only while a read is active, and in continuous mode the next read starts with the last
 * action used. Call destroy when finished so the receivers are unregistered.
 */
package com.galvito.readcardlib.readcard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.galvito.readcardlib.entity.CardInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ReadCardUtil {

    /**
     * Package of the reader service app; every command intent is made explicit to it.
     */
    private static final String READ_CARD_PACKAGE_NAME = "com.galvito.readcardserver";
    /**
     * Message code for the watchdog, not a duration; the delay is the 7000 ms passed in
     * startReadCard.
     */
    private static final int TIMEOUT_NO_ACK = 1000;

    private Context context;
    /**
     * When true, each finished attempt at once requests another read, so reading goes on until
     * stopReadCard, setEnabled(false) or destroy clears enReadFlag.
     */
    private boolean alwaysRead = false;
    //平时是否读卡(控制是否主动停止读卡)
    private boolean enReadFlag = false;
    //是否启用读卡(控制readCard方法是否可用)
    private boolean enFlag = false;
    /**
     * Last accepted command action, reused by every automatic restart and by setEnabled(true).
     */
    private String readCardAction = ReadConstant.READ_CARD_INFO_ACTION;
    private OnReadCardListener listener = null;

    /**
     * Bound to the main looper, so the watchdog callback runs on the UI thread, as the broadcast
     * receivers do.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TIMEOUT_NO_ACK:
                    // enReadFlag is checked so that a watchdog firing after a stop reports
                    // nothing.
                    if (listener != null && enReadFlag) {
                        listener.onReadCardFail(ReadConstant.timeout_no_ack, ReadConstant.TIMEOUT_NO_ACK);
                    }
                    if (alwaysRead && enReadFlag) {
                        startReadCard(readCardAction);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Defaults to continuous reading.
     */
    public ReadCardUtil(Context context, OnReadCardListener listener) {
        this(context, true, listener);
    }

    public ReadCardUtil(Context context, boolean alwaysRead, OnReadCardListener listener) {
        // Starts enabled but not reading; no read command is sent until one of the startReadCard
        // methods is called.
        this.enFlag = true;
        this.context = context;
        this.alwaysRead = alwaysRead;
        this.listener = listener;

        //读证成功广播
        IntentFilter mReadSuccessFilter = new IntentFilter(ReadConstant.READ_SUCCEED_ACTION);
        // Instance field initializers run before this body, so both receivers already exist here.
        // Results come from another app, so on Android 13 and above the receiver is registered
        // with the exported flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mReadSuccessReceiver, mReadSuccessFilter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(mReadSuccessReceiver, mReadSuccessFilter);
        }

        //读证警告广播
        IntentFilter mReadWarnFilter = new IntentFilter(ReadConstant.READ_WARN_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mReadWarnReceiver, mReadWarnFilter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(mReadWarnReceiver, mReadWarnFilter);
        }

        //开启读证服务
        startService();
    }

    /**
     * Only launches the reader service; it requests no read.
     */
    private void startService() {
        Intent intent = new Intent();
        intent.setPackage(READ_CARD_PACKAGE_NAME);
        intent.setAction(ReadConstant.SERVICE_START_ACTION);
        context.startService(intent);
    }

    public void setEnabled(boolean enabled) {
        // Repeating the current state does nothing, so enabling twice cannot send a second read
        // command.
        if (enabled == isEnabled()) {
            return;
        }
        this.enFlag = enabled;

        if (!enabled) {
            stopReadCard();
        } else {
            // Resumes with the last action used, or with the info-read action if no read was ever
            // started.
            startReadCard(readCardAction);
        }
    }

    public boolean isEnabled() {
        return this.enFlag;
    }

    public void startReadCard() {
        startReadCard(ReadConstant.READ_CARD_INFO_ACTION);
    }

    public void startReadCardID() {
        startReadCard(ReadConstant.READ_CARD_ID_ACTION);
    }

    public void startReadCardAndID() {
        startReadCard(ReadConstant.READ_CARD_INFO_AND_ID_ACTION);
    }

    /**
     * 可根据需要使用设置的读卡指令action
     *
     * @param action
     */
    public void startReadCard(String action) {
        // While disabled the call is dropped and readCardAction keeps its old value; a null or
        // empty action is ignored the same way.
        if (!enFlag) {
            return;
        }
        if (TextUtils.isEmpty(action)) {
            return;
        }
        readCardAction = action;
        //修改读证状态（控制主动停止）
        enReadFlag = true;
        Intent intent = new Intent();
        intent.setPackage(READ_CARD_PACKAGE_NAME);
        intent.setAction(action);
        context.startService(intent);

        // Restarting the watchdog on each request means only the newest command is timed. For
        // example, a request at 0 ms followed by one at 3000 ms leaves a single timeout due at
        // 10000 ms.
        if (mHandler.hasMessages(TIMEOUT_NO_ACK)) {
            mHandler.removeMessages(TIMEOUT_NO_ACK);
        }
        mHandler.sendEmptyMessageDelayed(TIMEOUT_NO_ACK, 7000);
    }

    /**
     * 停止读卡（先修改状态）
     */
    public void stopReadCard() {
        //修改读证状态（控制主动停止）
        enReadFlag = false;
        // enReadFlag is cleared first, so a result or timeout already on its way is ignored and
        // does not restart reading.
        Intent intent = new Intent();
        intent.setPackage(READ_CARD_PACKAGE_NAME);
        intent.setAction(ReadConstant.READ_STOP_ACTION);
        context.startService(intent);

        if (mHandler.hasMessages(TIMEOUT_NO_ACK)) {
            mHandler.removeMessages(TIMEOUT_NO_ACK);
        }
    }


    /**
     * Clears the read flag and unregisters both receivers without sending a stop command to the
     * service, so no later result reaches the listener.
     */
    public void destroy() {
        //修改读证状态（控制主动停止）
        enReadFlag = false;
        if (mReadSuccessReceiver != null) {
            context.unregisterReceiver(mReadSuccessReceiver);
        }
        if (mReadWarnReceiver != null) {
            context.unregisterReceiver(mReadWarnReceiver);
        }

        mHandler.removeMessages(TIMEOUT_NO_ACK);
        mHandler.removeCallbacks(null);
    }


    /**
     * 读证成功广播接收
     */
    private BroadcastReceiver mReadSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Any success broadcast cancels the watchdog, even one arriving while no read is
            // active.
            mHandler.removeMessages(TIMEOUT_NO_ACK);
            if (listener != null && enReadFlag) {
                // getCardInfo returns null only for a null intent, so in practice every success
                // reaches the listener.
                CardInfo cardInfo = getCardInfo(intent);
                if (cardInfo != null) {
                    String sim = intent.getStringExtra("sim");
                    listener.onReadCardSucceed(sim, cardInfo, intent);
                }
            }
            // In continuous mode the next read is requested even when no listener is set.
            if (alwaysRead && enReadFlag) {
                startReadCard(readCardAction);
            }
        }
    };

    /**
     * 读证警告广播接收
     */
    private BroadcastReceiver mReadWarnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mHandler.removeMessages(TIMEOUT_NO_ACK);
            // A missing state extra reads as 0, which matches no restart case.
            int state = intent.getIntExtra("state", 0);
            String warn = intent.getStringExtra("warn");
            if (listener != null && enReadFlag) {
                listener.onReadCardFail(state, warn);
            }
            if (alwaysRead && enReadFlag) {
                // Only not-found and read timeout restart reading. Any other warning, such as
                // power off, leaves enReadFlag set, but with the watchdog cancelled no further
                // read is requested until a start method is called.
                switch (state) {
                    //未找到卡片，继续读卡
                    case ReadConstant.not_found_card:
                        startReadCard(readCardAction);
                        break;
                    //读卡超时，继续读卡
                    case ReadConstant.readcard_timeout:
                        startReadCard(readCardAction);
                        break;
                    default:
                        break;

                }
            }
        }
    };

    /**
     * Treats a card as valid until six months after its end date: the yyyyMMdd end date is moved
     * forward six months and compared with now. For example, an end date three months past still
     * gives true, and one seven months past gives false. The long-term marker always gives true; a
     * null card or a null or unparsable date gives false.
     */
    public static boolean isValidity(CardInfo cardInfo) {
        if (cardInfo != null) {
            //长期有效
            if ("长期".equals(cardInfo.getValidEndDate())) {
                return true;
            }
            try {
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
                Calendar c = Calendar.getInstance();
                c.setTime(df.parse(cardInfo.getValidEndDate()));
                c.add(Calendar.MONTH, 6);
                return c.getTime().after(new Date());
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    //Base64解析成图片
    public static Bitmap stringtoBase64Bitmap(String string) {
        // Returns null when the text is not valid Base64 or the bytes are not a decodable image,
        // since failures are caught and the initial null is kept.
        Bitmap bitmap = null;
        try {
            byte[] bitmapArray = Base64.decode(string, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * 根据intent解析数据
     *
     * @param intent
     * @return
     */
    private CardInfo getCardInfo(Intent intent) {
        if (intent == null) {
            return null;
        }
        // Every field is copied whether present or not: absent string and byte-array extras become
        // null and an absent type becomes -1, so which fields are filled depends on the command
        // that produced the broadcast.
        CardInfo cardInfo = new CardInfo();
        cardInfo.setCardType(intent.getIntExtra("type", -1));
        cardInfo.setCardID(intent.getStringExtra("cardID"));
        cardInfo.setCardNum(intent.getStringExtra("cardno"));
        cardInfo.setAddress(intent.getStringExtra("address"));
        cardInfo.setName(intent.getStringExtra("name"));
        cardInfo.setGender(intent.getStringExtra("sex"));
        cardInfo.setNation(intent.getStringExtra("nation"));
        cardInfo.setBirthday(intent.getStringExtra("birthday"));
        cardInfo.setRegistInstitution(intent.getStringExtra("registInstitution"));
        cardInfo.setValidStartDate(intent.getStringExtra("validStartDate"));
        cardInfo.setValidEndDate(intent.getStringExtra("validEndDate"));
        cardInfo.setNewAddress(intent.getStringExtra("newAddress"));
        cardInfo.setForeignerName(intent.getStringExtra("foreignerName"));
        cardInfo.setFingerInfo1(intent.getByteArrayExtra("fingerInfo1"));
        cardInfo.setFingerInfo2(intent.getByteArrayExtra("fingerInfo2"));
        String photo = intent.getStringExtra("photo");
        // The photo arrives as Base64 text; the decoded bitmap may still be null if decoding
        // fails.
        if (!TextUtils.isEmpty(photo)) {
            cardInfo.setPhoto(stringtoBase64Bitmap(photo));
        }

        return cardInfo;
    }

    /**
     * Callbacks run on the main thread, from the receivers or the watchdog. state is one of the
     * ReadConstant codes and warn is its text, or the no-answer pair -1000 and timeout_no_ack.
     */
    public interface OnReadCardListener {
        void onReadCardSucceed(String sim, CardInfo cardInfo, Intent returnIntent);

        void onReadCardFail(int state, String warn);
    }
}
