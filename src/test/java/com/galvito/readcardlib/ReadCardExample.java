/*
 * Shows the calling app's side of a read in one Robolectric test. A ReadCardUtil gets a printing
 * listener, ReadCardServer holds a card, and startReadCard followed by serve delivers a success to
 * onReadCardSucceed. The card is then removed and the repeated read served again, which ends in
 * onReadCardFail, before stopReadCard and destroy end the session.
 */
package com.galvito.readcardlib;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;

import com.galvito.readcardlib.entity.CardInfo;
import com.galvito.readcardlib.readcard.ReadCardUtil;
import com.galvito.readcardserver.ReadCardServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

/** The calling app's part, against the stand-in reader: mvn -B -q test -Dtest=ReadCardExample */
@RunWith(RobolectricTestRunner.class)
public class ReadCardExample {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // Must share the Application with ReadCardUtil, since serve reads that Application's
        // started-service queue.
        ReadCardServer reader = new ReadCardServer(app);
        ReadCardUtil readCardUtil = new ReadCardUtil(app, new ReadCardUtil.OnReadCardListener() {
            @Override
            public void onReadCardSucceed(String sim, CardInfo cardInfo, Intent returnIntent) {
                Bitmap photo = cardInfo.getPhoto();
                System.out.println("read: " + cardInfo.getName() + ", card no " + cardInfo.getCardNum()
                        + ", photo " + photo.getWidth() + "x" + photo.getHeight());
            }

            @Override
            public void onReadCardFail(int state, String warn) {
                System.out.println("failed: " + state + " " + warn);
            }
        });

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(102, 126, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Bundle card = new Bundle();
        card.putString("name", "Zhang San");
        card.putString("cardno", "110101199001011234");
        // The photo travels as Base64 PNG text, which ReadCardUtil decodes into the Bitmap whose
        // size the listener prints.
        card.putString("photo", Base64.encodeToString(png.toByteArray(), Base64.DEFAULT));
        // The card must be on the reader before serve, or the read is answered with a not-found
        // warning.
        reader.putCard(card);
        readCardUtil.startReadCard();
        reader.serve();

        // This util repeats reads, so the success started a new read. Serving it with no card
        // prints "failed: -7 not_found_card".
        reader.removeCard();
        reader.serve();
        // stopReadCard starts the stop action, and destroy unregisters the receivers so no later
        // broadcast or timeout reaches the listener.
        readCardUtil.stopReadCard();
        readCardUtil.destroy();
    }
}
