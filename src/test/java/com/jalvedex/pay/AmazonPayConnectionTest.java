/*
 * Robolectric tests of AmazonPayConnection against the host's local server. configure initializes
 * SocialManager, builds an activity with a loading mask and fills the static PayConfig fields. pay
 * points payUrl at a server path, builds a PayRequest and runs the connection on the test thread.
 * One test recomputes the request signature; the other serves a successful payment reply and
 * checks the follow-up requests and dialogs.
 */
package com.jalvedex.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.jalvedex.view.MaskLoadingView;

import host.HostTest;
import host.SocialServer;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AmazonPayConnectionTest extends HostTest {
  private Activity activity;
  private MaskLoadingView loading;

  @Before
  public void configure() throws Exception {
    SocialManager.getInstance().initialize(this.app, config("key"));
    settle();
    this.activity = Robolectric.buildActivity(Activity.class).setup().get();
    this.loading = new MaskLoadingView(this.activity);
    // PayConfig fields are static, so these values stay set for any later code in the same run
    // until they are overwritten.
    PayConfig.accessKeyId = "AKID";
    PayConfig.secretKey = "secret";
    PayConfig.saveIdUrl = ApiConstants.baseUrl + "fps_saveid";
    PayConfig.successCallbackUrl = ApiConstants.baseUrl + "fps_success";
    PayConfig.callerReference = "ref-1";
    PayConfig.papayaCount = 7;
  }

  private void pay(String path) throws Exception {
    PayConfig.payUrl = ApiConstants.baseUrl + path;
    PayRequest request = new PayRequest();
    request.setUrl(new URL(PayConfig.payUrl));
    request.setSenderTokenId("token");
    request.setCurrencyCode("USD");
    request.setTransactionAmount("1.99");
    request.setCallerReference("ref-1");
    // run() is called directly, so the connection's synchronous work happens on this thread before
    // settle.
    new AmazonPayConnection(request, this.loading, this.activity).run();
    settle();
  }

  private static String encode(String text) throws Exception {
    // Mirrors UrlUtils.encode: a space becomes %20, * becomes %2A, and ~ stays unescaped.
    return URLEncoder.encode(text, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
  }

  @Test
  public void unpaidPaymentIsSignedThenFails() throws Exception {
    pay("fps");
    String sent = SocialServer.requests.stream().filter(request -> request.startsWith("fps?")).findFirst().get();
    TreeMap<String, String> params = new TreeMap<String, String>();
    // Drops "fps?" and splits each pair at its first '='; the TreeMap sorts the keys for signing.
    for (String pair : sent.substring(4).split("&"))
      params.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
    String signature = params.remove("Signature");
    // The string to sign is method, host and path, each followed by a newline, then the sorted
    // encoded pairs joined by '&'. The trailing '&' is cut off before HMAC-SHA256 with the secret,
    // and the result is base64-encoded.
    StringBuilder signed = new StringBuilder("POST\nlocalhost\n/fps\n");
    for (Map.Entry<String, String> entry : params.entrySet())
      signed.append(encode(entry.getKey())).append('=').append(encode(entry.getValue())).append('&');
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec("secret".getBytes(), "HmacSHA256"));
    String expected = CryptoUtils.base64.encode(mac.doFinal(signed.substring(0, signed.length() - 1).getBytes(StandardCharsets.UTF_8)));
    assertEquals(expected, signature);
    assertEquals("Pay", params.get("Action"));
    assertEquals("1.99", params.get("TransactionAmount.Value"));
    // With the default fps answer the payment fails: the mask is hidden, a failure dialog appears,
    // and its button finishes the activity.
    assertEquals(View.INVISIBLE, this.loading.getVisibility());
    assertEquals("Pay Failed!", shadowOf(dialog()).getMessage());
    press(AlertDialog.BUTTON_POSITIVE);
    assertTrue(this.activity.isFinishing());
  }

  @Test
  public void paidPaymentIsReportedOnceAndConfirmed() throws Exception {
    // Answers /fps_paid with a payment result in which transaction T-1 succeeded.
    SocialServer.server().createContext("/fps_paid", exchange -> {
      byte[] body = ("<PayResponse><PayResult><TransactionId>T-1</TransactionId><TransactionStatus>Success</TransactionStatus></PayResult>"
          + "<ResponseMetadata><RequestId>R-1</RequestId></ResponseMetadata></PayResponse>").getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    pay("fps_paid");
    // The transaction id must reach saveIdUrl exactly once; then the success callback is
    // requested, and the dialog shows the 7 papayas from PayConfig.
    assertEquals(1, SocialServer.requests.stream().filter(request -> request.startsWith("fps_saveid") && request.contains("transactionID=T-1")).count());
    assertTrue(served("fps_success"));
    assertEquals("Pay Success!\nPapayas:  7", shadowOf(dialog()).getMessage());
    // When the success callback points at fps_paid, whose reply is payment XML, the papaya step
    // fails.
    PayConfig.successCallbackUrl = ApiConstants.baseUrl + "fps_paid";
    pay("fps_paid");
    assertEquals("Get Papayas Failed!", shadowOf(dialog()).getMessage());
  }
}
