package io.flutter.plugins.pay_android.view

import android.content.Context
import android.view.View
import com.google.android.gms.wallet.button.ButtonOptions
import com.google.android.gms.wallet.button.PayButton
import com.ralronia.aegis.core.messages.ClickActionListener
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

/**
 * The platform view of the pay button: Google Pay's button of the type and theme named in the
 * creation arguments ("buttonType", "buttonTheme"); a press is reported to the Flutter side as
 * "onPressed" on the view's own channel.
 */
class PayButtonView(
    context: Context,
    messenger: BinaryMessenger,
    viewId: Int,
    creationParams: Map<String, Any?>
) : PlatformView {
    val methodChannel = MethodChannel(messenger, "pay_android/pay_button_$viewId")
    private val payButton = PayButton(context)

    init {
        payButton.initialize(
            ButtonOptions.newBuilder()
                .setButtonType(ButtonTypeFactory.fromString(creationParams["buttonType"] as String))
                .setButtonTheme(ButtonThemeFactory.fromString(creationParams["buttonTheme"] as String))
                .build()
        )
        payButton.setOnClickListener(ClickActionListener(this, 5))
    }

    override fun getView(): View = payButton

    override fun dispose() {}
}
