package io.flutter.plugins.pay_android.view
