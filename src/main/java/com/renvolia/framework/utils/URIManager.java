/*
 * Turns a link string into an Intent that opens it according to its URI scheme. http, rtsp, tel
 * and any other scheme get a plain ACTION_VIEW on the parsed URI, sms adds an address extra and a
 * type, and mailto builds an ACTION_SEND with the recipient and with the optional subject and HTML
 * body. A link without a scheme gives null.
 */
package com.renvolia.framework.utils;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;

public class URIManager {
    public static Intent actionURI(String link, String mailToSubject, String mailToBody) {

        Uri uri = Uri.parse(link);
        String uriScheme = uri.getScheme();
        if (uriScheme != null) {
            if (uriScheme.equals("http")) {
                return  new Intent(Intent.ACTION_VIEW, uri);
            } else if (uriScheme.equals("rtsp")) {
                return  new Intent(Intent.ACTION_VIEW, uri);
            } else if (uriScheme.equals("tel")) {
                return  new Intent(Intent.ACTION_VIEW, uri);
            } else if (uriScheme.equals("sms")) {
                Intent intent = new Intent(
                    Intent.ACTION_VIEW, uri);
                // The address is everything after the scheme, for example "sms:123" gives "123".
                intent.putExtra(
                    "address", uri.getEncodedSchemeSpecificPart());
                intent.setType("vnd.android-dir/mms-sms");
                return  intent;
            } else if (uriScheme.equals("mailto")) {
                // Takes everything after the first colon, so "mailto:name@host" gives "name@host";
                // any query part written after the address stays in the string.
                String emailStr = link.substring(link.indexOf(':') + 1);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/html");
                if (emailStr != null) {
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailStr});
                }
                if (mailToSubject != null) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, mailToSubject);
                }
                if (mailToBody != null) {
                    // The body is read as HTML and converted to styled text before it is attached.
                    intent.putExtra(Intent.EXTRA_TEXT,
                        Html.fromHtml(mailToBody));
                }
                return (intent);
            } else {
                return  new Intent(Intent.ACTION_VIEW, uri);
            }
        }
        return null;
    }
}
