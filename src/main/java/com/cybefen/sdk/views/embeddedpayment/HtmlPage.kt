/*
 * Builds the whole card-entry page as one string. Style values go into the CSS as given, while the
 * session id and country code become quoted JavaScript strings through JSONObject.quote. The NFC
 * hint gets the hidden attribute unless showNFCReadCardIcon is set. The page checks the card
 * itself and reports to its Android bridge through cardChecked, binChanged and heightChanged. The
 * host drives the page by calling validate, validateSubmit, submit or fill.
 */
package com.cybefen.sdk.views.embeddedpayment

import android.content.Context
import com.cybefen.sdk.entity.PaymentCardViewConfig
import org.json.JSONObject

class HtmlPage(context: Context) {
    fun generateHTML(config: PaymentCardViewConfig): String {
        val style = config.cardStyle
        // check returns the first problem it finds, or '' if there is none. The card number needs
        // 12 to 19 digits and must pass Luhn (4111111111111111 sums to 30). The month must be 1 to
        // 12, and the expiry must not have passed: Date months count from 0, so the 1-based month
        // yields the first day after expiry. The CVV needs 4 digits for amex and 3 otherwise.
        // binChanged fires only when the first six digits change.
        return """<!DOCTYPE html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width"><style>
body{margin:0;padding:4px;font:${style.fontSize}px sans-serif;color:${style.textColor};background:${style.backgroundColor}}
input{box-sizing:border-box;width:100%;margin:4px 0;padding:8px;font:inherit;border:1px solid}
</style></head><body>
<input id="number" inputmode="numeric" placeholder="Card number">
<div style="display:flex;gap:8px"><input id="expiry" placeholder="MM/YY"><input id="cvv" inputmode="numeric" placeholder="CVV"></div>
<div id="nfc" ${if (config.showNFCReadCardIcon) "" else "hidden"}>Or hold your card to the device</div>
<script>
var sessionId = ${JSONObject.quote(config.sessionId)}, countryCode = ${JSONObject.quote(config.countryCode)}, bin = '', height = 0;
function digits(value) { return value.replace(/\D/g, ''); }
function luhn(card) {
  for (var sum = 0, i = 0; i < card.length; i++) {
    var d = card[card.length - 1 - i] * (i % 2 + 1);
    sum += d > 9 ? d - 9 : d;
  }
  return sum % 10 == 0;
}
function brand(card) { return /^4/.test(card) ? 'visa' : /^(5[1-5]|2[2-7])/.test(card) ? 'master' : /^3[47]/.test(card) ? 'amex' : 'unknown'; }
function check() {
  var card = digits(number.value), date = expiry.value.match(/^(\d\d)\/?(\d\d)$/);
  if (!card) return 'Enter the card number';
  if (card.length < 12 || card.length > 19 || !luhn(card)) return 'The card number is invalid';
  if (!date || date[1] < 1 || date[1] > 12) return 'The expiry date is invalid';
  if (new Date(2000 + +date[2], date[1]) <= new Date()) return 'The card has expired';
  if (digits(cvv.value).length != (brand(card) == 'amex' ? 4 : 3)) return 'The security code is invalid';
  return '';
}
function answer(action, currency) {
  var error = check();
  Android.cardChecked(action, sessionId, error ? '' : brand(digits(number.value)), currency, error);
}
function validate(currency) { answer('validate', currency); }
function validateSubmit(currency) { answer('validateSubmit', currency); }
function submit(currency) { answer('submit', currency); }
function fill(cardNumber, month, year) { number.value = cardNumber; expiry.value = month + '/' + year; number.oninput(); }
number.oninput = function () {
  var first = digits(number.value).slice(0, 6);
  if (first.length == 6 && first != bin) Android.binChanged(bin = first);
};
new ResizeObserver(function () {
  if (document.body.scrollHeight != height) Android.heightChanged(height = document.body.scrollHeight);
}).observe(document.body);
</script></body></html>"""
    }
}
