package app.dalvovio.android;

import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;

/** The web app in a WebView, whose page talks to the reminder through a JavaScript interface. */
public final class MainActivity extends ComponentActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    // The page listens for the status as a "reminderstatus" event whose detail is the JSON object.
    ReminderController controller =
        new ReminderController(
            this,
            status ->
                web.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('reminderstatus', {detail: " + status + "}))",
                    null));
    web.addJavascriptInterface(
        new Object() {
          // Called on the WebView's JavaScript thread; the controller works on the UI thread.
          @JavascriptInterface
          public void postMessage(String message) {
            runOnUiThread(() -> controller.message(message));
          }
        },
        "DalvoVioReminder");
    web.loadUrl("https://app-host.example/");
    setContentView(web);
  }
}
