/*
 * Stand-in for the card reader service app (package com.galvito.readcardserver) and its reader
 * device, which cannot be had here. In the Robolectric host it answers the service intents that
 * ReadCardUtil starts with the broadcasts that the reader app sends, for the card laid on it.
 */
package com.galvito.readcardserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.galvito.readcardlib.readcard.ReadConstant;

import java.util.ArrayList;
import java.util.List;

public class ReadCardServer {

    private final Application app;
    private Bundle card;

    public ReadCardServer(Application app) {
        this.app = app;
    }

    public void putCard(Bundle card) {
        this.card = card;
    }

    public void removeCard() {
        card = null;
    }

    /**
     * Answers the read intents pending now, then lets the main looper deliver the answers.
     */
    public void serve() {
        List<Intent> pending = new ArrayList<>();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (getClass().getPackage().getName().equals(started.getPackage())) {
                pending.add(started);
            }
        }
        for (Intent started : pending) {
            String action = started.getAction();
            boolean all = ReadConstant.READ_CARD_INFO_AND_ID_ACTION.equals(action);
            boolean info = all || ReadConstant.READ_CARD_INFO_ACTION.equals(action);
            boolean id = all || ReadConstant.READ_CARD_ID_ACTION.equals(action);
            if (!info && !id) {
                continue;
            }
            Intent answer;
            if (card == null) {
                answer = new Intent(ReadConstant.READ_WARN_ACTION)
                        .putExtra("state", ReadConstant.not_found_card)
                        .putExtra("warn", ReadConstant.NOT_FOUND_CARD);
            } else if (info) {
                answer = new Intent(ReadConstant.READ_SUCCEED_ACTION).putExtras(card);
                if (!id) {
                    answer.removeExtra("cardID");
                }
            } else {
                answer = new Intent(ReadConstant.READ_SUCCEED_ACTION)
                        .putExtra("cardID", card.getString("cardID"))
                        .putExtra("type", card.getInt("type"));
            }
            app.sendBroadcast(answer);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
