/*
 * Checks ReadCardUtil under Robolectric against ReadCardServer, which answers started read intents
 * with broadcasts. Each test builds a util on the shared Application and drives it through start,
 * stop, enable and destroy calls. It then compares what the util started, read from the
 * started-service queue, and what reached the listener, kept in calls. Answers come from serve, or
 * from warn, which broadcasts a warning directly; idle moves the paused main looper's clock so the
 * timeouts can be timed. The static helpers isValidity and stringtoBase64Bitmap are checked on
 * their own.
 */
package com.galvito.readcardlib.readcard;

import static android.os.Looper.getMainLooper;
import static com.galvito.readcardlib.readcard.ReadConstant.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;

import com.galvito.readcardlib.entity.CardInfo;
import com.galvito.readcardserver.ReadCardServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReadCardUtilTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ReadCardServer reader = new ReadCardServer(app);
    /**
     * Listener results in order: the sim text on success, null when the card had none, or "state
     * warn" on failure.
     */
    private final List<String> calls = new ArrayList<>();
    private CardInfo read;
    private final ReadCardUtil.OnReadCardListener listener = new ReadCardUtil.OnReadCardListener() {
        @Override
        public void onReadCardSucceed(String sim, CardInfo cardInfo, Intent returnIntent) {
            read = cardInfo;
            calls.add(sim);
        }

        @Override
        public void onReadCardFail(int state, String warn) {
            calls.add(state + " " + warn);
        }
    };

    /**
     * Drains the started-service queue, so each call sees only intents started since the last one.
     * Every intent must target the reader app's package.
     */
    private List<String> started() {
        List<String> actions = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            assertEquals("com.galvito.readcardserver", intent.getPackage());
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * Broadcasts a reader warning and runs the main-looper tasks that are due, so the receiver has
     * acted before the asserts.
     */
    private void warn(int state, String warn) {
        app.sendBroadcast(new Intent(READ_WARN_ACTION).putExtra("state", state).putExtra("warn", warn));
        idle(0);
    }

    /**
     * Advances the paused main looper's clock by millis and runs what falls due; idle(0) runs only
     * tasks already due.
     */
    private void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Base64 text of a blank PNG of the given size, the form the "photo" extra takes.
     */
    private static String png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    @Test
    public void connectRegistersReceiversAndStartsTheService() {
        app.getApplicationInfo().targetSdkVersion = 35;
        new ReadCardUtil(app, listener);
        // Construction registers two receivers and starts only the service start action.
        assertEquals(2, shadowOf(app).getRegisteredReceivers().size());
        assertEquals(asList(SERVICE_START_ACTION), started());
    }

    @Test
    public void readCardPassesEveryFieldAndWithoutAlwaysReadStops() {
        Bundle card = new Bundle();
        // Each string extra holds its key plus "!", so the joined assert shows which getter each
        // key lands in, for example "sex!" in getGender.
        for (String key : ("cardno name sex nation birthday address registInstitution validStartDate validEndDate"
                + " newAddress foreignerName sim").split(" ")) {
            card.putString(key, key + "!");
        }
        card.putInt("type", 1);
        card.putByteArray("fingerInfo1", new byte[]{1});
        card.putByteArray("fingerInfo2", new byte[]{2});
        card.putString("photo", png(3, 2));
        reader.putCard(card);
        new ReadCardUtil(app, false, listener).startReadCard();
        reader.serve();
        assertEquals(asList("sim!"), calls);
        // serve drained the whole queue, start action included, so an empty list means the success
        // started no new read.
        assertEquals(asList(), started());
        assertEquals("1 cardno! name! sex! nation! birthday! address! registInstitution! validStartDate!"
                        + " validEndDate! newAddress! foreignerName! 1 2 3x2",
                String.join(" ", "" + read.getCardType(), read.getCardNum(), read.getName(), read.getGender(),
                        read.getNation(), read.getBirthday(), read.getAddress(), read.getRegistInstitution(),
                        read.getValidStartDate(), read.getValidEndDate(), read.getNewAddress(),
                        read.getForeignerName(), "" + read.getFingerInfo1()[0], "" + read.getFingerInfo2()[0],
                        read.getPhoto().getWidth() + "x" + read.getPhoto().getHeight()));
    }

    @Test
    public void eachReadSendsItsActionAndAnEmptyOneNothing() {
        ReadCardUtil util = new ReadCardUtil(app, listener);
        // Discards the service start intent so only the read actions are compared.
        started();
        util.startReadCardID();
        util.startReadCardAndID();
        util.startReadCard("custom.READ");
        // An empty action starts nothing.
        util.startReadCard("");
        assertEquals(asList(READ_CARD_ID_ACTION, READ_CARD_INFO_AND_ID_ACTION, "custom.READ"), started());
    }

    @Test
    public void alwaysReadRepeatsAfterSuccessNotFoundAndTimeoutOnly() {
        ReadCardUtil util = new ReadCardUtil(app, listener);
        Bundle card = new Bundle();
        card.putString("cardID", "42");
        reader.putCard(card);
        util.startReadCardID();
        reader.serve();
        assertEquals("42", read.getCardID());
        // The success restarted the ID read, and serving it with no card gives the not-found
        // failure. The success's sim was null because the card had no "sim".
        reader.removeCard();
        reader.serve();
        assertEquals(asList(null, "-7 not_found_card"), calls);
        assertEquals(asList(READ_CARD_ID_ACTION), started());
        // After power_off the read is not repeated, while after readcard_timeout it is.
        warn(power_off, POWER_OFF);
        assertEquals(asList(), started());
        warn(readcard_timeout, READCARD_TIMEOUT);
        assertEquals(asList(READ_CARD_ID_ACTION), started());
    }

    @Test
    public void warningsAndSilenceReachOnReadCardFail() {
        ReadCardUtil util = new ReadCardUtil(app, false, listener);
        util.startReadCard();
        warn(power_off, POWER_OFF);
        util.startReadCard();
        // The first read was answered by the warning. The second gets no answer, so at 7000 ms,
        // not 6999, the util reports state -1000 timeout_no_ack.
        idle(6999);
        assertEquals(asList("-5 power_off"), calls);
        idle(1);
        assertEquals(asList("-5 power_off", "-1000 timeout_no_ack"), calls);
    }

    @Test
    public void stopAndDisableBlockReadsUntilEnabled() {
        ReadCardUtil util = new ReadCardUtil(app, listener);
        util.startReadCardID();
        util.stopReadCard();
        assertEquals(asList(SERVICE_START_ACTION, READ_CARD_ID_ACTION, READ_STOP_ACTION), started());
        // After stop, neither a warning nor a timeout within 8000 ms reaches the listener.
        warn(not_found_card, NOT_FOUND_CARD);
        idle(8000);
        assertEquals(asList(), calls);

        // While disabled, startReadCard starts no read and only the stop action appears. Enabling
        // again restarts the last accepted read, the ID read, not the ignored info read.
        util.setEnabled(false);
        assertFalse(util.isEnabled());
        util.startReadCard();
        assertEquals(asList(READ_STOP_ACTION), started());
        util.setEnabled(true);
        assertTrue(util.isEnabled());
        assertEquals(asList(READ_CARD_ID_ACTION), started());
    }

    @Test
    public void destroyEndsEveryCallback() {
        ReadCardUtil util = new ReadCardUtil(app, listener);
        util.startReadCard();
        util.destroy();
        // destroy unregisters both receivers, and the pending read's timeout never fires.
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        idle(8000);
        assertEquals(asList(), calls);
    }

    @Test
    public void validityRunsSixMonthsPastTheEndDate() {
        Calendar date = Calendar.getInstance();
        CardInfo cardInfo = new CardInfo();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        // Dates are set relative to today, so the five-month and seven-month cases bracket the
        // grace period whatever the run date.
        date.add(Calendar.MONTH, -5);
        cardInfo.setValidEndDate(df.format(date.getTime()));
        assertTrue(ReadCardUtil.isValidity(cardInfo));
        date.add(Calendar.MONTH, -2);
        cardInfo.setValidEndDate(df.format(date.getTime()));
        assertFalse(ReadCardUtil.isValidity(cardInfo));
        // A far-future date and "长期" pass, unparsable "none" fails, and a null CardInfo gives
        // false rather than throwing.
        cardInfo.setValidEndDate("20991231");
        assertTrue(ReadCardUtil.isValidity(cardInfo));
        cardInfo.setValidEndDate("长期");
        assertTrue(ReadCardUtil.isValidity(cardInfo));
        cardInfo.setValidEndDate("none");
        assertFalse(ReadCardUtil.isValidity(cardInfo));
        assertFalse(ReadCardUtil.isValidity(null));
    }

    @Test
    public void base64PhotoDecodesOrGivesNull() {
        Bitmap photo = ReadCardUtil.stringtoBase64Bitmap(png(5, 4));
        assertEquals("5x4", photo.getWidth() + "x" + photo.getHeight());
        // Text that decodes to no image gives null, not an exception.
        assertNull(ReadCardUtil.stringtoBase64Bitmap("="));
    }
}
