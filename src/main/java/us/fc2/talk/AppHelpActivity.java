/*
 * Shows app help in the WebView set up by WebViewActivity, with a client that opens
 * MailFormActivity, passing the account name as the "name" extra, when the support inquiry link is
 * tapped. InternalWebViewClient handles every other URL.
 */
package us.fc2.talk;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * アプリヘルプ表示を行うクラス
 */
public class AppHelpActivity extends WebViewActivity {
    /*
     * (非 Javadoc)
     * @see us.fc2.talk.WebViewActivity#createWebViewClient()
     */
    @Override
    protected WebViewClient createWebViewClient() {
        return new HelpWebViewClient();
    }
    
    protected class HelpWebViewClient extends InternalWebViewClient {
        /**
         * The URL is read when the client is constructed and compared by exact string equality, so
         * even a small difference sends the URL to the parent handler.
         */
        private final String supportUrl = getString(R.string.help_inquiry_link_url);
        
        public HelpWebViewClient() {
            super();
        }
        
        /* (非 Javadoc)
         * @see us.fc2.talk.WebViewActivity.InternalWebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = false;
            
            if ((url != null) && url.equals(supportUrl)) {
                // リンク先がサポートURLの場合、独自のフォームからメール送信を行う
                Intent intent = new Intent(getApplicationContext(), MailFormActivity.class);
                intent.putExtra("name", 
                                Fc2Talk.account.getName());
                startActivity(intent);
                // Returning true stops the WebView from loading the support URL itself.
                handled = true;
            } else {
                handled = super.shouldOverrideUrlLoading(view, url);
            }
            return handled;
        }
    }
}
