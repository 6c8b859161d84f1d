// Stand-in: the legal documents of the replacement for the app's cloud server (stubs/cloud-server). The app loads
// <site root>/privacy/user-agreement.html and privacy-policy.html with ?lang=en, zh-CN or zh-TW; these are short
// plain pages written for the stand-in, not the real documents.
package com.oblafen.ring.stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Serves short legal pages: serve takes the last lang value in the raw query, looks up "file?lang"
 * in PAGES and answers 404 with no body for any other pair, including a missing lang; otherwise it
 * sends a small UTF-8 HTML page with the title as the heading and the text as a single paragraph.
 */
final class LegalPages {

    /** "file?lang" → {title, text}. */
    private static final Map<String, String[]> PAGES = Map.of(
            "user-agreement.html?en", new String[] {"User Agreement",
                    "This agreement covers your use of the app and its ring. By creating an account or continuing as a "
                            + "guest you accept it. The health readings the app shows are for general wellness only and "
                            + "are not a medical diagnosis. You may stop using the app at any time and delete your "
                            + "account in Account and security."},
            "user-agreement.html?zh-CN", new String[] {"用户协议",
                    "本协议适用于您对本应用及其戒指的使用。创建账号或以游客身份继续，即表示您接受本协议。"
                            + "应用显示的健康数据仅供日常健康参考，不构成医疗诊断。您可以随时停止使用，并在“账号与安全”中删除账号。"},
            "user-agreement.html?zh-TW", new String[] {"使用者協議",
                    "本協議適用於您對本應用程式及其戒指的使用。建立帳號或以訪客身分繼續，即表示您接受本協議。"
                            + "應用程式顯示的健康數據僅供日常健康參考，不構成醫療診斷。您可以隨時停止使用，並在「帳號與安全」中刪除帳號。"},
            "privacy-policy.html?en", new String[] {"Privacy Policy",
                    "This policy explains what the app keeps about you. Your profile, your ring's readings and your "
                            + "settings are stored on this phone and, once you are signed in, on the app's server so "
                            + "they can be restored. They are used only to show you your health information and are "
                            + "never sold. You can delete your account and its data at any time in Account and security."},
            "privacy-policy.html?zh-CN", new String[] {"隐私政策",
                    "本政策说明应用会保存哪些与您有关的信息。您的资料、戒指测得的数据和设置保存在本机；登录后也会保存在应用的服务器上，以便恢复。"
                            + "这些数据仅用于向您展示健康信息，不会出售。您可以随时在“账号与安全”中删除账号及其数据。"},
            "privacy-policy.html?zh-TW", new String[] {"隱私權政策",
                    "本政策說明應用程式會保存哪些與您有關的資訊。您的資料、戒指量測的數據和設定保存在本機；登入後也會保存在應用程式的伺服器上，以便還原。"
                            + "這些數據僅用於向您顯示健康資訊，不會出售。您可以隨時在「帳號與安全」中刪除帳號及其資料。"});

    private LegalPages() {
    }

    /** Answers GET /privacy/{file}?lang=... with the page, or 404 for another file or language. */
    static void serve(HttpExchange exchange, String file, String rawQuery) throws IOException {
        String lang = "";
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            if (pair.startsWith("lang=")) lang = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
        }
        String[] page = PAGES.get(file + "?" + lang);
        if (page == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] bytes = ("<!DOCTYPE html><html lang=\"" + lang + "\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + page[0]
                + "</title></head><body><h1>" + page[0] + "</h1><p>" + page[1] + "</p></body></html>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
