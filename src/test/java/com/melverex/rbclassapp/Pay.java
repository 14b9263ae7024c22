/*
 * Walks through the payment views and prints what each one reports instead of asserting it. main
 * passes the arguments to the test through the start.args property and exits with JUnit's result,
 * and run takes the property as the digits to type. The pay buttons come from showButton, which
 * ties them to the host engine's executor. That executor records the channel messages a click
 * sends. PayTest reuses showButton and asserts the same behaviour.
 */
package com.melverex.rbclassapp;

import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lanmevia.payment.R;
import com.lanmevia.payment.view.activity.TermsConditionActivity;
import com.lanmevia.payment.view.custom.DialogWrapper;
import com.lanmevia.payment.view.custom.MobileNumberFormat;

import io.flutter.embedding.android.FlutterEngineKt;
import io.flutter.plugins.pay_android.view.PayButtonView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * Runs the app's payment views under Robolectric in the launcher host (the engine stands in for
 * the Flutter side): pay buttons of two type/theme pairs and what their channel sends on a click,
 * digits typed into a mobile-number field (the given digits, or 9876543210), a DialogWrapper
 * shown and dismissed, and the terms page's close button.
 */
@RunWith(RobolectricTestRunner.class)
public class Pay {
    /**
     * Same launcher as the other runnable tests: arguments go through start.args, failures are
     * printed, and the exit code is 0 only on success.
     */
    public static void main(String[] args) {
        System.setProperty("start.args", String.join(" ", args).trim());
        Result result = new JUnitCore().run(Pay.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String digits = System.getProperty("start.args", "");
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The loop index doubles as the platform view id, so the two buttons send on different
        // channels.
        String[][] pairs = {{"book", "light"}, {"donate", "dark"}};
        for (int id = 0; id < pairs.length; id++) {
            String[] pair = pairs[id];
            PayButtonView view = showButton(host, id, pair[0], pair[1]);
            Button button = (Button) view.getView();
            // The cast requires the button's background to be a ColorDrawable and throws
            // otherwise; the colours print as eight hex digits, alpha first.
            System.out.printf("pay button %s/%s: \"%s\", background #%08X, text #%08X%n", pair[0], pair[1],
                    button.getText(), ((ColorDrawable) button.getBackground()).getColor(), button.getCurrentTextColor());
            button.performClick();
        }
        // Printed once after both clicks, so it lists every message the executor recorded for
        // either button.
        FlutterEngineKt.getEngine(host).getDartExecutor().getReceived().forEach(m -> System.out.println("flutter side received " + m));

        EditText field = new EditText(host);
        field.addTextChangedListener(new MobileNumberFormat(field));
        // Each appended digit fires MobileNumberFormat, so the printed text shows the grouping as
        // it builds up, ending as "987 654 3210" for the default digits.
        for (char digit : (digits.isEmpty() ? "9876543210" : digits).toCharArray()) {
            field.append(String.valueOf(digit));
            System.out.println("typed " + digit + ": \"" + field.getText() + "\"");
        }

        ViewGroup root = host.findViewById(android.R.id.content);
        DialogWrapper dialog = new DialogWrapper(host, root);
        View dialogView = LayoutInflater.from(host).inflate(R.layout.payment_dialog_wrapper, null);
        dialog.setDialogView(dialogView);
        dialog.show();
        System.out.println("dialog showing: " + dialog.isShowing() + ", card min width "
                + dialogView.findViewById(R.id.dialogCardView).getMinimumWidth() + " px of "
                + host.getResources().getDisplayMetrics().widthPixels);
        // dismiss does not hide the dialog at once; the loop idles up to 20 × 50 ms = 1 s and
        // stops as soon as the dialog is gone.
        dialog.dismiss();
        System.out.println("dismiss: showing " + dialog.isShowing());
        for (int i = 0; i < 20 && dialog.isShowing(); i++) {
            Play.idle(50);
        }
        System.out.println("after the delay: showing " + dialog.isShowing());

        // The first child of the terms page's content view is clicked as its close control, and
        // isFinishing shows whether that ended the activity.
        TermsConditionActivity terms = Robolectric.buildActivity(TermsConditionActivity.class).setup().get();
        ((ViewGroup) terms.findViewById(android.R.id.content)).getChildAt(0).performClick();
        System.out.println("terms closed: " + terms.isFinishing());
    }

    /** Makes the pay button's platform view for those creation arguments, as the engine would, and puts it in the host. */
    public static PayButtonView showButton(MainActivity host, int viewId, String type, String theme) {
        // The creation arguments are the map the engine would decode for the view, so an unknown
        // type or theme goes through the factories' fallbacks.
        PayButtonView view = new PayButtonView(host, FlutterEngineKt.getEngine(host).getDartExecutor(), viewId,
                Map.of("buttonType", type, "buttonTheme", theme));
        host.addContentView(view.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }
}
