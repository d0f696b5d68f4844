package com.zentavel.areyourich;

import static org.junit.Assert.assertTrue;

/** A player's common steps, through the HUD and its dialogs. */
final class Flows {
    private Flows() {}

    /** Skips the splash and the first-launch guide. */
    static void home(Device d) {
        d.tap(5, 5);
        if (d.world().showOnboarding) d.tapButton("onboard_done", 0);
    }

    /** Signs in by email code from the account screen; the code is the one the dialog's hint shows. */
    static void emailSignIn(Device d, String email) {
        d.tapButton("go_screen", 4);
        d.tapButton("open_login_dialog", 0);
        d.type(email);
        d.ok();
        assertTrue(d.await(() -> d.field() != null && d.field().getHint().toString().startsWith("Code: ")));
        d.type(d.field().getHint().toString().substring(6));
        d.ok();
        assertTrue(d.await(() -> d.world().api.isOnlineSession()));
    }

    /** Buys shop pack i through its card and the confirm dialog. */
    static void buy(Device d, int pack) {
        d.tapButton("go_screen", 2);
        d.tapButton("buy_pack", pack);
        d.ok();
    }

    /** Runs the renderer's frames until the condition holds, for at most ten seconds of them. */
    static boolean framesUntil(Device d, java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) d.frames(0.25f);
        return condition.getAsBoolean();
    }
}
