package it.mm.android.securememo;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its host does and prints the screen it reaches. Run it with the README's
 * start command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.bindStore();
        final Activity screen = AppHost.launch().get();
        AppHost.waitFor(() -> screen.findViewById(R.id.adContainerView) == null
                || screen.findViewById(R.id.premium).getVisibility() == android.view.View.VISIBLE);
        System.out.println("\n=== " + screen.getClass().getSimpleName() + " ===");
        System.out.print(AppHost.texts(screen.getWindow().getDecorView()));
        Dialog dialog = AppHost.dialog();
        if (dialog != null) {
            System.out.println("=== dialog ===");
            System.out.print(AppHost.texts(dialog.getWindow().getDecorView()));
        }
        System.out.println("===");
    }
}
