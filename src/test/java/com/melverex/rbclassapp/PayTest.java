/*
 * Asserts what Pay only prints: a pay button click reaches the engine's executor as one message,
 * DialogWrapper stays visible after dismiss until a delay passes, and the terms page finishes when
 * its first content child is clicked. It also covers MobileNumberFormat's grouping and the button
 * factories' fallbacks for names they don't recognise.
 */
package com.melverex.rbclassapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanmevia.payment.R;
import com.lanmevia.payment.view.activity.TermsConditionActivity;
import com.lanmevia.payment.view.custom.DialogWrapper;
import com.lanmevia.payment.view.custom.MobileNumberFormat;

import io.flutter.embedding.android.FlutterEngineKt;
import io.flutter.plugins.pay_android.view.ButtonThemeFactory;
import io.flutter.plugins.pay_android.view.ButtonTypeFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    @Test
    public void payButtonReportsPressesToFlutterAndTheDialogAndTermsPageClose() throws Exception {
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        Pay.showButton(host, 7, "checkout", "light").getView().performClick();
        // The channel name carries view id 7, and a list of exactly one message shows the click
        // sent nothing else.
        assertEquals(List.of("pay_android/pay_button_7: onPressed"),
                FlutterEngineKt.getEngine(host).getDartExecutor().getReceived());

        DialogWrapper dialog = new DialogWrapper(host, host.findViewById(android.R.id.content));
        dialog.setDialogView(LayoutInflater.from(host).inflate(R.layout.payment_dialog_wrapper, null));
        dialog.show();
        dialog.dismiss();
        assertTrue("closes only after its delay", dialog.isShowing());
        for (int i = 0; i < 20 && dialog.isShowing(); i++) {
            Play.idle(50);
        }
        assertFalse(dialog.isShowing());

        TermsConditionActivity terms = Robolectric.buildActivity(TermsConditionActivity.class).setup().get();
        ((ViewGroup) terms.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertTrue(terms.isFinishing());
    }

    @Test
    public void mobileNumberIsGrouped3And3AndTheRestAsTypedAndNotRegroupedOnDelete() {
        EditText field = new EditText(Robolectric.buildActivity(MainActivity.class).setup().get());
        field.addTextChangedListener(new MobileNumberFormat(field));
        // Eleven digits give two groups of three and then the remaining five unbroken, "123 456
        // 78901".
        for (char digit : "12345678901".toCharArray()) {
            field.append(String.valueOf(digit));
        }
        assertEquals("123 456 78901", field.getText().toString());
        // Deleting the 4 from "123 4" leaves "123 " with its trailing space, so a deletion does
        // not regroup the text.
        field.setText("123 4");
        field.getText().delete(4, 5);
        assertEquals("123 ", field.getText().toString());
    }

    @Test
    public void unknownButtonTypesAndThemesFallBackToBuyAndDark() {
        // A capitalised name and an empty string both resolve to the same type as "buy", and
        // "Light" to the same theme as "dark".
        assertEquals(ButtonTypeFactory.Companion.fromString("buy"), ButtonTypeFactory.Companion.fromString("Book"));
        assertEquals(ButtonTypeFactory.Companion.fromString("buy"), ButtonTypeFactory.Companion.fromString(""));
        assertEquals(ButtonThemeFactory.Companion.fromString("dark"), ButtonThemeFactory.Companion.fromString("Light"));
    }
}
