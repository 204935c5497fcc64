/*
 * Top-level menu activity that keeps one registration flag in a private file and sends the user to
 * the premium, drill or subscription flow. onCreate loads the flag, asks Billing to restore when
 * nothing could be read, then writes the flag back. stateChanged persists any change and redraws
 * the menu. The mode field says what onResume repeats: goPremium and goDrill leave their mode set,
 * so resuming starts that activity again until an intent with the quit extra resets it to NEW.
 */
package com.obtatix.mgp;

import android.content.Intent;
import android.os.Bundle;

import com.obtatix.android.GameActivity;
import com.obtatix.android.GameScreen;
import com.obtatix.billing.Billing;
import com.obtatix.drill.Drill;
import com.obtatix.premium.Premium;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class TopMenu extends GameActivity {

    /**
     * Action that onResume carries out; NEW does nothing.
     */
    enum Mode {NEW, REGISTER, PREMIUM, DRILL};

    private TopMenuScreen screen;
    private Billing billing;

    private boolean isRegistered;
    private Mode mode;

    private static final String file = "register.sav";
 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        billing = new Billing(this);

        // load returns true when no flag could be read, as on a first launch, so only then is
        // Billing asked to restore; the save that follows creates the file in both cases.
        if (load())
            billing.restore();
        save();

        mode = Mode.NEW;
    }
 
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The register extra wins if both extras are set; an intent with neither leaves mode as it
        // was.
        if (intent.getBooleanExtra("register", false))
            mode = Mode.REGISTER;
        else if (intent.getBooleanExtra("quit", false))
            mode = Mode.NEW;
    }

    @Override
    protected void onStart() {
        super.onStart();
        billing.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        switch (mode) {
        case REGISTER:
            register();
            break;
        case PREMIUM:
            goPremium();
            break;
        case DRILL:
            goDrill();
            break;
        default:
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        billing.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        screen = null;
        billing.onDestroy();
    }

    public GameScreen getStartScreen() {
        return screen = new TopMenuScreen(this);
    }

    /**
     * Saves and redraws only when the flag actually changes, so repeated calls with the same value
     * do nothing.
     */
    public void stateChanged(boolean isRegistered) {
        if (this.isRegistered != isRegistered) {
            this.isRegistered = isRegistered;
            save();
            screen.refresh();
        }
    }

    boolean isRegistered() { return isRegistered; }

    void register() {
        // Reset before subscribing so that the next onResume does not start another subscription.
        mode = Mode.NEW;
        billing.subscribe();
    }

    void goPremium() {
        mode = Mode.PREMIUM;
        Intent intent = new Intent(this, Premium.class);
        intent.putExtra("registered", isRegistered);
        startActivity(intent);
    }

    void goDrill() {
        mode = Mode.DRILL;
        Intent intent = new Intent(this, Drill.class);
        intent.putExtra("registered", isRegistered);
        startActivity(intent);
    }

    private synchronized void save() {
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(openFileOutput(file, MODE_PRIVATE));
            out.writeBoolean(isRegistered);
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            if (out != null)
                try {out.close();} catch (IOException e) {}
        }
    }

    private boolean load() {
        // Stays true on a missing file or a failed read, and isRegistered then keeps its previous
        // value.
        boolean notSaved= true;

        DataInputStream in = null;
        try {
            in = new DataInputStream(openFileInput(file));
            isRegistered = in.readBoolean();
            notSaved = false;
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            if (in != null)
                try {in.close();} catch (IOException e) {}
        }

        return notSaved;
    }
}
